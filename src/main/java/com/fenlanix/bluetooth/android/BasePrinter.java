package com.fenlanix.bluetooth.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class BasePrinter implements IPrinter1 {

	protected Activity mActivity;

	protected String mName;

	/**
	 * Static, so one progress dialog is shared by every printer instance and activity.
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
				if (null == dialog) {
					dialog = ProgressDialog.show(mActivity, "", message, true,
							true);
				} else {
					dialog.setTitle("");
					dialog.setMessage(message);
					if (!dialog.isShowing()) {
						dialog.show();
					}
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
						// The reference is cleared only after a dismiss; a hidden dialog is kept
						// and reused by showProgress.
						dialog = null;
					}
				}
			}
		});
	}
}
