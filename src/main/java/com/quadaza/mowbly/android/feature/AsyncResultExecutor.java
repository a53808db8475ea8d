/*
 * Carries a feature's binder and callback id so that a result produced later can be handed back to
 * the calling page on the UI thread.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.feature.Response;

public class AsyncResultExecutor {
	FeatureBinder binder;
	String callbackId;
	Feature feature;
	public AsyncResultExecutor(FeatureBinder binder, String callbackId, Feature feature){
		this.binder = binder;
		this.callbackId = callbackId;
		this.feature = feature;
	}

	/**
	 * The page name is read from the feature when the Runnable runs, not when executeResult is
	 * called.
	 */
	public void executeResult(final Response result){			
		((EnterprisePageActivity)binder.getActivity()).runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				binder.onAsyncMethodResult(callbackId, result, feature.getCallingPageName());				
			}
		});
	}
}
