package com.quadaza.mowbly.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
import java.util.concurrent.Callable;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTasksTest {

    private PageActivity activity;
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
        Logger.getLogger().info("Orders", "to be uploaded");
        final File logs = Mowbly.getFileService().getLogsFile();
        final File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.tmp");
        cached.createNewFile();

        AppRun.leaveAndReturn();
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !AppRun.received(servers, "logs-" + Mowbly.getAndroidUtils()
                        .getDeviceUniqueIdentifier(RuntimeEnvironment.getApplication()) + ".txt").isEmpty()
                        && logs.length() == 0 && !cached.exists();
            }
        });
        assertNotNull(EnterpriseMowbly.getPolicyStore().getClientPolicy().getAccountsPolicy().getConstraint("max_accounts"));
        assertFalse(cached.exists());
    }

    @Test
    public void aLockedAccountGetsThePinPageWhenTheAppComesBack() throws Exception {
        EnterpriseMowbly.getUserAccountManager().getActiveAccount().setStatus(true);
        AppRun.leaveAndReturn();
        assertEquals("pin", activity.getActiveFragment().getPage().getName());
    }
}
