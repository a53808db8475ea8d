/*
 * Application subclass that rebuilds the shared Guice injector from the custom module and makes
 * pages open in the custom page activity.
 */
package com.quadaza.mowbly.android;

import com.quadaza.mowbly.android.ui.CustomEnterprisePageActivity;
import com.google.inject.Guice;

public class CustomEnterpriseMowbly extends EnterpriseMowbly {

	@Override
	protected void createInjector() {
		injector = null;
		injector = Guice.createInjector(new CustomEnterpriseMowblyModule(applicationContext));
	}

	@Override
    public Class getPageActivityClass(){
        return CustomEnterprisePageActivity.class;
    }
}
