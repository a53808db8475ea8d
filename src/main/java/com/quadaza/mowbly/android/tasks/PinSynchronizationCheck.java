/*
 * Retries PIN synchronisation in the background. It acts only when an account is active, the
 * offline PIN block flag is set and the network is connected. It then sends the account's
 * username, password and PIN to the API service. The flag is cleared only if that call returns
 * without an IOException; otherwise it stays set for a later run.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

import java.io.IOException;

public class PinSynchronizationCheck extends AsyncTask<Void, Void, Void> {

    protected EnterprisePreferenceService preferenceService;

    /**
     * The preference service is fetched and cast once, when the task is constructed.
     */
    public PinSynchronizationCheck()
    {
        preferenceService = ((EnterprisePreferenceService)EnterpriseMowbly.
                getPreferenceService());
    }

    @Override
    protected Void doInBackground(Void... arguments) {
        UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        if (account != null && preferenceService.getOfflinePinBlockStatus()) {
            String username = account.getUsername();
            String password = account.getPassword();
            String pinValue = account.getPinValue();
            if (Mowbly.getNetworkService().isConnected()) {
                try {
                    EnterpriseMowbly.getApiService().synchronizePin(username, password, pinValue);
                    preferenceService.setOfflinePinBlockStatus(false);
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
