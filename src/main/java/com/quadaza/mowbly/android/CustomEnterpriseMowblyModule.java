/*
 * Guice module that keeps the enterprise bindings but swaps in custom file and preference
 * services. It builds the pack manager and system service by hand instead of letting Guice
 * construct them. Both providers take the file and preference services from the static accessors
 * on EnterpriseMowbly rather than as injected parameters. Those accessors must resolve before
 * either provider runs. Their results must be the enterprise service types, or the casts throw
 * ClassCastException.
 */
package com.quadaza.mowbly.android;

import android.content.Context;

import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CustomEnterpriseFileService;
import com.quadaza.mowbly.android.service.CustomEnterprisePackManager;
import com.quadaza.mowbly.android.service.CustomEnterprisePreferenceService;
import com.quadaza.mowbly.android.service.CustomEnterpriseSystemService;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePackManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.pack.PackManager;
import com.google.inject.name.Named;

public class CustomEnterpriseMowblyModule extends EnterpriseMowblyModule {

	protected CustomEnterpriseMowblyModule(Context applicationContext) {
		super(applicationContext);
	}

	@Override
	protected void bindOthers() {
		// Replaces the parent's bindOthers, so a lookup of FileService or PreferenceService
		// through this module yields the custom classes.
		bind(FileService.class).to(CustomEnterpriseFileService.class);
		bind(PreferenceService.class).to(CustomEnterprisePreferenceService.class);
	}
	
	@Override
	public PackManager providePackManager(@Named("Application") Context context, ApiService apiService) {
		// Declared as EnterprisePackManager so the enterprise setters are available. The three
		// services are attached by setters after construction, so the manager is only fully wired
		// when this method returns.
		EnterprisePackManager customEnterprisePackManager = new CustomEnterprisePackManager(context);
		customEnterprisePackManager.setFileService((EnterpriseFileService)EnterpriseMowbly.getFileService());
		customEnterprisePackManager.setPreferenceService((EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService());
		customEnterprisePackManager.setApiService(apiService);
		return customEnterprisePackManager;
	}
	
	@Override
	public SystemService provideSystemService(@Named("Application") Context context, ApiService apiService) {
		// Built the same way as the pack manager: construct with the application context, then set
		// the file, preference and API services.
		SystemService customEnterpriseSystemService = new CustomEnterpriseSystemService(context);
		customEnterpriseSystemService.setFileService((EnterpriseFileService)EnterpriseMowbly.getFileService());
		customEnterpriseSystemService.setPreferenceService((EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService());
		customEnterpriseSystemService.setApiService(apiService);
		return customEnterpriseSystemService;
	}
}
