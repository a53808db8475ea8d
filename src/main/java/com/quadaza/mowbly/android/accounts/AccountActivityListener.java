/*
 * Callbacks for the account lifecycle: add, delete, update, switch or clear the active account,
 * and clear an account's data.
 */
package com.quadaza.mowbly.android.accounts;

import com.quadaza.mowbly.android.event.EventListener;

public interface AccountActivityListener extends EventListener {

    public void onAccountAdded(UserAccount account);

    /**
     * The remove flag tells whether the account is being removed as well as deleted.
     */
    public void onAccountDeleted(UserAccount account, boolean remove);

    public void onAccountUpdated(UserAccount account);

    public void onSetActiveAccount(UserAccount account, UserAccount oldAccount);

    public void onClearActiveAccount(UserAccount account);

    public void onClearAccountData(UserAccount account);
}
