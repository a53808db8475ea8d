package com.lanrera.reliancemf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAndOpensTheSplash() {
        ActivityController<InvestorAppCustomEnterpriseActivity> controller =
                Robolectric.buildActivity(InvestorAppCustomEnterpriseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(splash);
        System.out.println("SPLASH " + splash.getComponent());
    }
}
