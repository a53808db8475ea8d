/*
 * Checks what the app does when it goes to the background and comes back, using
 * AppRun.leaveAndReturn in an app that is started and signed in before each test. On return, the
 * app can upload the logs to the stub servers, empty the log file and delete cache files. It can
 * also refresh the client policy, show the PIN page for a locked account, or download a newer
 * system build that is installed at the next start. Tests that start servers keep them in servers,
 * which stop shuts down after each test.
 */
package com.quadaza.mowbly.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTasksTest {

    private PageActivity activity;
    /**
     * Stays null unless a test started the servers, which is why stop checks it first.
     */
    private StubServers servers;

    @Before
    public void start() throws Exception {
        activity = AppRun.start();
        AppRun.signIn("asha", "secret-1");
    }

    @After
    public void stop() {
        if (servers != null) {
            servers.stop();
        }
    }

    @Test
    public void comingBackRunsTheDueTasksAgainstTheServer() throws Exception {
        servers = AppRun.startServers();
        // Writes a log line so the log file has content that must be uploaded and then emptied.
        Logger.getLogger().info("Orders", "to be uploaded");
        final File logs = Mowbly.getFileService().getLogsFile();
        // An empty file in the cache directory; the test expects returning to the app to delete
        // it.
        final File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.tmp");
        cached.createNewFile();

        AppRun.leaveAndReturn();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until all three hold at once: the server has received a logs file named
                // after the device identifier, the local log file is empty, and the cache file is
                // gone.
                return !AppRun.received(servers, "logs-" + Mowbly.getAndroidUtils()
                        .getDeviceUniqueIdentifier(RuntimeEnvironment.getApplication()) + ".txt").isEmpty()
                        && logs.length() == 0 && !cached.exists();
            }
        });
        // The accounts policy fetched on return must carry a max_accounts constraint.
        assertNotNull(EnterpriseMowbly.getPolicyStore().getClientPolicy().getAccountsPolicy().getConstraint("max_accounts"));
        assertFalse(cached.exists());
    }

    @Test
    public void aLockedAccountGetsThePinPageWhenTheAppComesBack() throws Exception {
        // The test expects that after setStatus(true) on the active account, returning shows the
        // page named pin.
        EnterpriseMowbly.getUserAccountManager().getActiveAccount().setStatus(true);
        AppRun.leaveAndReturn();
        assertEquals("pin", activity.getActiveFragment().getPage().getName());
    }

    @Test
    public void aNewerSystemOnTheServerIsDownloadedOnReturnAndInstalledAtTheNextLaunch() throws Exception {
        servers = AppRun.startServers();
        // Fetches the client policy from the servers before the new system is published.
        EnterpriseMowbly.getPolicyStore().updateClientPolicy();
        final File system = new File(Mowbly.getFileService().getAppDir(), "system");
        // The zip holds every regular file under the installed system directory, named relative to
        // it, plus one new page, pages/newer.html, that the test looks for later.
        File data = AppRun.dataDir(servers);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "system.zip")));
                Stream<Path> walk = Files.walk(system.toPath())) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(system.toPath().relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
            zip.putNextEntry(new ZipEntry("pages/newer.html"));
            zip.write("<html></html>".getBytes());
        }
        // system.json declares build 2; the wait below ends once the system manager reports build
        // 2 as downloaded.
        Files.write(new File(data, "system.json").toPath(), "{\"version\":\"1.0\",\"build\":2,\"modifiedon\":\"5\"}".getBytes());

        AppRun.leaveAndReturn();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EnterpriseMowbly.getSystemManager().getSystem().getDownloadedBuild() == 2;
            }
        });
        // Starting the app again is what installs the downloaded build; only after that must the
        // new page exist and the build read 2.
        AppRun.start();
        assertTrue(new File(system, "pages/newer.html").isFile());
        assertEquals(2, EnterpriseMowbly.getSystemManager().getSystem().getBuild());
    }
}
