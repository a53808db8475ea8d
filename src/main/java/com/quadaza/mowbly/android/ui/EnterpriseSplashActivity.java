/*
 * Replaces the splash screen's installation step with one that installs or updates the system
 * through the system manager and stamps request times in the policy store. doOperation takes one
 * of two paths. On a first install, it stamps the policy-manager policy before updating. When the
 * system is already installed, it asks for a restart and updates only if an update is available.
 * Progress from the system manager is forwarded to publishProgress through onProgress.
 */
package com.quadaza.mowbly.android.ui;

import android.util.Log;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.system.SystemManager;

public class EnterpriseSplashActivity extends SplashActivity {
    
    @Override
    protected InstallationTask createInstallationTask() {
        return new EnterpriseInstallationTask();
    }
    
    protected class EnterpriseInstallationTask extends InstallationTask implements SystemManager.OnProgressListener {

    	protected SystemService systemService;
    	protected PolicyStore store;
    	
        public EnterpriseInstallationTask() {
            super();
            // The task registers itself as the progress listener at construction, so messages from
            // update() reach publishProgress.
            systemService = EnterpriseMowbly.getSystemManager();
            systemService.setOnProgressListener(this);
            store = EnterpriseMowbly.getPolicyStore();
       }
        
        @Override
        protected boolean doOperation(Void... params) {
            boolean success = false;
            Log.e("", "doOperation");
            boolean systemInstalled = systemService.isSystemInstalled();
            if(!systemInstalled) {
            	try {
            		// The policy-manager stamp is set before the update, and the system-manager
            		// stamp only after a successful one. An exception thrown before update()
            		// returns leaves success false and is reported as progress.
            		store.setClientPolicyAttribute(store.getPolicyManagerPolicy(), "requestedAt", System.currentTimeMillis());
            		success = systemService.update();
            		if(success) {
            			store.setClientPolicyAttribute(store.getSystemManagerPolicy(), "requestedAt", System.currentTimeMillis());
                    }
            	} catch(Exception e) {
            		Logger.getLogger().debug("PolicyManager", "Aborting system installation. Reason - Policy download failed " + e.getMessage());
            		publishProgress("Aborting system installation. Reason - " + e.getMessage());
            	}                      	
            } else {
            	// Set before the update check, so a restart is requested even when no update is
            	// needed.
            	setShouldRestart(true);
                if (systemService.isUpdateAvailable()) {
                    success = systemService.update();
                    if(success) {
                    	store.setClientPolicyAttribute(store.getSystemManagerPolicy(), "requestedAt", System.currentTimeMillis());
                    }
                } else {
                    // An installed system with no pending update counts as success.
                    success = true;
                }
            }
            return success;
        }

        @Override
        public void onProgress(String progress) {
            publishProgress(progress);
        }
    }
}
