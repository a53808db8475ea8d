/*
 * Starts the app through AppRun under Robolectric and checks which page the page activity shows:
 * the add-account page on a first start, and the home page once an account is active.
 */
package com.lanrera.reliancemf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartInstallsTheSystemAndShowsTheAddAccountPage() throws Exception {
        PageActivity activity = AppRun.start();

        // The first start is expected to install the system pages under the app directory, and the
        // page view must have loaded that file by its file URL.
        File installed = new File(Mowbly.getFileService().getAppDir(), "system/pages/addaccount.html");
        assertTrue(installed.isFile());
        assertEquals("addaccount", activity.getActiveFragment().getPage().getName());
        assertEquals("file://" + installed.getAbsolutePath(),
                shadowOf(activity.getActiveFragment().getPageView()).getLastLoadedUrl());
    }

    @Test
    public void aStartWithAnActiveAccountShowsTheHomePage() throws Exception {
        AppRun.start();
        // The account signed in here is still active at the second start in the same test, so that
        // start goes straight to home.
        AppRun.signIn("asha", "secret-1");
        PageActivity again = AppRun.start();
        assertEquals("home", again.getActiveFragment().getPage().getName());
        assertTrue(shadowOf(again.getActiveFragment().getPageView()).getLastLoadedUrl().endsWith("/system/pages/home.html"));
    }
}
