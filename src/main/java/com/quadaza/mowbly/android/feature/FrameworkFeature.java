/*
 * Reports the installed version name and code, read from the PackageManager for the app's own
 * package name.
 */
package com.quadaza.mowbly.android.feature;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

/**
 * Facts about the app for its pages.
 */
public class FrameworkFeature extends BaseFeature {

	public static final String NAME = "framework";

	public FrameworkFeature() {
		super(NAME);
	}

	/**
	 * The app's version name and code, as {"version", "versionCode"}.
	 */
	@Method(args = {}, async = true)
	public Response getVersionInfo() {
		Response response = new Response();
		JsonObject result = new JsonObject();
		try {
			PackageInfo info = Mowbly.applicationContext.getPackageManager()
					.getPackageInfo(Mowbly.applicationContext.getPackageName(), 0);
			result.addProperty("version", info.versionName);
			result.addProperty("versionCode", info.versionCode);
			response.setCode(1);
		} catch (PackageManager.NameNotFoundException e) {
			response.setCode(0);
			response.setError(e.getMessage());
		}
		// The result is set in both branches, so on failure the page gets code 0 and the exception
		// message together with an empty object rather than no result.
		response.setResult(result);
		return response;
	}
}
