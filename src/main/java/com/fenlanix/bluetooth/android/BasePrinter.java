package com.fenlanix.bluetooth.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class BasePrinter implements PrinterInterface {

	protected Activity mActivity;

	protected String mName;

	/**
	 * Static, so one progress dialog is shared by every printer instance; showProgress replaces it
	 * when it belongs to another activity.
	 */
	static ProgressDialog dialog = null;

	public BasePrinter(Activity activity, String name) {
		this.mActivity = activity;
		this.mName = name;
	}

	@Override
	public void print(String text) {
		// do nothing here and wait to be overridden.
	}

	void showMessage(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * UI work is posted with runOnUiThread, so these methods can be called from worker threads.
	 */
	void showProgress(final String message) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A dialog that is no longer showing (cancelled by the user) or that belongs to
				// another activity is replaced by one on this printer's activity.
				if (null == dialog || !dialog.isShowing() || dialog.getOwnerActivity() != mActivity) {
					dialog = ProgressDialog.show(mActivity, "", message, true,
							true);
					dialog.setOwnerActivity(mActivity);
				} else {
					dialog.setTitle("");
					dialog.setMessage(message);
				}
			}
		});
	}

	void hideProgress() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != dialog) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						// The reference is cleared only after a dismiss.
						dialog = null;
					}
				}
			}
		});
	}
}
