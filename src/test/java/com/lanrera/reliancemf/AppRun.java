package com.lanrera.reliancemf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.lanrera.reliancemf.services.NetworkClient;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.torvaria.android.v1.Torvaria;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would under Robolectric: the manifest's Application, the launcher
 * activity, and each activity it starts for a result (the splashes), whose result goes back.
 */
public final class AppRun {

    private AppRun() {
    }

    private static ActivityController<InvestorAppCustomEnterpriseActivity> controller;

    /** The user leaves the app and comes back to it. */
    public static void leaveAndReturn() {
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android hands the running page activity a new intent, as a notification tap does. */
    public static void deliver(Intent intent) {
        controller.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and runs its splashes; returns the page activity showing its first page. */
    public static PageActivity start() throws Exception {
        // A new process: the flag an earlier run's internal activity left is not carried over.
        PageActivity.IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = false;
        // The device's part: its sticky battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        controller = Robolectric.buildActivity(InvestorAppCustomEnterpriseActivity.class).setup();
        PageActivity activity = controller.get();
        while (runStartedActivity(activity)) {
            // each splash in turn
        }
        return activity;
    }

    /**
     * Starts the server stand-ins on a copy of stubs/data and points the app at them through its
     * settings: the client settings' service_url, Torvaria's hosts and the log client's base url.
     */
    public static StubServers startServers() throws Exception {
        File dir = Files.createTempDirectory("stub-data").toFile();
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        StubServers servers = StubServers.start(dir, 0);
        EnterprisePreferenceService preferences = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        JsonObject settings = preferences.getClientSettings();
        settings.addProperty("service_url", servers.getUrl());
        preferences.setClientSettings(settings);
        Torvaria.getInstance().setMarketingHost(servers.getUrl());
        Torvaria.getInstance().setTrackingHost(servers.getUrl());
        NetworkClient.setBaseUrl(servers.getUrl() + "/");
        dataDirs.put(servers, dir);
        return servers;
    }

    private static final Map<StubServers, File> dataDirs = new HashMap<StubServers, File>();

    /** The lines the stand-ins stored in received/name. */
    public static List<String> received(StubServers servers, String name) throws Exception {
        File file = new File(dataDirs.get(servers), "received/" + name);
        return file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }

    private static int callCount = 0;

    /**
     * Calls a feature as the active page does, with a callback, and returns the script that
     * carried the reply to the page.
     */
    public static String call(final PageActivity activity, String feature, String method, String params) throws Exception {
        final String id = feature + "." + method + "." + (++callCount);
        EnterpriseMowbly.getFeatureBinder().invoke(feature, activity.getActiveFragment().getPage().getName(), method, params, id);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(lastScript(activity)).contains("'" + id + "'");
            }
        });
        return lastScript(activity);
    }

    /** The last script the active page ran. */
    public static String lastScript(PageActivity activity) {
        return shadowOf(activity.getActiveFragment().getPageView()).getLastEvaluatedJavascript();
    }

    /** The data folder of the running stand-ins. */
    public static File dataDir(StubServers servers) {
        return dataDirs.get(servers);
    }

    /** The details the server gives for a user at sign-in. */
    public static JsonObject userDetails(String firstName) {
        return JsonParser.parseString("{\"users\":{\"fname\":\"" + firstName + "\",\"lname\":\"K\",\"customproperties\":{},"
                + "\"roles\":[\"investor\"]},\"usersmeta\":{\"custommeta\":null,\"email\":\"" + firstName + "@example.com\","
                + "\"systemrole\":1,\"status\":1},\"userprofiles\":{\"aboutme\":null,\"occupation\":null,"
                + "\"country\":null,\"city\":null},\"pin\":{\"pin\":\"2468\",\"attempts\":0,\"status\":1}}").getAsJsonObject();
    }

    /** Adds the user's account as sign-in does, makes it the active one and runs the app's reaction. */
    public static UserAccount signIn(String username, String password) throws Exception {
        UserAccountManager accounts = EnterpriseMowbly.getUserAccountManager();
        accounts.addIfNeededAccount(username, password, userDetails(username));
        UserAccount account = accounts.getAccountByName(username);
        accounts.setActiveAccount(account);
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    /**
     * Runs the activity that the page activity started for a result and hands the result back;
     * false when it started none.
     */
    public static boolean runStartedActivity(PageActivity pageActivity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(pageActivity).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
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
        return true;
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds (ten seconds at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("condition not met in time", condition.call());
    }
}
