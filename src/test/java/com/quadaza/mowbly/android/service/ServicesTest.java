/*
 * Drives the app's file, preference and location services inside a Robolectric-run app that each
 * test starts and signs in to first. One test checks how file paths are built from account, space,
 * pack id and storage level. It also checks that the crypto file service stores ciphertext on disk
 * yet reads back plain text, including after another account signs in. Another test stores and
 * reloads system data, client settings, client policy, per-account page preferences and a PIN
 * timestamp. The last test feeds a simulated GPS fix through the location service and reads the
 * script the page view evaluated.
 */
package com.quadaza.mowbly.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Both fields are set fresh before every test; later steps read the active page fragment from
     * the activity and pass the account to account-scoped calls.
     */
    private PageActivity activity;
    private UserAccount account;

    @Before
    public void startApp() throws Exception {
        activity = AppRun.start();
        account = AppRun.signIn("asha", "secret-1");
    }

    @Test
    public void filesResolveByAccountSpacePackAndLevelAndRoundTripEncrypted() throws Exception {
        // Pack 42 in space prod; at the default storage level the path is
        // account/space/packId/relative path, so it ends in the account name, then
        // prod/42/notes/a.txt.
        Pack pack = new Pack();
        pack.setPackId(42);
        pack.setSpace("prod");
        File inPack = new EnterpriseMowblyFile("notes/a.txt").setAccount(account).setPack(pack).getAbsoluteFile();
        assertTrue(inPack.getPath().endsWith("/asha/prod/42/notes/a.txt"));
        // Storage level 1 leaves the pack id out, giving account/space/relative path.
        File inApp = ((EnterpriseMowblyFile) new EnterpriseMowblyFile("notes/a.txt").setAccount(account).setPack(pack)
                .setStorageLevel(1)).getAbsoluteFile();
        assertTrue(inApp.getPath().endsWith("/asha/prod/notes/a.txt"));

        CryptoEnterpriseFileService crypto = EnterpriseMowbly.getCryptoEnterpriseFileService();
        // After the write, the raw bytes on disk must not contain the plain text, while read must
        // return it unchanged.
        crypto.write(inPack.getPath(), "folio 77", false);
        assertFalse(new String(Files.readAllBytes(inPack.toPath())).contains("folio 77"));
        assertEquals("folio 77", crypto.read(inPack.getPath()));
        // A second account signs in before the next write, so the round trip is checked again
        // after the active account changes.
        AppRun.signIn("ravi", "p-42");
        crypto.write(inPack.getPath(), "folio 78", false);
        assertEquals("folio 78", crypto.read(inPack.getPath()));
    }

    @Test
    public void preferencesAreStoredAndReadBack() {
        // Cast to the enterprise subtype to reach system, client settings, client policy and
        // per-account preference calls.
        EnterprisePreferenceService preferences = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        com.quadaza.mowbly.system.System system = preferences.getSystem();
        system.setVersion("9.1");
        preferences.setSystem(system);
        assertEquals("9.1", preferences.getSystem().getVersion());

        // The test expects getClientSpace to reflect the space property written back through
        // setClientSettings.
        JsonObject settings = preferences.getClientSettings();
        settings.addProperty("space", "test");
        preferences.setClientSettings(settings);
        assertEquals("test", preferences.getClientSpace());

        ClientPolicyMetadata metadata = new ClientPolicyMetadata();
        // Policy JSON with empty sections and a Logs level of 40000; only that level is checked
        // when the policy is read back.
        String policy = "{\"System Manager\":{},\"Accounts\":{},\"Policy Manager\":{},\"Analytics\":{},"
                + "\"File\":{},\"Logs\":{\"level\":{\"value\":40000}}}";
        preferences.setClientPolicy(policy, metadata);
        assertEquals(40000, preferences.getClientPolicy(RuntimeEnvironment.getApplication()).getClientLogsPolicy().getLogLevel());
        // Storing the same policy with null metadata must still give the same log level, so null
        // metadata is accepted.
        preferences.setClientPolicy(policy, null);
        assertEquals(40000, preferences.getClientPolicy(RuntimeEnvironment.getApplication()).getClientLogsPolicy().getLogLevel());

        EnterprisePageFragment page = (EnterprisePageFragment) activity.getActiveFragment();
        // Page preferences are keyed by account and the active page fragment, with the same false
        // flag on both write and read.
        preferences.setAccountGlobalPreferences(account, page, "{\"theme\":\"dark\"}", false);
        assertEquals("dark", preferences.getAccountGlobalPreferences(account, page, false).get("theme").getAsString());

        CryptoEnterprisePreferenceService crypto = new CryptoEnterprisePreferenceService(RuntimeEnvironment.getApplication());
        // Any positive stored timestamp passes.
        crypto.setPinPolicyTimeStamp();
        assertTrue(crypto.getPinPolicyTimeStamp() > 0);
    }

    @Test
    public void locationUpdatesReachThePage() {
        // Location permission and an enabled GPS provider are both set up before tracking starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        LocationService.getInstance().startLocationTracking();
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(19.07);
        location.setLongitude(72.87);
        // The simulated fix is delivered through the main looper, so idle() runs the pending
        // callbacks before the page view is inspected.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The page must receive a call to __mowbly__._onLocationChange with a JSON payload holding
        // the latitude; the script itself is the failure message.
        String script = shadowOf(activity.getActiveFragment().getPageView()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("__mowbly__._onLocationChange(") && script.contains("\"latitude\":19.07"));
        // Tracking is stopped so that updates do not carry into later tests.
        LocationService.getInstance().stopLocationTracking();
    }
}
