/*
 * Runs the whole life of one pack, id 42 in space prod, against the stub servers: listing,
 * download, install, update and revoke, an update check on account switch, and the pack's
 * resources and policies at run time. Before each test the app starts, the servers start, version
 * 1 of the pack is published and the account signs in; the servers stop after each test. publish
 * writes the pack list and the zipped pack into the server data directory, so republishing with a
 * higher modified time makes the server offer an update. Feature calls go through AppRun.call or
 * the feature binder.
 */
package com.quadaza.mowbly.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PacksTest {

    /**
     * Pack policy sent with the pack list: database access must equal false and at most one SMS
     * may be sent, each carrying obligation codes.
     */
    private static final String POLICY = "{\"_modifiedon\":1,\"features\":{\"Database\":{\"database_access\":"
            + "{\"operator\":\"equal\",\"value\":false,\"obligations\":[2,0]}},"
            + "\"Message\":{\"max_sms\":{\"operator\":\"max\",\"value\":1,\"obligations\":[0]}}}}";

    private PageActivity activity;
    private StubServers servers;

    @Before
    public void start() throws Exception {
        activity = AppRun.start();
        servers = AppRun.startServers();
        // Version 1 is on the server before the account signs in.
        publish(1, "<h1>Funds 1</h1>");
        AppRun.signIn("asha", "secret-1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** The server gets version modifiedOn of the "funds" pack (id 42) for asha. */
    private void publish(long modifiedOn, String page) throws Exception {
        File data = AppRun.dataDir(servers);
        // The pack list entry gives the pack id 42 through _eid, plus its space, home page,
        // modified time and policy, and grants the pack to one user.
        Files.write(new File(data, "packs.json").toPath(), ("[{\"appid\":1,\"_eid\":42,\"name\":\"funds.pack\",\"space\":\"prod\","
                + "\"icon\":\"\",\"homeUrl\":\"index.html\",\"_createdon\":1,\"_modifiedon\":" + modifiedOn + ",\"policy\":" + POLICY
                + ",\"users\":[\"asha\"]}]").getBytes());
        new File(data, "packs").mkdirs();
        // The archive holds a config listing index.html, the page itself, and a resource file that
        // loadResource reads later.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "packs/42.pack")));
        zip.putNextEntry(new ZipEntry("mowbly.cfg"));
        zip.write("{\"pages\":[\"index.html\"]}".getBytes());
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(page.getBytes());
        zip.putNextEntry(new ZipEntry("resources/rates.json"));
        zip.write("{\"nav\":12.5}".getBytes());
        zip.close();
    }

    private String call(String feature, String method, String params) throws Exception {
        return AppRun.call(activity, feature, method, params);
    }

    /**
     * Looks up the pack by id and space; returns null once the pack is revoked.
     */
    private Pack funds() {
        return EnterpriseMowbly.getPackManager().getPacks().get(42, "prod");
    }

    /**
     * Installed pack pages sit under account/space/pack name in the app directory.
     */
    private File installedPage() {
        return new File(Mowbly.getFileService().getAppDir(), "asha/prod/funds/index.html");
    }

    @Test
    public void aPackIsListedDownloadedInstalledUpdatedAndRevoked() throws Exception {
        // getUpdates leaves the listed pack downloaded; it is not installed until installPack
        // runs.
        call("packmanager", "getUpdates", "[]");
        assertEquals(Pack.STATUS_DOWNLOADED, funds().getStatus());
        call("packmanager", "installPack", "[42, \"prod\"]");
        assertEquals(Pack.STATUS_INSTALLED, funds().getStatus());
        assertEquals("<h1>Funds 1</h1>", new String(Files.readAllBytes(installedPage().toPath())));

        // Modified time 2 with new content; updatePack after getUpdates must replace the installed
        // page.
        publish(2, "<h1>Funds 2</h1>");
        call("packmanager", "getUpdates", "[]");
        call("packmanager", "updatePack", "[42, \"prod\"]");
        assertEquals("<h1>Funds 2</h1>", new String(Files.readAllBytes(installedPage().toPath())));

        // Revoking must delete the installed page and remove the pack from the manager.
        Mowbly.getFeatureBinder().invoke("packmanager", "home", "revokePack", "[42, \"prod\"]", null);
        assertFalse(installedPage().exists());
        assertNull(funds());
    }

    @Test
    public void switchingAccountChecksForPackUpdates() throws Exception {
        call("packmanager", "getUpdates", "[]");
        call("packmanager", "installPack", "[42, \"prod\"]");
        publish(2, "<h1>Funds 2</h1>");
        // Switching to the same account with callback s is expected to trigger an update check, so
        // the pack reaches STATUS_UPDATE_DOWNLOADED without a getUpdates call.
        Mowbly.getFeatureBinder().invoke("accountmanager", "home", "switchAccount", "[\"asha\"]", "s");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return funds().getStatus() == Pack.STATUS_UPDATE_DOWNLOADED;
            }
        });
    }

    @Test
    public void aPackPageLoadsItsResourcesAndIsHeldToThePackPolicies() throws Exception {
        call("packmanager", "getUpdates", "[]");
        call("packmanager", "installPack", "[42, \"prod\"]");
        // Opens the pack's home page from the home page and waits until it is active, because
        // later calls act as that page.
        Mowbly.getFeatureBinder().invoke("page", "home", "open", "[\"funds\", \"/funds/index.html\", null, null]", null);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "funds".equals(activity.getActiveFragment().getPage().getName());
            }
        });
        // Resources resolve inside the pack's resources folder; a path that climbs out to the pack
        // config is refused as not found.
        assertTrue(call("framework", "loadResource", "[\"rates.json\"]").contains("\"result\":\"{\\\"nav\\\":12.5}\""));
        assertTrue(call("framework", "loadResource", "[\"../mowbly.cfg\"]").contains("Resource not found"));
        // The pack's camera policy takes a file path without a storage type; the camera opens.
        Mowbly.getFeatureBinder().invoke("camera", "funds", "getPicture", "[1, {\"filePath\":{\"path\":\"shot.jpg\"}}]", "picture");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        // Opening a database breaks the database_access policy; the wait ends when the server's
        // obligation log mentions Enforcing.
        Mowbly.getFeatureBinder().invoke("database", "funds", "openDatabase", "[\"ledger\", 0, 1, \"\"]", "db");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppRun.received(servers, "obligations.jsonl").toString().contains("Enforcing");
            }
        });
        // The first obligation record names the account and the pack, the local logs hold a
        // PolicyManager entry, and the last script must not contain the db callback, so the call
        // is not answered.
        String obligation = AppRun.received(servers, "obligations.jsonl").get(0);
        assertTrue(obligation, obligation.contains("\"account\":\"asha\"") && obligation.contains("\"packId\":42"));
        assertTrue(new String(Files.readAllBytes(Mowbly.getFileService().getLogsFile().toPath())).contains("\"tag\":\"PolicyManager\""));
        assertFalse(String.valueOf(AppRun.lastScript(activity)).contains("'db'"));

        // One text may be sent; the count kept for the pack refuses the next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS);
        // The first text succeeds with code 1. The second exceeds the max_sms value of 1 and is
        // reported to the obligations log, so the last sent message is still the first one.
        assertTrue(call("message", "sendText", "[[\"+919820000001\"], \"one\", true]").contains("{\"code\":1"));
        Mowbly.getFeatureBinder().invoke("message", "funds", "sendText", "[[\"+919820000001\"], \"two\", true]", "sms");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppRun.received(servers, "obligations.jsonl").toString().contains("max_sms");
            }
        });
        assertEquals("one", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
