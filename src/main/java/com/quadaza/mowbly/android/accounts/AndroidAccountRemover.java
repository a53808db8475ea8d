/*
 * Account remover that unregisters the device for an account, then clears the account's local
 * data. Clearing may wait on the accounts policy. The list of accounts waiting for removal is
 * loaded from preferences at construction and saved back there by persistToRemoveAccounts.
 */
package com.quadaza.mowbly.android.accounts;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.accounts.BaseAccountRemover;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.policy.AccountsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.constraint.Constraint;

import java.io.IOException;

public class AndroidAccountRemover extends BaseAccountRemover {

    protected ApiService mApiService;
	protected EnterprisePreferenceService mPreferenceService;
    /**
     * Parsed from the "clear_data_after_logout" constraint's cloud value; it stays 0 when the
     * policy has no such constraint.
     */
    protected long accountClearTimeout = 0L;
 
    public AndroidAccountRemover(Context context, EnterprisePreferenceService preferenceService, ApiService apiService) {
        mPreferenceService = preferenceService;
        mApiService = apiService;
        setToRemoveAccounts(mPreferenceService.getToRemoveAccounts());
        
        PolicyStore policyStore = EnterpriseMowbly.getPolicyStore();
        
        Constraint constraint = policyStore.getAccountsPolicy().getConstraint("clear_data_after_logout");
        if (constraint != null) {
        	// Throws NumberFormatException if the cloud value is not a whole number.
        	accountClearTimeout = Long.parseLong(String.valueOf(constraint.getCloudValue()) );
        	
        }
        
    }

    @Override
    protected boolean remove(Account account) throws IOException, PackException, PolicyViolationException {
            boolean removed = false;
            UserAccount userAccount = (UserAccount) account;
            // An empty password marks that the device has already been unregistered. Blanking it
            // after the call stops a retry from unregistering again. If removeUserDevice throws,
            // the password stays set and a later retry repeats the call.
            if (!userAccount.getPassword().equals("")) {
                mApiService.removeUserDevice(account);
                userAccount.setPassword("");
            }
            // a deletedOn of 0 clears the data at once; otherwise the clear-data policy is enforced first
    		final Long deletedOn = account.getDeletedOn();
            if( deletedOn == 0L ){
            	EnterpriseMowbly.clearAccountRelatedData(userAccount);
            	return true;
            }
            PolicyStore localStore = EnterpriseMowbly.getPolicyStore();
            // The request reports the milliseconds elapsed since deletion. For example, with
            // deletedOn 5000 ms ago it reports 5000. A PolicyViolationException from enforce
            // propagates, and the data is not cleared this time.
            localStore.getClientPolicy().getAccountsPolicy().enforce(new AccountsPolicyRequest() {
    					@Override
    					public long getClearDataAfterLogout() {
    						return System.currentTimeMillis() - deletedOn;
    					}
    					@Override
    					public int getCurrentAccountsCount() {
    						return 0;
    					}
    		});
            EnterpriseMowbly.clearAccountRelatedData(userAccount);
            removed = true;
    	

        return removed;
    }

    @Override
    protected void persistToRemoveAccounts() {
        // Saves the inherited pending list so that unfinished removals survive a restart.
        mPreferenceService.setToRemoveAccounts(mToRemoveAccounts);
    }

}
