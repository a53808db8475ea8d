package com.lanrera.reliancemf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Runs the activity that the page activity started and hands its result back. */
    static void runStartedActivity(PageActivity pageActivity) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(pageActivity).getNextStartedActivityForResult();
        Activity activity = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the started activity finishes", activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(pageActivity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstStartInstallsTheSystemAndShowsTheAddAccountPage() throws Exception {
        PageActivity activity = Robolectric.buildActivity(InvestorAppCustomEnterpriseActivity.class).setup().get();
        runStartedActivity(activity); // the installation splash
        runStartedActivity(activity); // the logo splash
        shadowOf(Looper.getMainLooper()).idle();

        File installed = new File(Mowbly.getFileService().getAppDir(), "system/pages/addaccount.html");
        assertTrue(installed.isFile());
        assertEquals("addaccount", activity.getActiveFragment().getPage().getName());
        PageView pageView = activity.getActiveFragment().getPageView();
        assertEquals("file://" + installed.getAbsolutePath(), shadowOf(pageView).getLastLoadedUrl());
    }
}
