/*
 * Passes policy violations to the Android obligation handler on a background AsyncTask, so the
 * handling and any HTTP call stay off the calling thread. Each call to handle starts a new task.
 * The task picks the client-wide or the pack-level handling path according to whether a pack was
 * given.
 */
package com.quadaza.mowbly.android.policy;

import android.os.AsyncTask;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.Policy;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.PolicyViolationHandler;

public class AndroidThreadedObligationPolicyViolationHandler implements PolicyViolationHandler {

    /**
     * One wrapped handler is shared by every task and every instance.
     */
    private static final PolicyViolationHandler sWrappedPolicyViolationHandler = new AndroidObligationPolicyViolationHandler();

    @Override
    public void handle(Policy policy, PolicyViolationException exception) {
        // Client-policy violations carry no account or pack. Both are passed as null so the task
        // takes the global path.
        new AsyncPolicyViolationHandler(null, null, policy, exception).execute();
    }

    @Override
    public void handle(Account account, Pack pack, Policy policy, PolicyViolationException exception) {
        new AsyncPolicyViolationHandler(account, pack, policy, exception).execute();
    }

    private class AsyncPolicyViolationHandler extends AsyncTask<Void, Void, Void> {

        private Account mAccount;
        private Pack mPack;
        private Policy mPolicy;
        private PolicyViolationException mPolicyViolationException;

        public AsyncPolicyViolationHandler(Account account, Pack pack, Policy policy, PolicyViolationException exception) {
            mAccount = account;
            mPack = pack;
            mPolicy = policy;
            mPolicyViolationException = exception;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The branch depends only on the pack; the account may be null on the pack path.
            if (mPack == null) { // Client Policy Violation is global
                sWrappedPolicyViolationHandler.handle(mPolicy, mPolicyViolationException);
            } else {
                sWrappedPolicyViolationHandler.handle(mAccount, mPack, mPolicy, mPolicyViolationException);
            }
            return null;
        }

    }
}
