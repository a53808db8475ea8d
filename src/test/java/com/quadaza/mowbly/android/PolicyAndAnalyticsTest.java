/*
 * Tests that the client policy is fetched from the stub server, kept when the app's injector is
 * rebuilt, and enforced on the number of accounts, and that usage analytics are counted and
 * uploaded. Each test starts the app and stub servers, and stops the servers afterwards.
 */
package com.quadaza.mowbly.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.policy.PolicyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PolicyAndAnalyticsTest {

    private PageActivity activity;
    private StubServers servers;

    @Before
    public void start() throws Exception {
        activity = AppRun.start();
        servers = AppRun.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * Reads the cloud value of the max_accounts constraint from whichever policy store the app
     * holds now; the cast assumes the value is parsed as a Long.
     */
    private static long maxAccounts() {
        return (Long) EnterpriseMowbly.getPolicyStore().getClientPolicy().getAccountsPolicy().getConstraint("max_accounts").getCloudValue();
    }

    @Test
    public void theClientPolicyIsRefreshedFromTheServerLoadedAtStartAndEnforcedOnTheAccountCount() throws Exception {
        // Edits the policy file that the stub server serves, lowering the max_accounts value from
        // 3 to 1 by exact text replacement; if the file's spacing differed, replace would change
        // nothing and the assertion would fail.
        File policy = new File(AppRun.dataDir(servers), "policy.json");
        Files.write(policy.toPath(), new String(Files.readAllBytes(policy.toPath()))
                .replace("\"value\": 3, \"obligations\": [2, 0]", "\"value\": 1, \"obligations\": [2, 0]").getBytes());
        PolicyStore before = EnterpriseMowbly.getPolicyStore();
        // The refresh is synchronous, so the new limit is readable on the next line.
        before.updateClientPolicy();
        assertEquals(1L, maxAccounts());

        ((EnterpriseMowbly) RuntimeEnvironment.getApplication()).createInjector();
        assertNotSame(before, EnterpriseMowbly.getPolicyStore());
        assertEquals(1L, maxAccounts());

        AppRun.signIn("asha", "secret-1");
        // With one account signed in and a limit of 1, validating a second account is refused with
        // the constraint error text.
        String refused = AppRun.call(activity, "accountmanager", "validateAccount", "[\"ravi\", \"p-22222\"]");
        assertTrue(refused, refused.contains("\"error\":\"Enforcing constraint max_accounts failed"));
    }

    @Test
    public void usageIsCountedAndPushedToTheServer() throws Exception {
        AppRun.signIn("asha", "secret-1");
        // pushAnalytics is called directly, and the first recorded line is read without waiting.
        EnterpriseMowbly.getAnalyticsTracker().pushAnalytics();
        String pushed = AppRun.received(servers, "analytics.jsonl").get(0);
        // The single sign-in must be counted under the user's key, alongside a client section.
        assertTrue(pushed, pushed.contains("\"asha\":{\"no_of_logins\":1"));
        assertTrue(pushed, pushed.contains("\"client\":{"));
    }
}
