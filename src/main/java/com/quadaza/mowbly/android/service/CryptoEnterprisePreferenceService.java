/*
 * Overrides the preference getters and setters of EnterprisePreferenceService so that stored
 * strings are ciphertext. User-based values go through the user-based cipher and device-based
 * values through the device-based one. Each getter reads a string, decrypts it only when it is
 * present, and returns null for a missing key. Each setter encrypts the value before handing it to
 * the parent's store-or-remove helper or to the caller's editor. A value must be read back with
 * the same kind of key it was written with.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class CryptoEnterprisePreferenceService extends EnterprisePreferenceService{
	
	@Inject
	public CryptoEnterprisePreferenceService(@Named("Application") Context context) {
		super(context);
	}
	
	@Override
	protected String getUserBasedAppPrefs(String key) {
		// A missing key yields null, and null is never passed to the decryptor.
		String value = getApplicationPreferences().getString(key, null);
		if(value != null) {
			value = EnterpriseMowbly.getCryptoUtils().userBasedDecrypt(value);
		}
		return value;
	}

	@Override
	protected String getDeviceBasedAppPrefs(String key) {
        String value = getApplicationPreferences().getString(key, null);
        if(value != null) {
        	value = EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(value);
        }
        return value;
	}
	
	@Override
	protected String getDeviceBasedFrameworkPrefs(SharedPreferences sharedPreferences, String key) {
		// Reads from the preferences object the caller passes in rather than from the application
		// preferences.
		String encryptedData = sharedPreferences.getString(key, null);
		if(encryptedData != null) {
			encryptedData = EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(encryptedData);
		}
        return encryptedData;
	}
	
	@Override
	protected void setOrRemoveDeviceBasedPreferences(String key, String value) {
		// Encryption runs before the store-or-remove call, so a null value also goes through the
		// cipher first.
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		setOrRemovePreference(key, value);
	}
	
	/**
	 * Encrypted with the user-based key, which getUserBasedAppPrefs decrypts with.
	 */
	@Override
	protected void setOrRemoveUserBasedPreferences(String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().userBasedEncrypt(value);
		setOrRemovePreference(key, value);
	}

	/**
	 * The value is saved through the caller's editor.
	 */
	@Override
	protected void setOrRemoveDeviceBasedPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		setOrRemovePreference(editor, key, value);
	}

	@Override
	protected void setOrRemoveDeviceBasedFrameworkPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		value = EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(value);
		// Unlike the other setters, this one always calls putString instead of going through
		// setOrRemovePreference.
		editor.putString(key, value);
	}
	
}
