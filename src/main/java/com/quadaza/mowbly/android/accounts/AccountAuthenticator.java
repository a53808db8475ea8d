/*
 * Android account authenticator that checks credentials online through ApiService. Requests that
 * need user input return an intent for the app's page activity, carrying the authenticator
 * response so the result can be reported. getAuthToken and confirmCredentials both call
 * onlineConfirmPassword. On success they write the returned account back through the user account
 * manager.
 */
package com.quadaza.mowbly.android.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.util.CryptoUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;

import java.io.IOException;

class AccountAuthenticator extends AbstractAccountAuthenticator {
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    /**
     * Shared by all instances; every callback logs its name under this tag.
     */
    static Logger logger = Logger.getLogger();
    static String TAG = "AccountAuthenticator";
    private Context context;
    private ApiService apiService;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        // Taken from the Mowbly service registry at construction, not injected.
        this.apiService = Mowbly.getService(ApiService.class);
    }

    /**
     * The user has requested to add a new account to the system. We return an
     * intent that launches the page activity to add the account.
     * @throws android.accounts.NetworkErrorException
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
                    Bundle options) throws NetworkErrorException {
        logger.info(TAG, TAG + " - addAccount");

        // The page activity class comes from the Mowbly application object, so the context's
        // application must be a Mowbly instance, or the cast throws.
        final Intent intent = new Intent(this.context, ((Mowbly) context.getApplicationContext()).getPageActivityClass());
        intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        logger.info(TAG, TAG + " - confirmCredentials");

        // When the caller supplies a password, the check runs at once with no UI. The boolean
        // result is true only if onlineConfirmPassword returns an account.
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);
            UserAccount accountInfo = onlineConfirmPassword(account.name, password);
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, (accountInfo == null ? false : true));
            UserAccountManager accountManager = EnterpriseMowbly.getUserAccountManager();
            if (accountInfo != null) {
                accountManager.setAccountData(accountInfo, account);
            }
            return result;
        }
        // With no password supplied, the page activity is launched with the username and the
        // confirmCredentials flag so the user can re-enter it.
        final Intent intent = new Intent(this.context, ((Mowbly) context.getApplicationContext()).getPageActivityClass());
        intent.putExtra(PARAM_USERNAME, account.name);
        intent.putExtra(PARAM_CONFIRMCREDENTIALS, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        logger.info(TAG, TAG + " - editProperties");

        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
                    throws NetworkErrorException {
        final Bundle result = new Bundle();
        Resources resources = context.getResources();

        logger.info(TAG, TAG + " - getAuthToken");

        // Only the token type named in the auth_token_type resource is served; any other type gets
        // an error bundle and no intent.
        if (!authTokenType.equals(resources.getString(R.string.auth_token_type))) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        final AccountManager accMgr = AccountManager.get(this.context);
        final String cipherPassword = accMgr.getPassword(account);
        CryptoUtils cryptoUtils = EnterpriseMowbly.getCryptoUtils();
        // The stored password is kept encrypted with a device-based key and must be decrypted
        // before the online check.
        final String password = cryptoUtils.deviceBasedDecrypt(cipherPassword);    

        // If decryption yields null, or the online check fails, control falls through to the login
        // intent below.
        if (password != null) {
            boolean verified = false;

            UserAccount accountInfo = onlineConfirmPassword(account.name, password);
            if (accountInfo != null) {
                verified = true;
            }

            if (verified) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, resources.getString(R.string.account_type));
                // The token is the stored, encrypted password, as setAccountData sets it.
                result.putString(AccountManager.KEY_AUTHTOKEN, cipherPassword);
                // The account's stored data is refreshed from the account that the server check
                // returned.
                EnterpriseMowbly.getUserAccountManager().setAccountData(accountInfo, account);
                return result;
            }
        }
        // Fallback when no token can be issued: the page activity is given the username and token
        // type so the user can sign in again.
        final Intent intent = new Intent(this.context, ((Mowbly) context.getApplicationContext()).getPageActivityClass());
        intent.putExtra(PARAM_USERNAME, account.name);
        intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        logger.info(TAG, TAG + " - getAuthTokenLabel");

        Resources resources = context.getResources();
        final String tokenType = resources.getString(R.string.auth_token_type);
        // The label is the token type string itself; unknown types return null.
        if (authTokenType.equals(tokenType)) {
            return tokenType;
        } else {
            return null;
        }
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        logger.info(TAG, TAG + " - hasFeatures");

        final Bundle result = new Bundle();
        // No optional features are supported, so every query is answered false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        logger.info(TAG, TAG + " - updateCredentials");

        final Intent intent = new Intent(this.context, ((Mowbly) context.getApplicationContext()).getPageActivityClass());
        intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // The username is passed only when the account name is not empty, so the page can pre-fill
        // it.
        if (!TextUtils.isEmpty(account.name)) {
            intent.putExtra(PARAM_USERNAME, account.name);
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Returns null when the request throws IOException, the response is null, or the code differs.
     * On success it returns the existing account with that name unchanged; if there is none, it
     * builds a new UserAccount from the "data" object of the response.
     */
    private UserAccount onlineConfirmPassword(String username, String password) {
        logger.info(TAG, TAG + " - onlineConfirmPassword");
        JsonObject jsonResponse = null;
        try {
            jsonResponse = apiService.authenticate(username, password);
        } catch (IOException e) {
            return null;
        }
        // code 103 marks a successful authentication
        if (jsonResponse != null && jsonResponse.get("code").getAsInt() == 103) {
            UserAccountManager userAccountManager = EnterpriseMowbly.getUserAccountManager();
            UserAccount account = userAccountManager.getAccountByName(username);
            if (account == null) {
                account = new UserAccount(username, password, jsonResponse.get("data").getAsJsonObject());
            }
            return account;
        } else {
            return null;
        }
    }
}
