/*
 * AccountRemover that delegates to an AndroidAccountRemover. It queues and unqueues accounts on
 * the caller's thread and runs the removal pass on an AsyncTask.
 */
package com.quadaza.mowbly.android.accounts;

import android.content.Context;
import android.os.AsyncTask;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;

public class AndroidThreadedAccountRemover implements AccountRemover {

    protected AccountRemover mWrapped;
	protected Context context;

    public AndroidThreadedAccountRemover(Context context, EnterprisePreferenceService preferenceService, ApiService apiService) {
    	this.context = context;
        mWrapped = new AndroidAccountRemover(context, preferenceService, apiService);
    }

    /**
     * Queue changes reach the wrapped remover at once, on the calling thread.
     */
    public void addToRemove(Account account) {
        mWrapped.addToRemove(account);
    }

    public void removeFromRemove(Account account) {
        mWrapped.removeFromRemove(account);
    }

    /**
     * Returns at once. Each call starts a new task, and no result or exception is reported back to
     * the caller.
     */
    public void remove() {
        new AccountRemoveTask().execute();
    }

    private class AccountRemoveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mWrapped.remove();
            return null;
        }
    }

}
