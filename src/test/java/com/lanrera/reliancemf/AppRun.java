package com.lanrera.reliancemf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quadaza.mowbly.android.ui.PageActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * Runs the app as Android would under Robolectric: the manifest's Application, the launcher
 * activity, and each activity it starts for a result (the splashes), whose result goes back.
 */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the app and runs its splashes; returns the page activity showing its first page. */
    public static PageActivity start() throws Exception {
        PageActivity activity = Robolectric.buildActivity(InvestorAppCustomEnterpriseActivity.class).setup().get();
        runStartedActivity(activity);
        runStartedActivity(activity);
        return activity;
    }

    /** Runs the activity that the page activity started for a result and hands the result back. */
    public static void runStartedActivity(PageActivity pageActivity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(pageActivity).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(type, started.intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(pageActivity).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.call());
    }
}
