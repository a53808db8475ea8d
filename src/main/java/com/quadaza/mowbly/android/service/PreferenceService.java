package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

/**
 * The app's preferences: the application file (cleared on a client restart), the framework file
 * (kept across it) and the device's default preferences.
 */
public class PreferenceService {

	private static final String APPLICATION_PREFERENCES = "mowbly_application";
	private static final String FRAMEWORK_PREFERENCES = "mowbly_framework";
	private static final String KEY_MOWBLY_PREFERENCES = "__mowbly_preferences";
	private static final String KEY_VERSION_CODE = "__mowbly_version_code";

	protected Context context;

	@Inject
	public PreferenceService(@Named("Application") Context context) {
		this.context = context;
	}

	public SharedPreferences getApplicationPreferences() {
		return context.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
	}

	public SharedPreferences getFrameworkPreferences() {
		return context.getSharedPreferences(FRAMEWORK_PREFERENCES, Context.MODE_PRIVATE);
	}

	public SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Stores the value under the key in the application preferences; null removes the key.
	 */
	public void setOrRemovePreference(String key, String value) {
		setOrRemovePreference(getApplicationPreferences().edit(), key, value);
	}

	/**
	 * The same on the given editor, which is committed.
	 */
	public void setOrRemovePreference(SharedPreferences.Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * The preferences the pages keep for themselves, an empty object until they commit some.
	 */
	public JsonObject getMowblyPreferences() {
		String preferences = getApplicationPreferences().getString(KEY_MOWBLY_PREFERENCES, null);
		return preferences == null ? new JsonObject() : JsonParser.parseString(preferences).getAsJsonObject();
	}

	public void setMowblyPreferences(String preferences) {
		setOrRemovePreference(KEY_MOWBLY_PREFERENCES, preferences);
	}

	/**
	 * The version code of the app that ran before this one; 0 when none did.
	 */
	public int getOldversionCode() {
		return getFrameworkPreferences().getInt(KEY_VERSION_CODE, 0);
	}

	public void setOldversionCode(int versionCode) {
		getFrameworkPreferences().edit().putInt(KEY_VERSION_CODE, versionCode).commit();
	}
}
