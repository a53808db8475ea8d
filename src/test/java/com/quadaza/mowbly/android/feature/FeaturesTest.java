/*
 * Tests the device features that pages reach through the feature binder: camera, contacts, Adobe
 * tracking, databases and files, client settings with app restarts, the PIN page, location, page
 * logs, HTTP placeholders, texts and mail, the in-app browser, downloads, barcode and permissions,
 * and the calendar. call goes through AppRun.call, sync invokes with no callback and returns the
 * JSON directly, and callAndAnswer waits for the activity a feature starts, feeds back a result,
 * and returns the script that carries the reply. The contacts and calendar tests register stub
 * content providers inside the test.
 */
package com.quadaza.mowbly.android.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.android.ui.InAppBrowserFragment;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.util.DownloadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubprovider.CalendarStubProvider;
import stubprovider.ContactsStubProvider;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    private Application app;
    private PageActivity activity;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppRun.start();
    }

    private String call(String feature, String method, String params) throws Exception {
        return AppRun.call(activity, feature, method, params);
    }

    private String sync(String feature, String method, String params) {
        // A null callback id makes invoke answer synchronously; the caller is the page active now.
        return EnterpriseMowbly.getFeatureBinder().invoke(feature, activity.getActiveFragment().getPage().getName(), method, params, null);
    }

    /** Calls with a callback, answers the activity it starts and returns the reply. */
    private String callAndAnswer(String feature, String method, String params, int resultCode, Intent data) throws Exception {
        final String page = activity.getActiveFragment().getPage().getName();
        // The id includes the method and the result code, so two calls in one test never match
        // each other's replies.
        final String id = "answered-" + method + "-" + resultCode;
        EnterpriseMowbly.getFeatureBinder().invoke(feature, page, method, params, id);
        final ShadowActivity shadow = shadowOf(activity);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the request queued; getNext on the following line consumes it, so
                // the next callAndAnswer sees only its own.
                return shadow.peekNextStartedActivityForResult() != null;
            }
        });
        // receiveResult hands back the original intent so that the result reaches onActivityResult
        // with the matching request code.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(AppRun.lastScript(activity)).contains("'" + id + "'");
            }
        });
        return AppRun.lastScript(activity);
    }

    @Test
    public void aPictureIsTakenOrChosenAndSaved() throws Exception {
        // A 4x4 bitmap returned as the data extra, like a thumbnail result from the camera.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String taken = callAndAnswer("camera", "getPicture", "[1, {\"filePath\":{\"path\":\"shot.jpg\",\"level\":1}}]",
                Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The reply's result is a path ending in the requested shot.jpg.
        assertTrue(taken, taken.contains("{\"code\":1,\"result\":\"") && taken.contains("/shot.jpg\""));
        // A cancelled result answers code -1.
        String cancelled = callAndAnswer("camera", "getPicture", "[0, {}]", Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.contains("{\"code\":-1,"));
    }

    @Test
    public void contactsAreSavedFoundPickedViewedAndDeleted() throws Exception {
        // The stub provider is registered under the contacts authority before any contact call.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        String saved = call("contacts", "saveContact", "[{\"name\":\"Meera Iyer\",\"phones\":[\"+91 98200 00001\"],\"emails\":[\"meera@example.com\"]}]");
        // The reply wraps its JSON in script text, so the object is cut out between the first and
        // the last brace before parsing.
        String id = JsonParser.parseString(saved.substring(saved.indexOf('{'), saved.lastIndexOf('}') + 1))
                .getAsJsonObject().get("result").getAsString();
        String found = call("contacts", "findContact", "[\"Meera\", {}]");
        assertTrue(found, found.contains("{\"id\":\"" + id + "\",\"name\":\"Meera Iyer\"") && found.contains("+91 98200 00001") && found.contains("meera@example.com"));

        // The pick result carries the contact URI built from the saved id.
        String picked = callAndAnswer("contacts", "pickContact", "[[], false, false, false]", Activity.RESULT_OK,
                new Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(id).build()));
        assertTrue(picked.contains("\"name\":\"Meera Iyer\""));
        assertTrue(call("contacts", "viewContact", "[\"" + id + "\"]").contains("{\"code\":1"));
        // viewContact starts a VIEW activity whose data ends with the contact id.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(id, view.getData().getLastPathSegment());

        assertTrue(call("contacts", "deleteContact", "[\"" + id + "\"]").contains("{\"code\":1"));
        // After deletion, a search by name no longer finds the contact.
        assertFalse(call("contacts", "findContact", "[\"Meera\", {}]").contains("Meera Iyer"));
    }

    @Test
    public void trackingCallsHandTheirDataToTheAdobeLibrary() throws Exception {
        String data = "{\"fund\":\"Bluechip\",\"sip\":5000}";
        // Each tracking call, with data or with null data, must answer code 1.
        assertTrue(call("adobemobiletrack", "trackState", "[\"dashboard\", " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackAction", "[\"invest\", " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackLocation", "[\"19.07\", \"72.87\", " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackState", "[\"dashboard\", null]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackAction", "[\"invest\", null]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackBeacon", "[\"b-1\", \"1\", \"2\", 1, " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackLifetimeValueIncrease", "[25, " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackTimedActionStart", "[\"checkout\", " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "trackTimedActionUpdate", "[\"checkout\", " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "acquisitionCampaignStartForApp", "[\"app-1\", " + data + "]").contains("{\"code\":1"));
        assertTrue(call("adobemobiletrack", "visitorSyncIdentifiers", "[{\"crm\":\"c-9\"}]").contains("{\"code\":1"));
        call("adobemobiletrack", "setUserIdentifier", "[\"u-7\"]");
        assertTrue(call("adobemobiletrack", "getUserIdentifier", "[]").contains("\"result\":\"u-7\""));
        // The second argument is returned as the content, because no offer is loaded.
        String content = call("adobemobiletrack", "targetLoadRequestWithName", "[\"offer\", \"no offer\", null, null, null]");
        assertTrue(content, content.contains("{\"code\":1,\"result\":\"no offer\""));
        String profile = call("adobemobiletrack", "audienceSetDpidAndDpuuid", "[{\"fund\":\"Bluechip\"}]");
        assertTrue(profile, profile.contains("{\"code\":1"));
    }

    @Test
    public void databasesAndFilesAreKeptByStorageLevel() throws Exception {
        String db = call("database", "openDatabase", "[\"ledger\", 1, 1, \"\"]");
        // The result is the file path of the opened database, which must exist on disk.
        String path = JsonParser.parseString(db.substring(db.indexOf('{'), db.lastIndexOf('}') + 1)).getAsJsonObject().get("result").getAsString();
        assertTrue(new File(path).isFile());

        assertTrue(call("file", "write", "[\"notes/a.txt\", \"first\", false, {\"level\":1}]").contains("{\"code\":1"));
        // The first write replaces the content and this one appends, so reading gives both parts
        // joined.
        call("file", "write", "[\"notes/a.txt\", \" second\", true, {\"level\":1}]");
        assertTrue(call("file", "read", "[\"notes/a.txt\", {\"level\":1}]").contains("\"result\":\"first second\""));
        assertTrue(call("file", "getFilesJSONString", "[\"notes\", {\"level\":1}]").contains("a.txt"));
        // Level 0 is a different storage area, so the file written at level 1 is not found there.
        assertTrue(call("file", "testFileExists", "[\"notes/a.txt\", {\"level\":0}]").contains("\"result\":false"));
        assertTrue(call("file", "deleteFile", "[\"notes/a.txt\", {\"level\":1}]").contains("\"result\":true"));
        // The directory is deleted only after its file is gone, then shown to be missing.
        assertTrue(call("file", "deleteDirectory", "[\"notes\", {\"level\":1}]").contains("\"result\":true"));
        assertTrue(call("file", "testDirExists", "[\"notes\", {\"level\":1}]").contains("\"result\":false"));
    }

    @Test
    public void clientSettingsArePutAndResetWithARestartAndThePinPageOpensAndCloses() throws Exception {
        AppRun.signIn("asha", "secret-1");
        // openPinPage and closePinPage each change the active page asynchronously, so each change
        // is awaited.
        EnterpriseMowbly.getFeatureBinder().invoke("framework", "home", "openPinPage", "[{}]", "open");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "pin".equals(activity.getActiveFragment().getPage().getName());
            }
        });
        EnterpriseMowbly.getFeatureBinder().invoke("framework", "pin", "closePinPage", "[]", "close");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "home".equals(activity.getActiveFragment().getPage().getName());
            }
        });

        assertTrue(call("framework", "getClientSettings", "[]").contains("\"space\":\"prod\""));
        // Setting client settings restarts the app; the accounts are cleared and the space becomes
        // test.
        restartWith("setClientSettings", "[{\"service_url\":\"http://127.0.0.1:1\",\"company_identifier\":\"lanrera\",\"space\":\"test\"}]");
        assertTrue(EnterpriseMowbly.getUserAccountManager().getAccounts().isEmpty());
        assertEquals("test", EnterpriseMowbly.getClientSpace());
        signInOpensHome();
        // Resetting restarts again and brings back the prod space.
        restartWith("resetClientSettings", "[]");
        assertEquals("prod", EnterpriseMowbly.getClientSpace());
        signInOpensHome();
    }

    /** After a restart the page activity hears the new account manager: a sign-in opens home. */
    private void signInOpensHome() throws Exception {
        // After a restart with no account the app rests on addaccount.
        assertEquals("addaccount", activity.getActiveFragment().getPage().getName());
        AppRun.signIn("asha", "secret-1");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "home".equals(activity.getActiveFragment().getPage().getName());
            }
        });
    }

    /** Calls the framework method, which restarts the app, and waits until the restart is done. */
    private void restartWith(String method, String params) throws Exception {
        // The policy store is replaced when the injector is rebuilt, so a new store instance
        // signals that the restart has taken place.
        final Object before = EnterpriseMowbly.getPolicyStore();
        EnterpriseMowbly.getFeatureBinder().invoke("framework", "home", method, params, method);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return EnterpriseMowbly.getPolicyStore() != before;
                } catch (NullPointerException e) {
                    return false; // the injector is being built again
                }
            }
        });
        // Allows the restart's remaining work time to post its tasks before the main looper is
        // drained.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Runs each activity the restart started, in turn, until none is left.
        while (AppRun.runStartedActivity(activity)) {
            // the splash installs the system again
        }
    }

    @Test
    public void thePositionIsGivenOnceAndTrackedToThePage() throws Exception {
        // The permission is granted and GPS enabled so that getCurrentPosition can answer from the
        // last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        EnterpriseMowbly.getFeatureBinder().invoke("geolocation", "addaccount", "getCurrentPosition", "[{\"timeout\":1000}]", "position");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the position reply carrying latitude 18.52.
                return String.valueOf(AppRun.lastScript(activity)).contains("'position', {\"code\":1,\"result\":{\"latitude\":18.52");
            }
        });

        // startLocationTracking answers at once; updates then reach the page as location-change
        // scripts.
        assertTrue(call("geolocation", "startLocationTracking", "[]").contains("{\"code\":1"));
        here.setLatitude(18.53);
        // The simulated fix goes to registered listeners, and idling delivers it to the page as
        // 18.53.
        shadowOf(manager).simulateLocation(here);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppRun.lastScript(activity).startsWith("__mowbly__._onLocationChange({\"latitude\":18.53"));
        // Tracking is stopped at the end so that no listener outlives the test.
        call("geolocation", "stopLocationTracking", "[]");
    }

    @Test
    public void pageLogsAreWrittenAsUserLogsAndSynced() throws Exception {
        StubServers servers = AppRun.startServers();
        try {
            // The entry is written synchronously to the logs file, with type user, level WARN and
            // the given tag and message.
            sync("log", "log", "[\"Checkout\", \"paid\", 30000]");
            String logs = new String(Files.readAllBytes(Mowbly.getFileService().getLogsFile().toPath()));
            assertTrue(logs.contains("\"type\":\"user\",\"level\":\"WARN\",\"tag\":\"Checkout\",\"message\":\"paid\""));
            // Syncing uploads the logs and empties the file; its length reaching 0 is the signal
            // that the sync is done.
            EnterpriseMowbly.getFeatureBinder().invoke("log", "addaccount", "sync", "[]", null);
            AppRun.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Mowbly.getFileService().getLogsFile().length() == 0;
                }
            });
        } finally {
            servers.stop();
        }
    }

    @Test
    public void httpRequestsCarryTheAccountCredentialsInPlaceOfThePlaceholders() throws Exception {
        StubServers servers = AppRun.startServers();
        try {
            AppRun.signIn("asha", "secret-1");
            // The placeholders in the body are replaced with the signed-in account's name and
            // password because withCredentials and replaceInBody are set; the stub logs the body
            // it receives.
            String reply = call("http", "request", "[{\"url\":\"" + servers.getUrl() + "/RequestLogger/rmf/prod/SimplySave/\","
                    + "\"type\":\"POST\",\"params\":{\"appname\":\"app\",\"module\":\"m\",\"data\":\"$m__username__$m:$m__password__$m\"},"
                    + "\"withCredentials\":true,\"replaceInUrl\":false,\"replaceInBody\":true,\"replaceInHeaders\":[]}]");
            assertTrue(reply, reply.contains("{\"code\":1,\"result\":{\"status\":200"));
            assertTrue(AppRun.received(servers, "app-logs.jsonl").get(0).contains("\"data\":\"asha:secret-1\""));
        } finally {
            servers.stop();
        }
    }

    @Test
    public void textsAndMailsAreSent() throws Exception {
        // SEND_SMS is granted first; the text goes out through SmsManager, whose shadow keeps the
        // last message.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        String sent = call("message", "sendText", "[[\"+919820000001\"], \"Your OTP is 42\", true]");
        assertTrue(sent, sent.contains("{\"code\":1"));
        assertEquals("Your OTP is 42", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // sendMail starts a SENDTO activity carrying the subject.
        assertTrue(call("message", "sendMail", "[[\"ops@example.com\"], \"Statement\", \"Attached\", [], []]").contains("{\"code\":1"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Statement", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theInAppBrowserReportsTheMatchedUrlToThePage() throws Exception {
        // With the pattern done, a page start whose URL contains done is reported to the callback
        // with that pattern and URL.
        EnterpriseMowbly.getFeatureBinder().invoke("page", "addaccount", "openInAppBrowser", "[\"pay\", \"https://pay.example/start\","
                + "{\"patterns\":[\"done\"],\"navigation\":false,\"addressBar\":false,\"openInBrowser\":false,\"clearCache\":false}]", "browser");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        InAppBrowserFragment browser = (InAppBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("pay");
        // onPageStarted is called directly to stand for the browser loading the matching URL.
        browser.onPageStarted(new android.webkit.WebView(activity), "https://pay.example/done?ok=1", false);
        String script = AppRun.lastScript(activity);
        assertTrue(script, script.startsWith("__mowbly__.__CallbackClient.onreceive('browser', {\"code\":1,\"result\":{\"pattern\":\"done\","
                + "\"url\":\"https://pay.example/done?ok=1\""));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // One press of back closes the browser alone.
        EnterpriseMowbly.getFeatureBinder().invoke("page", "addaccount", "openInAppBrowser", "[\"pay\", \"https://pay.example/start\","
                + "{\"patterns\":[\"done\"],\"navigation\":false,\"addressBar\":false,\"openInBrowser\":false,\"clearCache\":false}]", "again");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.View browserView = activity.getSupportFragmentManager().findFragmentByTag("pay").getView();
        // A full key press, down and then up, is dispatched to the browser view.
        browserView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browserView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The page underneath remains and the activity keeps running.
        assertEquals("addaccount", activity.getActiveFragment().getPage().getName());
        assertFalse(activity.isFinishing());

        InAppPage page = new InAppPage("pay", "https://pay.example/start").setConfiguration(JsonParser.parseString("{\"patterns\":[],"
                + "\"navigation\":false,\"addressBar\":false,\"openInBrowser\":false,\"clearCache\":false}").getAsJsonObject());
        page.setClearCookies(true);
        // A Parcel round trip: the position is rewound to 0 before reading back, and clearCookies
        // must survive.
        Parcel parcel = Parcel.obtain();
        page.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(InAppPage.CREATOR.createFromParcel(parcel).isClearCookies());
    }

    @Test
    public void browserDownloadsAreQueuedTogetherWithOneReceiver() {
        // External storage must be mounted before downloads can be queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadUtil downloads = Mowbly.getDownloadUtils();
        downloads.onStartDownload("https://files.example/a.pdf", "a.pdf", "application/pdf");
        downloads.onStartDownload("https://files.example/b.pdf", "b.pdf", "application/pdf");
        // Both downloads are kept in the downloadqueue string set, while only one receiver for
        // DOWNLOAD_COMPLETE is registered.
        assertEquals(2, Mowbly.getPreferenceService().getDefaultPreferences().getStringSet("downloadqueue", null).size());
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            receivers += receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void aBarcodeIsScannedAndPermissionsRequested() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The scanned text comes from the CODE extra of the result and is returned as the reply's
        // result.
        String scanned = callAndAnswer("barcode", "scan", "[{}]", Activity.RESULT_OK, new Intent().putExtra("CODE", "INF209K01VD7"));
        assertTrue(scanned.contains("{\"code\":1,\"result\":\"INF209K01VD7\""));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Request code 7 is given here, and the grant below is answered with the same code so that
        // it reaches this request.
        EnterpriseMowbly.getFeatureBinder().invoke("runtimepermissions", "addaccount", "checkPermissions", "[[\"android.permission.CAMERA\"], 7]", "perm");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).getLastRequestedPermission() != null;
            }
        });
        // Simulates the user granting the camera permission.
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(AppRun.lastScript(activity)).contains("'perm', {\"code\":1");
            }
        });

        EnterpriseMowbly.getFeatureBinder().invoke("barcode", "addaccount", "getCameraPermission", "[]", "camera");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getCameraPermission makes its own request with request code 2.
                return shadowOf(activity).getLastRequestedPermission().requestCode == 2;
            }
        });
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void calendarEventsAreInsertedUpdatedQueriedAndDeleted() {
        Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        // A calendar named after the app is inserted first; the event calls below run against this
        // stub provider.
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, app.getString(com.quadaza.mowbly.R.string.app_name));
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);

        // The times are epoch milliseconds one hour apart; the reply's result is the new event id.
        JsonObject inserted = JsonParser.parseString(sync("calendar", "insertEventInCalendar",
                "[{\"title\":\"SIP due\",\"startTime\":1800000000000,\"endTime\":1800003600000,\"reminder\":30}]")).getAsJsonObject();
        String id = inserted.get("result").getAsString();
        assertTrue(sync("calendar", "updateEventInCalendar", "[\"" + id + "\", {\"title\":\"SIP paid\",\"startTime\":1800000000000,"
                + "\"endTime\":1800003600000}]").contains("\"result\":1"));
        assertTrue(sync("calendar", "getAllEventsInCalendar", "[]").contains("\"title\":\"SIP paid\""));
        // The method names are spelled as the feature declares them.
        assertTrue(sync("calendar", "searchEventInCalandar", "[\"paid\"]").contains("\"id\":\"" + id + "\""));
        assertTrue(sync("calendar", "deleteEventInCalendar", "[\"" + id + "\"]").contains("{\"code\":1"));
        // Once deleted, the event can no longer be fetched and the call answers code 0.
        assertTrue(sync("calendar", "getEventInCalandar", "[\"" + id + "\"]").contains("{\"code\":0"));
    }
}
