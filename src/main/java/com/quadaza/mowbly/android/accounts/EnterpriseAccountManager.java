/*
 * Keeps the app's user accounts in the Android AccountManager under an account type read from
 * resources, and maps each native Account to a UserAccount whose profile fields are stored as
 * user-data strings, some of them JSON. Reads go through an in-memory cache keyed by username,
 * which is filled on the first lookup and overwritten whenever setAccountData writes. The active
 * account is only a username held by the preference service. Adding, updating, deleting, changing
 * the active account and clearing data each notify every attached listener, cast to
 * AccountActivityListener. Deletion finishes asynchronously through an AccountManager callback.
 */
package com.quadaza.mowbly.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.android.feature.AsyncResultExecutor;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.pack.PackManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EnterpriseAccountManager extends EventListenerAttachable implements UserAccountManager {
    public static final String TAG = "AccountManager";
    private static final Logger logger = Logger.getLogger();
    /**
     * Maps username to UserAccount. getAccountByName and setAccountData put entries, and only
     * deleteAccount removes them, so once a user is cached, changes made to the native store
     * outside this class are not seen.
     */
    private HashMap<String, UserAccount> cache = new HashMap<>();
    private Context context;

    private String accountType;
    private String authTokenType;

    private AccountManager accountManager;
    private EnterprisePreferenceService preferenceService;

    @Inject
    public EnterpriseAccountManager(@Named("Application")Context context,
                              EnterprisePreferenceService preferenceService) {
        this.context = context;
        this.preferenceService = preferenceService;

        Resources resources = this.context.getResources();
        // Both values are fixed at construction; every native lookup in this class filters by
        // accountType.
        accountType = resources.getString(R.string.account_type);
        authTokenType = resources.getString(R.string.auth_token_type);

        accountManager = AccountManager.get(context);
    }

    @Override
    public List<UserAccount> getAccounts() {
        List<UserAccount> userAccounts = new ArrayList<>();
        Account[] accounts = getNativeAccounts();
        for(Account account : accounts) {
            // Each name goes back through getAccountByName, which rescans the native list by name,
            // so the cost grows with the square of the account count; the list holds the cached
            // instances.
            UserAccount userAccount = this.getAccountByName(account.name);
            userAccounts.add(userAccount);
        }

        return userAccounts;
    }

    @Override
    public UserAccount getAccountByName(String username) {
        Account apAccount = getNativeAccountByName(username);
        if(apAccount != null) {
            UserAccount userAccount;
            // On a cache miss the account is rebuilt from the stored password and user data and
            // then cached; on a hit nothing is re-read from the store.
            if(!cache.containsKey(username)) {
                String encryptedPassword = accountManager.getPassword(apAccount);
                userAccount = new UserAccount(apAccount.name, encryptedPassword);

                JsonParser parser = new JsonParser();
                userAccount.setFirstname(accountManager.getUserData(apAccount, UserAccount.FirstName));
                userAccount.setLastName(accountManager.getUserData(apAccount, UserAccount.LastName));

                String customProperties = accountManager.getUserData(apAccount, UserAccount.CustomProperties);
                if(customProperties != null) {
                    // The stored text must parse to a JSON object, because getAsJsonObject throws
                    // for any other JSON kind.
                    JsonObject customPropertiesObj =  parser.parse(customProperties).getAsJsonObject();
                    userAccount.setCustomProperties(customPropertiesObj);
                } else {
                    userAccount.setCustomProperties(null);
                }

                String roles = accountManager.getUserData(apAccount, UserAccount.Roles);
                // Roles come back exactly as setAccountData wrote them, for example "admin, user",
                // with no splitting here.
                userAccount.setRoles(roles);

                String pinInfo = accountManager.getUserData(apAccount, UserAccount.PinInfo);
                if(pinInfo != null) {
                    JsonElement pinInfoObj =  parser.parse(pinInfo);
                    userAccount.setPinInfo(pinInfoObj);
                }

                // Unlike custom properties and pin info, user meta and profile are parsed with no
                // null check; setAccountData writes both keys on every add and update.
                JsonElement userMetaObj = parser.parse(accountManager.getUserData(apAccount, UserAccount.UserMeta));
                userAccount.setUserMeta(userMetaObj);

                JsonElement userProfileObj = parser.parse(accountManager.getUserData(apAccount, UserAccount.UserProfile));
                userAccount.setUserProfile(userProfileObj);

                cache.put(username, userAccount);
            } else {
                userAccount = cache.get(username);
            }

            return userAccount;
        }

        return null;
    }

    @Override
    public String getActiveAccountUsername() {
        return preferenceService.getActiveAccount();
    }

    @Override
    public UserAccount getActiveAccount() {
        String activeAccountUsername = this.getActiveAccountUsername();

        // A null stored username returns null without touching the native store.
        if(activeAccountUsername == null) {
            return null;
        }

        return this.getAccountByName(activeAccountUsername);
    }

    @Override
    public void setActiveAccount(UserAccount account) {
        String username = null;
        if(account != null) {
            username = account.getUsername();
        }

        // The preference is written only when the active user changes: no previous active account
        // and a non-null new one, or a previous one that differs from the argument, which includes
        // clearing with null. Listeners are notified on every call, even when nothing changed.
        // Example: active A, argument null, so the preference is set to null and
        // onClearActiveAccount fires.
        UserAccount oldActiveAccount = this.getActiveAccount();
        if(oldActiveAccount == null) {
            if(username != null) {
                this.setActiveAccount(username);
            }
        } else if(!oldActiveAccount.equals(account)) {
            this.setActiveAccount(username);
        }

        if(account != null) {
            for(EventListener listener : listeners) {
                ((AccountActivityListener) listener).onSetActiveAccount(oldActiveAccount, account);
            }
        } else {
            for(EventListener listener : listeners) {
                ((AccountActivityListener) listener).onClearActiveAccount(account);
            }
        }
    }

    @Override
    public void addAccount(UserAccount userAccount) {
        logger.info(TAG, "Adding new " + userAccount);
        String username = userAccount.getUsername();
        String password = userAccount.getEncryptedPassword();
        // The native account is created with the encrypted password and no user-data bundle;
        // setAccountData then writes the fields and caches the object.
        Account account = new Account(username, accountType);
        accountManager.addAccountExplicitly(account, password, null);
        this.setAccountData(userAccount, account);

        //Remove account data from remove cache if exists
        AccountRemover accountRemover = EnterpriseMowbly.getAccountRemover();
        accountRemover.removeFromRemove(userAccount);

        for(EventListener listener : listeners) {
            ((AccountActivityListener) listener).onAccountAdded(userAccount);
        }
    }

    @Override
    public boolean addIfNeededAccount(String username, String password, JsonObject customProperties) {
        // Existence is decided by the native store through getAccountByName; the method returns
        // true only when it created the account.
        UserAccount userAccount = this.getAccountByName(username);
        if(userAccount == null) {
            userAccount = new UserAccount(username, password, customProperties);
            logger.info(TAG, "Adding new " + userAccount);
            this.addAccount(userAccount);
            return true;
        }
        return false;
    }

    @Override
    public void setAccountData(UserAccount userAccount, Account account) {
        String username = userAccount.getUsername();
        String password = userAccount.getEncryptedPassword();
        String firstName = userAccount.getFirstName();
        String lastName = userAccount.getLastName();
        JsonObject customProperties = userAccount.getCustomProperties();

        // Null roles default to "[]" so the bracket stripping below yields an empty string.
        String roles = "[]";
        if(userAccount.getRoles() != null) {
            roles = Arrays.toString(userAccount.getRoles());
        }
        accountManager.setUserData(account, UserAccount.FirstName, firstName);
        accountManager.setUserData(account, UserAccount.LastName, lastName);

        accountManager.setUserData(account, UserAccount.CustomProperties, customProperties != null ? customProperties.toString() : null);
        // Strips the brackets from Arrays.toString, so "[admin, user]" is stored as "admin, user".
        accountManager.setUserData(account, UserAccount.Roles, roles.substring(1, roles.length()-1));
        accountManager.setUserData(account, UserAccount.PinInfo, userAccount.getPinInfoString());
        accountManager.setUserData(account, UserAccount.UserMeta, userAccount.getUserMetaString());
        accountManager.setUserData(account, UserAccount.UserProfile, userAccount.getUserProfileString());

        // The encrypted password is also stored as the auth token for authTokenType, so the cached
        // token always equals the current password.
        accountManager.setAuthToken(account, authTokenType, password);

        // Later reads return this same instance until the entry is replaced or deleted.
        cache.put(username, userAccount);
    }

    @Override
    public void updateAccount(UserAccount userAccount) {
        String username = userAccount.getUsername();
        String password = userAccount.getEncryptedPassword();
        // Throws IllegalArgumentException when no native account has this name.
        Account account = getNativeAccountByName(username);
        if(account == null) {
            throw new IllegalArgumentException();
        }
        String oldPass = accountManager.getPassword(account);
        // Invalidates the cached token equal to the old password before the new password is set
        // and setAccountData stores the new token.
        accountManager.invalidateAuthToken(accountType, oldPass);
        accountManager.setPassword(account, password);
        this.setAccountData(userAccount, account);

        for(EventListener listener : listeners) {
            ((AccountActivityListener) listener).onAccountUpdated(userAccount);
        }
    }

    private void setActiveAccount(String username) {
        preferenceService.setActiveAccount(username);
    }



    @Override
    public void deleteAccount(final UserAccount userAccount, final AsyncResultExecutor executor) {
        logger.info(TAG, "Deleting " + userAccount);
        // Whether the deleted account is the active one is decided before any state changes, using
        // UserAccount.equals.
        UserAccount currentAccount = EnterpriseAccountManager.this.getActiveAccount();
        final boolean isCurrentAccountDeleted = currentAccount != null && currentAccount.equals(userAccount);

        // The timestamp, the removal queue and AccountRemover.remove run before the native lookup,
        // so they happen even when the lookup then throws.
        userAccount.setDeletedOn(System.currentTimeMillis());
        AccountRemover accountRemover = EnterpriseMowbly.getAccountRemover();
        accountRemover.addToRemove(userAccount);

        //Clean remove cache
        accountRemover.remove();

        Account account = getNativeAccountByName(userAccount.getUsername());
        if(account == null) {
            throw new IllegalArgumentException();
        }

        if(isCurrentAccountDeleted) {
            // The active account is cleared synchronously, so onClearActiveAccount fires before
            // the native removal completes.
            this.setActiveAccount((UserAccount)null);
        }

        String password = accountManager.getPassword(account);
        accountManager.invalidateAuthToken(accountType, password);

        // Runs when AccountManager finishes the removal. Only on success: if the deleted account
        // was not active, an executor was given and at least one account remains, the executor
        // gets code 1; then listeners get onAccountDeleted with the active flag. Cancellation or
        // failure is swallowed, so no listener is called.
        AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                boolean result = false;
                try {
                    result = accountManagerFuture.getResult();
                    if(result) {
                        if (!isCurrentAccountDeleted) {
                            if (executor != null && EnterpriseAccountManager.this.getAccounts().size() > 0) {
                                Response response = new Response();
                                response.setCode(1);
                                executor.executeResult(response);
                            }
                        }

                        for (EventListener listener : EnterpriseAccountManager.this.listeners) {
                            ((AccountActivityListener) listener).onAccountDeleted(userAccount, isCurrentAccountDeleted);
                        }
                    }
                } catch (OperationCanceledException|AuthenticatorException|IOException e) {
                    //Ignore
                }
            }
        };

        // With a null handler AccountManager runs the callback on the main thread.
        accountManager.removeAccount(account, callback, null);

        //Clean cache
        String username = userAccount.getUsername();
        // The cache entry is dropped right after the removal starts, without waiting for the
        // callback.
        cache.remove(username);
    }

    @Override
    public Account[] getNativeAccounts() {
        return accountManager.getAccountsByType(accountType);
    }

    @Override
    public Account getNativeAccountByName(String username) {
        // Linear scan with exact, case-sensitive name matching; a null or unknown username returns
        // null.
        for(Account account : getNativeAccounts()) {
            if(account.name.equals(username)) {
                return account;
            }
        }
        return null;
    }

    @Override
    public AccountManagerFuture<Bundle> addNativeAccount(AccountManagerCallback<Bundle> callback) {
        // No activity is passed, so any intent the authenticator returns comes back inside the
        // result Bundle instead of being started.
        return accountManager.addAccount(accountType, authTokenType, null, null, null, callback, null);
    }

    @Override
    public AccountManagerFuture<Bundle> getNativeAuthToken(UserAccount userAccount,
                                                                        AccountManagerCallback<Bundle> callback) {
        Account account = getNativeAccountByName(userAccount.getUsername());
        // notifyAuthFailure is false, so a failed token request shows no notification to the user.
        return accountManager.getAuthToken(account, authTokenType, false, callback, null);
    }

    public EnterprisePreferenceService getPreferenceService() {
        return preferenceService;
    }

    public void setPreferenceService(EnterprisePreferenceService preferenceService) {
        this.preferenceService = preferenceService;
    }

    @Override
    public void clearAccountData(UserAccount userAccount, AsyncResultExecutor executor)
            throws PackException {
        // A pack-revoke failure is held rather than thrown at once, so the preference and file
        // cleanup below still run before it is rethrown.
        PackException exception = null;
        //Delete enterprise data used by this account
        EnterprisePreferenceService enterprisePreferenceService = this.getPreferenceService();
        PackManager packManager = EnterpriseMowbly.getPackManager();
        try {
            packManager.revokeAllPacks(userAccount);
        } catch (PackException e) {
            //Rethrown after the cleanup below
            exception = e;
            logger.error(TAG, "Error deleting account pack data, Reason - " + e.getMessage());
        }

        CryptoEnterpriseFileService enterpriseFileService = EnterpriseMowbly.getPolicyBasedEnterpriseFileService();
        // Preferences are cleaned before files, whatever the pack result.
        enterprisePreferenceService.cleanupAccount(userAccount);
        enterpriseFileService.cleanupAccount(userAccount);

        if(executor != null) {
            Response response = new Response();
            if(exception == null) {
                // Here code 0 means success and code 1 means failure with the message attached,
                // unlike deleteAccount, where code 1 reports a completed deletion.
                response.setCode(0);
            } else {
                response.setCode(1);
                response.setError(exception.getMessage());
            }
            executor.executeResult(response);
        }

        if(exception != null) {
            throw exception;
        }

        // Reached only when pack revocation succeeded, so listeners never see a partial clear.
        for(EventListener listener : listeners) {
            ((AccountActivityListener) listener).onClearAccountData(userAccount);
        }
    }
}
