/*
 * Declares what every user account exposes: login credentials, names, a deletion time, custom JSON
 * properties, a PIN with its attempt counter, a system role code with named roles, and string
 * forms of profile, metadata and PIN info.
 */
package com.quadaza.mowbly.accounts;

import com.google.gson.JsonObject;

public interface Account {
	/**
	 * UNKNOWN is -1, so it cannot clash with ADMIN, DEV or APPUSER, which run from 0 to 2.
	 */
	public static final int UNKNOWN = -1;
	public static final int ADMIN = 0;
	public static final int DEV = 1;
	public static final int APPUSER = 2;

	public String getUsername();

	public String getPassword();

	public String getFirstName();

	public String getLastName();

	public long getDeletedOn();

	public JsonObject getCustomProperties();

	public int getPinAttempts();

	public void updatePinAttempts();

	public void resetPinAttempts();

	public int getSystemRole();

	public String[] getRoles();

	public String getPinValue();

	public void setPinValue(String pinValue);

	public String getUserProfileString();

	public String getUserMetaString();

	public String getPinInfoString();
}
