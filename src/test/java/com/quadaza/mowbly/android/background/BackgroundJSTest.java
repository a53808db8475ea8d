/*
 * Tests the backgroundjs feature: scheduling a task sets a repeating alarm, firing the alarm
 * starts a service that runs the task's script, and status and progress are reported to a
 * subscribed page, followed by stopping, rescheduling after a reboot and cancelling. start writes
 * a script that commits lastSync as done into the preferences, so reading that preference proves
 * the script ran. call waits for the reply on the calling page and then drains the main looper so
 * that posted work finishes. fireAlarm replays the scheduled alarm by hand and returns the started
 * service.
 */
package com.quadaza.mowbly.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJSTest {

    /**
     * 900000 ms is 15 minutes; fireAlarm asserts this interval on the scheduled alarm.
     */
    private static final String TASK = "{\"name\":\"sync\",\"interval\":900000,\"packscripts\":[\"sync.js\"],\"runinbackground\":false}";

    private Application app;
    private PageActivity activity;
    private FeatureBinder binder;
    /**
     * Shadow of the page active at start; later scripts are read from it even after another page
     * has opened.
     */
    private ShadowWebView page;

    @Before
    public void start() throws Exception {
        activity = AppRun.start();
        app = RuntimeEnvironment.getApplication();
        binder = Mowbly.getFeatureBinder();
        page = shadowOf(activity.getActiveFragment().getPageView());
        // The directory name is used exactly as written here; the script goes under the app
        // directory taken from the file service.
        File script = new File(Mowbly.getFileService().getAppDir(), "backgroudjs/sync.js");
        script.getParentFile().mkdirs();
        // The script posts a preferences commit through the bridge, so a run leaves lastSync set
        // to done.
        Files.write(script.toPath(), "__mowbly__.invoke('preferences', 'commit', [JSON.stringify({lastSync: 'done'})]);".getBytes());
    }

    /** Calls the feature from the active page and waits for its reply there. */
    private void call(final String method, String params) throws Exception {
        // Captured before invoking because the reply is evaluated on the page that made the call.
        final ShadowWebView caller = shadowOf(activity.getActiveFragment().getPageView());
        binder.invoke("backgroundjs", activity.getActiveFragment().getPage().getName(), method, params, method);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(caller.getLastEvaluatedJavascript()).contains("onreceive('" + method + "'");
            }
        });
        // Runs whatever the reply posted to the main thread before the next step starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the task's alarm and runs the service it starts; returns the service. */
    private BackgroundJSService fireAlarm() {
        // Takes the alarm left by schedule, sends its saved intent through the receiver, then
        // builds the service from the intent the receiver started and runs startCommand as the
        // system would.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(900000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new BackgroundTaskAlarmReceiver().onReceive(app, fired);
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1.
        return Robolectric.buildService(BackgroundJSService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void aScheduledTaskRunsItsScriptsInRhinoAndReportsToItsPage() throws Exception {
        call("schedule", "[" + TASK + "]");
        call("subscribe", "[\"sync\", \"addaccount\"]");
        // The calls now come from another page, so what reaches the subscribed one is the task's.
        binder.invoke("page", "addaccount", "open", "[\"accounts\", \"/system/pages/accounts.html\", null, null]", null);
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundJSService service = fireAlarm();
        // Once the alarm fires, the last script on the subscribed page is the RUNNING status
        // change for sync.
        assertEquals("__mowbly__._onBackgroundJSTaskStatusChange('sync'," + BackgroundJSTask.Status.RUNNING.getValue() + ");",
                page.getLastEvaluatedJavascript());
        assertEquals("done", Mowbly.getPreferenceService().getMowblyPreferences().get("lastSync").getAsString());

        // Progress published through the feature is forwarded to the subscribed page as a
        // progress-change script.
        call("publishProgress", "[\"sync\", {\"done\":50}]");
        assertEquals("__mowbly__._onBackgroundJSTaskProgressChange('sync',{\"done\":50});", page.getLastEvaluatedJavascript());

        // Registers the service's binder so that stop can bind to it; afterwards no bound
        // connection may remain.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundJSService.class), service.onBind(null));
        call("stop", "[\"sync\"]");
        assertNull(BackgroundJSTask.getTask("sync"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // A late result binds a service made for it alone, with no task: it is dropped.
        BackgroundJSService bound = Robolectric.buildService(BackgroundJSService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundJSService.class), bound.onBind(null));
        // Delivers a result under a callback id formed from the task name after the task is gone;
        // the connection made for it must be released.
        new BackgroundJSFeatureBinder(app).onAsyncMethodResult("late", new Response(), "sync-background");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aStoppedTaskIsRescheduledAfterARebootAndCancelledByName() throws Exception {
        call("schedule", "[" + TASK + "]");
        fireAlarm();
        // The task is stopped after a run, so the boot receiver has to set it up again.
        BackgroundJSTask.getTask("sync").stop(true);

        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After the boot broadcast the stored task is back in SCHEDULED status.
        assertEquals(BackgroundJSTask.Status.SCHEDULED, BackgroundJSTask.getTask("sync").getStatus());

        call("cancel", "[\"sync\"]");
        assertNull(BackgroundJSTask.getTask("sync"));
        // Cancelling removes the task and also its alarm.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aCancelledLongRunningTaskStaysCancelled() throws Exception {
        // TASK contains exactly one closing brace, so the replace adds islongrunning inside the
        // same object.
        call("schedule", "[" + TASK.replace("}", ",\"islongrunning\":true}") + "]");
        call("cancel", "[\"sync\"]");
        // getStatus by name still answers CANCELLED here, whereas in the test above cancel leaves
        // no task to fetch.
        assertEquals(BackgroundJSTask.Status.CANCELLED, BackgroundJSTask.getStatus("sync"));
    }
}
