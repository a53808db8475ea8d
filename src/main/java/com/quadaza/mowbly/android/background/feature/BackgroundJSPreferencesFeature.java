/*
 * Bridge feature that stores preferences and pushes them to the open pages. commit saves the
 * string through the preference service and then notifies. The notification reaches the active
 * page and both hamburger pages on the UI thread.
 */
package com.quadaza.mowbly.android.background.feature;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.Argument;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.feature.Method;
import com.quadaza.mowbly.android.feature.PreferencesFeature;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class BackgroundJSPreferencesFeature extends PreferencesFeature {

	@Override
	@Method(args = { @Argument(name = "preferences", type = String.class) }, async = false)
	public Response commit(String preferences) {
		Mowbly.getPreferenceService().setMowblyPreferences(preferences);
		notifyPreferencesUpdated(preferences);
		return new Response();
	}

	@Override
	protected void notifyPreferencesUpdated(final String preferences) {
		// The background binder has no activity: the pages are those of the running page activity.
		final PageActivity pageActivity = Mowbly.getPageActivity();
		if (pageActivity == null) {
			return;
		}
		// The conversion runs once, before posting, so all three pages receive the same literal.
		final String preferencesValue = toJavascriptValue(preferences);
		// Page views are only touched on the UI thread. Each of the three fragments is skipped
		// when absent, so any subset of them can be open.
		pageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PageFragment activeFragment = pageActivity.getActiveFragment();
				if (activeFragment != null) {
					PageView activePageView = activeFragment.getPageView();
					activePageView.loadJavascript("__mowbly__._onPreferencesUpdate(" + preferencesValue + ")");
				}
				PageFragment leftHamburgerFragment = pageActivity.getLeftHamburgerFragment();
				if (leftHamburgerFragment != null) {
					PageView leftHamburgerPageView = leftHamburgerFragment.getPageView();
					leftHamburgerPageView.loadJavascript("__mowbly__._onPreferencesUpdate(" + preferencesValue + ")");
				}
				PageFragment rightHamburgerFragment = pageActivity.getRightHamburgerFragment();
				if (rightHamburgerFragment != null) {
					PageView rightHamburgerPageView = rightHamburgerFragment.getPageView();
					rightHamburgerPageView.loadJavascript("__mowbly__._onPreferencesUpdate(" + preferencesValue + ")");
				}
			}
		});
	}

	/**
	 * Turns the text into something safe to splice into the call. Parseable JSON is re-emitted
	 * compactly, so {"a": 1} becomes {"a":1}. Text Gson rejects becomes an escaped quoted string,
	 * and null becomes the literal null.
	 */
	private static String toJavascriptValue(String json) {
		if (json == null) {
			return "null";
		}
		try {
			return new JsonParser().parse(json).toString();
		} catch (JsonParseException e) {
			return new JsonPrimitive(json).toString();
		}
	}
}
