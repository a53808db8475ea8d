/*
 * Tests of push handling run under Robolectric against stub servers: before each test the app is
 * started, the stub servers are started and asha is signed in, and after each test the servers are
 * stopped. The receive helper sends a GCM RECEIVE broadcast and idles the main looper. It then
 * builds the service from the intent that was started and calls onHandleIntent on the test thread,
 * so the service's work is done when the helper returns. The tests then check the inbox, the last
 * JavaScript evaluated in the active page, the posted notification and what the servers received.
 * AppRun.waitFor polls a Callable condition for work that finishes later.
 */
package com.quadaza.mowbly.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lanrera.reliancemf.AppRun;
import com.lanrera.reliancemf.InvestorAppCustomEnterpriseActivity;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    private Application app;
    /**
     * This is the activity returned by AppRun.start(). The page view of its active fragment is
     * where the tests read the evaluated JavaScript.
     */
    private PageActivity activity;
    private StubServers servers;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppRun.start();
        servers = AppRun.startServers();
        AppRun.signIn("asha", "secret-1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** GCM delivers a message: its receiver starts the service, which runs on its own thread. */
    private void receive(String action, String id) throws Exception {
        // Only a and id vary between tests. u matches the user that start() signs in.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("a", action).putExtra("u", "asha").putExtra("id", id).putExtra("s", "2").putExtra("p", "0")
                .putExtra("t", "Dividend").putExtra("m", "Credited").putExtra("d", "{}");
        // The ordered broadcast is delivered when the main looper is idled. The receiver's
        // startService call is then recorded by the shadow instead of being run, so the started
        // intent is read back from it.
        app.sendOrderedBroadcast(message, null);
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedService();
        // Building through Robolectric runs onCreate. onHandleIntent is then called directly, and
        // onDestroy closes the run.
        final GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
        service.onDestroy();
        // Idling again delivers whatever is queued on the main looper before the caller's
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification waitForNotification() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after receive returns, so this polls until the shadow
        // manager holds at least one notification and then returns the first. Any later ones are
        // ignored.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() > 0;
            }
        });
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /**
     * This builds a waitFor condition that becomes true once the page's last evaluated script
     * contains text. String.valueOf turns a null script into "null", so the check does not throw
     * before any script has run.
     */
    private Callable<Boolean> lastScriptContains(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(activity.getActiveFragment().getPageView()).getLastEvaluatedJavascript()).contains(text);
            }
        };
    }

    @Test
    public void registersWithGcmAndSendsTheIdToTheServer() throws Exception {
        // A package record for com.google.android.gms is installed in the shadow package manager,
        // so that package appears installed when setup() runs.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        GcmManager.get(activity).setup();
        // Registration reaches the server later, so the test waits until devices.jsonl holds an
        // entry. It then checks that the first entry has a registrationid key.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !AppRun.received(servers, "devices.jsonl").isEmpty();
            }
        });
        assertTrue(AppRun.received(servers, "devices.jsonl").get(0).contains("\"registrationid\""));
    }

    @Test
    public void aMessageReachesTheInboxThePageAndANotificationOnce() throws Exception {
        // Message 77 is expected once in asha's inbox, in a broadcast within the app's package, in
        // an onNotificationReceived call to the page, and in a notification whose tap opens
        // InvestorAppCustomEnterpriseActivity with the fromNotification flag.
        receive("0", "77");
        assertEquals(1, EnterpriseMowbly.getPushNotificationManager().getInboxMessages("asha").size());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so broadcasts sent earlier during start-up do not
        // matter.
        assertEquals(app.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
        assertTrue(shadowOf(activity.getActiveFragment().getPageView()).getLastEvaluatedJavascript()
                .startsWith("__mowbly__.Shell.PushNotificationManager.onNotificationReceived("));
        Notification notification = waitForNotification();
        // The PendingIntent's shadow exposes the intent it wraps, which is what a tap would
        // launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InvestorAppCustomEnterpriseActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(EnterpriseMowbly.fromNotification, false));
    }

    private void closePageActivityReceiver() {
        // This unregisters each receiver whose filter has the push-notification action, so the
        // tests that call it run with no page receiver listening.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(app.getString(com.quadaza.mowbly.enterprise.R.string.intent_PUSH_NOTIFICATION))) {
                app.unregisterReceiver(receiver.getBroadcastReceiver());
            }
        }
    }

    @Test
    public void withNoPageOpenTheMessageStillReachesTheInbox() throws Exception {
        closePageActivityReceiver();
        receive("0", "78");
        assertEquals(1, EnterpriseMowbly.getPushNotificationManager().getInboxMessages("asha").size());
    }

    @Test
    public void aWipeMessageRemovesTheAccountsAndTheData() throws Exception {
        closePageActivityReceiver();
        // The path is taken before the message arrives so that its removal can be polled
        // afterwards.
        final File system = new File(Mowbly.getFileService().getAppDir(), "system");
        // With action 1 the deletion finishes later, so the test waits for the system folder to
        // disappear and then expects no native accounts.
        receive("1", "80");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !system.exists();
            }
        });
        assertEquals(0, EnterpriseMowbly.getUserAccountManager().getNativeAccounts().length);
    }

    @Test
    public void theInboxIsListedAndAcknowledgedFromThePage() throws Exception {
        receive("0", "79");
        String page = activity.getActiveFragment().getPage().getName();
        // This calls the pushnotification feature as a page would, passing the method name, a JSON
        // array of arguments and a callback id. The callback id comes back quoted in the evaluated
        // script.
        Mowbly.getFeatureBinder().invoke("pushnotification", page, "getInboxMessages", "[\"asha\"]", "cb1");
        AppRun.waitFor(lastScriptContains("'cb1'"));
        assertTrue(shadowOf(activity.getActiveFragment().getPageView()).getLastEvaluatedJavascript().contains("\"id\":79"));

        // An empty id list and the list [79] both answer with code 1. The inbox is checked for
        // emptiness only after [79].
        Mowbly.getFeatureBinder().invoke("pushnotification", page, "acknowledgeInboxMessages", "[[]]", "cb2");
        AppRun.waitFor(lastScriptContains("'cb2', {\"code\":1"));
        Mowbly.getFeatureBinder().invoke("pushnotification", page, "acknowledgeInboxMessages", "[[79]]", "cb3");
        AppRun.waitFor(lastScriptContains("'cb3', {\"code\":1"));
        assertEquals(0, EnterpriseMowbly.getPushNotificationManager().getInboxMessages("asha").size());
    }
}
