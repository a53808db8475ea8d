/*
 * End-to-end account tests through the accountmanager feature: validating against the stub server,
 * local adding, listing and changing passwords, switching and deleting, the system authenticator,
 * reading an account back from storage, and PIN checks online and offline. Each test gets a fresh
 * app and stub servers. call routes through AppRun.call on the active page, and replies are
 * checked as JSON substrings, chiefly their code values.
 */
package com.quadaza.mowbly.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.tasks.PinSynchronizationCheck;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.enterprise.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private PageActivity activity;
    private StubServers servers;
    /**
     * Fetched on each use rather than kept in a field, so it follows whichever manager the app
     * holds at that moment.
     */
    private final UserAccountManager accounts() {
        return EnterpriseMowbly.getUserAccountManager();
    }

    @Before
    public void start() throws Exception {
        activity = AppRun.start();
        servers = AppRun.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    private String call(String feature, String method, String params) throws Exception {
        return AppRun.call(activity, feature, method, params);
    }

    @Test
    public void usersAreAddedValidatedVerifiedListedAndRepassworded() throws Exception {
        // Expected codes from the pairs below: validateAccount answers 104 for a wrong password
        // and 200 for the right one, and verifyUser answers 104 or 1.
        assertTrue(call("accountmanager", "validateAccount", "[\"asha\", \"wrong\"]").contains("{\"code\":104,"));
        assertTrue(call("accountmanager", "validateAccount", "[\"asha\", \"secret-1\"]").contains("{\"code\":200,"));
        assertTrue(call("accountmanager", "verifyUser", "[\"asha\", \"wrong\"]").contains("{\"code\":104,"));
        assertTrue(call("accountmanager", "verifyUser", "[\"asha\", \"secret-1\"]").contains("{\"code\":1,"));
        String settings = AppRun.userDetails("Ravi").toString();
        // settings is the stub user's details JSON, embedded as the account's settings; adding the
        // same user a second time must answer "Account already exists".
        assertTrue(call("accountmanager", "addAccount", "[{\"username\":\"ravi\",\"password\":\"p-22222\",\"settings\":" + settings + "}]")
                .contains("{\"code\":1"));
        assertTrue(call("accountmanager", "addAccount", "[{\"username\":\"ravi\",\"password\":\"p-22222\",\"settings\":" + settings + "}]")
                .contains("Account already exists"));
        String list = call("accountmanager", "getAccounts", "[]");
        assertTrue(list, list.contains("asha") && list.contains("ravi"));

        // postAccount takes the current credentials and then the new password; the next line
        // proves that the new password validates.
        assertTrue(call("accountmanager", "postAccount", "[{\"username\":\"asha\",\"password\":\"secret-1\"}, {\"password\":\"secret-2\"}]")
                .contains("{\"code\":200,\"result\":true"));
        assertTrue(call("accountmanager", "validateAccount", "[\"asha\", \"secret-2\"]").contains("{\"code\":200,"));
    }

    @Test
    public void anAccountIsSwitchedToAndDeletedWithTheServerTold() throws Exception {
        call("accountmanager", "verifyUser", "[\"asha\", \"secret-1\"]");
        // switchAccount runs asynchronously, so the move to home is awaited before the active
        // account is read.
        EnterpriseMowbly.getFeatureBinder().invoke("accountmanager", "addaccount", "switchAccount", "[\"asha\"]", "s");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getActiveFragment() != null && "home".equals(activity.getActiveFragment().getPage().getName());
            }
        });
        assertEquals("asha", accounts().getActiveAccount().getUsername());

        // Deleting must tell the server, empty the account list and return to addaccount; each is
        // awaited on its own, because they complete at different moments.
        EnterpriseMowbly.getFeatureBinder().invoke("accountmanager", "home", "deleteAccount", "[\"asha\"]", "d");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !AppRun.received(servers, "removedevicefromuser.jsonl").isEmpty();
            }
        });
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return accounts().getAccounts().isEmpty();
            }
        });
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "addaccount".equals(activity.getActiveFragment().getPage().getName());
            }
        });
        assertNull(accounts().getActiveAccount());
    }

    @Test
    public void theAuthenticatorGivesATokenForAValidAccountAndAnIntentOtherwise() throws Exception {
        AppRun.signIn("asha", "secret-1");
        AccountAuthenticator authenticator = new AccountAuthenticator(RuntimeEnvironment.getApplication());
        Account account = accounts().getNativeAccountByName("asha");
        String tokenType = RuntimeEnvironment.getApplication().getString(R.string.auth_token_type);
        // For a stored valid account the authenticator answers at once with a token bundle.
        Bundle token = authenticator.getAuthToken(null, account, tokenType, null);
        // The stored token, not the password itself.
        assertEquals(accounts().getAccountByName("asha").getEncryptedPassword(), token.getString(AccountManager.KEY_AUTHTOKEN));
        // The token is also cached in the system AccountManager, where peekAuthToken finds it
        // without calling the authenticator.
        assertEquals(token.getString(AccountManager.KEY_AUTHTOKEN), AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, tokenType));

        EnterpriseMowbly.getApiService();
        // This account's password is rejected by the server, so the authenticator answers with an
        // intent to sign in again instead of a token.
        UserAccount ravi = new UserAccount("ravi", "not-on-server", AppRun.userDetails("Ravi"));
        accounts().addAccount(ravi);
        assertNotNull(authenticator.getAuthToken(null, accounts().getNativeAccountByName("ravi"), tokenType, null)
                .getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void anAccountWithoutCustomPropertiesIsReadBackWhenNotCached() {
        JsonObject details = AppRun.userDetails("Ravi");
        // customproperties is stored as JSON null, and a second manager built over the same
        // preferences reads the account from storage, not from the first manager's cache.
        details.getAsJsonObject("users").add("customproperties", JsonNull.INSTANCE);
        accounts().addIfNeededAccount("ravi", "p-22222", details);
        EnterpriseAccountManager uncached = new EnterpriseAccountManager(RuntimeEnvironment.getApplication(),
                (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
        assertEquals("Ravi", uncached.getAccountByName("ravi").getFirstName());
        assertNull(uncached.getAccountByName("ravi").getCustomProperties());
    }

    @Test
    public void pinIsVerifiedCreatedAndItsStatusReportedWithThePolicyAttempts() throws Exception {
        // The policy is loaded first so that the PIN attempt rules come from the server.
        EnterpriseMowbly.getPolicyStore().updateClientPolicy();
        AppRun.signIn("asha", "secret-1");
        accounts().getActiveAccount().setStatus(true);
        // With the account's status set, leaving and returning makes the app stop at the pin page.
        AppRun.leaveAndReturn();
        assertEquals("pin", activity.getActiveFragment().getPage().getName());
        // A wrong PIN answers 529, after which pinStatus reports 2; the right PIN then opens home.
        assertTrue(call("accountmanager", "verifyPin", "[\"1111\"]").contains("{\"code\":529,"));
        assertTrue(call("accountmanager", "pinStatus", "[]").contains("{\"code\":1,\"result\":2"));
        call("accountmanager", "verifyPin", "[\"2468\"]");
        assertEquals("home", activity.getActiveFragment().getPage().getName());

        assertTrue(call("accountmanager", "createPin", "[\"1357\"]").contains("{\"code\":1,"));
        // The new PIN is checked straight against the API service, which answers 103.
        assertEquals(103, EnterpriseMowbly.getApiService().verifyPin("asha", "secret-1", "1357", 1).get("code").getAsInt());
        assertTrue(call("accountmanager", "pinStatus", "[]").contains("{\"code\":1,\"result\":3"));
    }

    @Test
    public void offlinePinAttemptsBlockThePinUntilItIsSynchronized() throws Exception {
        EnterpriseMowbly.getPolicyStore().updateClientPolicy();
        AppRun.signIn("asha", "secret-1");
        accounts().getActiveAccount().setStatus(true);
        AppRun.leaveAndReturn();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // Clearing the active network makes the app see itself as offline; the old NetworkInfo is
        // kept for restoring later.
        shadowOf(network).setActiveNetworkInfo(null);
        for (int attempt = 0; attempt < 3; attempt++) {
            assertTrue(call("accountmanager", "verifyPin", "[\"1111\"]").contains("{\"code\":0,"));
        }
        // After three offline failures even the right PIN answers code 0, and the pin page stays.
        assertTrue(call("accountmanager", "verifyPin", "[\"2468\"]").contains("{\"code\":0,"));
        assertEquals("pin", activity.getActiveFragment().getPage().getName());

        // Back online, a failed synchronization keeps the block; a done one lifts it.
        shadowOf(network).setActiveNetworkInfo(connected);
        EnterprisePreferenceService preferences = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        JsonObject settings = preferences.getClientSettings();
        String serviceUrl = settings.get("service_url").getAsString();
        // Port 1 on loopback refuses connections, so this synchronization fails and the block must
        // stay.
        settings.addProperty("service_url", "http://127.0.0.1:1");
        preferences.setClientSettings(settings);
        // Runs the AsyncTask and blocks for at most 10 seconds on its result.
        new PinSynchronizationCheck().execute().get(10, TimeUnit.SECONDS);
        assertTrue(preferences.getOfflinePinBlockStatus());
        // Restoring the real URL lets the second synchronization succeed and lift the block.
        settings.addProperty("service_url", serviceUrl);
        preferences.setClientSettings(settings);
        new PinSynchronizationCheck().execute().get(10, TimeUnit.SECONDS);
        assertFalse(preferences.getOfflinePinBlockStatus());
    }
}
