/*
 * Saves the preferences a page passes in, then passes them to the left and right hamburger page
 * views by calling a JavaScript handler in each. The call to commit saves the value before it
 * schedules the update, so the value is stored before either view hears of it.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

public class PreferencesFeature extends BaseFeature {

	public static final String NAME = "preferences";

	public PreferencesFeature() {
		super(NAME);
	}

	@Method(async = false, args = {
		@Argument(name = "preferences", type = String.class)
	})
	public Response commit(String preferences) {
		//Store mowbly preferences
		Mowbly.getPreferenceService().setMowblyPreferences(preferences);
		//Notify the hamburger page-views of the new preferences
		notifyPreferencesUpdated(preferences);
		return new Response();
	}

	protected void notifyPreferencesUpdated(final String preferences) {
		// Both casts assume this feature is bound inside a PageActivity.
		final Activity activity = ((FeatureBinder) binder).getActivity();
		// Work on the page views is posted to the UI thread, so commit returns before the handlers
		// run.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Left hamburger
				PageFragment leftHambugerFrament = ((PageActivity) activity).getLeftHamburgerFragment();
				// A missing hamburger fragment, or one with no page view yet, is skipped.
				if(leftHambugerFrament != null) {
					PageView pageView = leftHambugerFrament.getPageView();
					if(pageView != null) {
						// preferences is inserted unquoted as the argument, so it must already be
						// a JavaScript expression such as JSON object text.
						pageView.loadJavascript("__mowbly__._onPreferencesUpdate("+preferences+")");
					}
				}
				//Right hamburger
				PageFragment rightHambugerFrament = ((PageActivity) activity).getRightHamburgerFragment();
				if(rightHambugerFrament != null) {
					PageView pageView = rightHambugerFrament.getPageView();
					if(pageView != null) {
						pageView.loadJavascript("__mowbly__._onPreferencesUpdate("+preferences+")");
					}
				}
			}
		});
	}
}
