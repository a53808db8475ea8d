/*
 * Drives the app's page-facing features as a page does. Each test starts the app with AppRun,
 * invokes a feature through the binder, then checks either the reply script or a side effect: a
 * toast, a started activity, a line logged to the stub servers, or bytes written to a shadow
 * Bluetooth socket. Robolectric shadows play the device's part (package manager, Bluetooth adapter
 * and sockets). Calls whose reply is not checked are invoked directly with a fixed id, and the
 * test waits on their effect instead.
 */
package com.lanrera.reliancemf.rmfcustominvestor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lanrera.reliancemf.AppRun;
import com.lanrera.reliancemf.rmfcustominvestor.util.PrefUtil;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AppFeaturesTest {

    private Application app;
    private PageActivity activity;

    /**
     * Runs before each test, so each one begins on the first page of a newly started app.
     */
    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppRun.start();
    }

    /**
     * AppRun.call waits for the script carrying its generated callback id, so the returned string
     * is that call's reply.
     */
    private String call(String feature, String method, String params) throws Exception {
        return AppRun.call(activity, feature, method, params);
    }

    @Test
    public void customFeatureToastTrackingVisitorIdAndCampaignRegistration() throws Exception {
        // Invoked directly with id t because the test waits for the toast, not for a reply.
        Mowbly.getFeatureBinder().invoke("customfeature", "addaccount", "getCustomToast", "[\"Saved\"]", "t");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A flat context map is expected to give code 1, and a nested value inside it code 0.
        assertTrue(call("customfeature", "trackAdobeState", "[\"app:rmf:home\", {\"page\":\"home\"}]").contains("{\"code\":1"));
        assertTrue(call("customfeature", "trackAdobeState", "[\"app:rmf:home\", {\"page\":{\"nested\":1}}]").contains("{\"code\":0"));
        assertTrue(call("customfeature", "getAdobeVisitorId", "[]").contains("{\"code\":1,\"result\":{"));

        // The campaign registration needs the stub servers, so they start only here and are
        // stopped in finally even when an assertion fails; success shows as a line in the received
        // app-logs.jsonl.
        final StubServers servers = AppRun.startServers();
        try {
            Mowbly.getFeatureBinder().invoke("customfeature", "addaccount", "adobeRegisterAdobeCompaign", "[\"asha\"]", "r");
            AppRun.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return AppRun.received(servers, "app-logs.jsonl").toString().contains("Registration Success");
                }
            });
            assertTrue(call("customfeature", "getLoggedUserIdAdobe", "[]").contains("\"result\":\"asha\""));
            // The effect of this setter is read back from the app's preferences through PrefUtil
            // rather than from a reply.
            Mowbly.getFeatureBinder().invoke("customfeature", "addaccount", "setLoggedUserIdAdobe", "[\"ravi\"]", "u");
            AppRun.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return "ravi".equals(PrefUtil.getLoggedinUserName(app));
                }
            });
        } finally {
            servers.stop();
        }
    }

    @Test
    public void videoKycStartsTheKycAppAndReadsItsOutcome() throws Exception {
        // Until a PackageInfo with the KYC package name is installed in the shadow package
        // manager, the check replies not found.
        assertTrue(call("getVideoKyc", "checkAppIsPresentOrNot", "[]").contains("\"result\":\"not found\""));
        PackageInfo kycApp = new PackageInfo();
        kycApp.packageName = "com.karvyservices.krisp";
        shadowOf(app.getPackageManager()).installPackage(kycApp);
        assertTrue(call("getVideoKyc", "checkAppIsPresentOrNot", "[]").contains("\"result\":\"found\""));

        // The request id passed, here req-5, must reach the started activity as its key extra;
        // peekNextStartedActivity reads it without removing it.
        Mowbly.getFeatureBinder().invoke("getVideoKyc", "addaccount", "getVideoKyc", "[\"req-5\"]", "k");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(app).peekNextStartedActivity();
                return started != null && "req-5".equals(started.getStringExtra("key"));
            }
        });

        // Building the success activity with bucketId B-1 records the outcome that getKycCallBack
        // then returns. The reply holds it as an escaped JSON string, hence the backslash-quoted
        // keys.
        Robolectric.buildActivity(NewUserSuccessActivity.class, new Intent().putExtra("bucketId", "B-1")).setup();
        String outcome = call("getVideoKyc", "getKycCallBack", "[]");
        assertTrue(outcome, outcome.contains("\\\"status\\\":\\\"success\\\"") && outcome.contains("\\\"bucketid\\\":\\\"B-1\\\""));
        // A failure activity started without extras must give status failure.
        Robolectric.buildActivity(NewUserFailureActivity.class, new Intent()).setup();
        assertTrue(call("getVideoKyc", "getKycCallBack", "[]").contains("\\\"status\\\":\\\"failure\\\""));
    }

    @Test
    public void branchCallsAreAnsweredThroughTheStandIn() throws Exception {
        assertTrue(call("branchsdk", "userCompletedAction", "[\"opened\", null]").contains("{\"code\":1"));
        assertTrue(call("branchsdk", "initSession", "[]").contains("Not a Branch link!"));
        assertTrue(call("branchsdk", "registerView", "[0]").contains("Branch universal object not set"));
        String link = call("branchsdk", "generateShortUrl", "[{\"canonicalIdentifier\":\"fund/1\",\"channel\":\"app\",\"tags\":[\"sip\"]},"
                + " {\"$deeplink_path\":\"fund/1\"}]");
        assertTrue(link, link.contains("branch://open?") && link.contains("tags=sip"));
        // This reply is not waited for by id. The test allows 100 ms, idles the main looper once,
        // and then expects the last script to carry result false.
        call("branchsdk", "loadRewards", "[\"default\"]");
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppRun.lastScript(activity), AppRun.lastScript(activity).contains("{\"code\":1,\"result\":false}"));
    }

    @Test
    public void printerListsPairedDevicesAndPrintsText() throws Exception {
        // Enables the shadow adapter and bonds a single device, so getPairedDevices must list it
        // with its name and address.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("T5 BT Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        assertTrue(call("bluetoothprinter", "getPairedDevices", "[]").contains("\"name\":\"T5 BT Printer\",\"address\":\"00:11:22:33:44:55\""));

        // The test relies on the app's print going through this socket and reads the written text
        // back from its output sink.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        assertTrue(call("bluetoothprinter", "print", "[\"T5 BT Printer\", \"Folio 77\", {}]").contains("{\"code\":1"));
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        // One read of available bytes takes the whole printed text, which is decoded with the
        // platform charset.
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        assertEquals("Folio 77", new String(bytes));
    }

    /** Pairs a printer of that name and returns the socket its connection uses. */
    private BluetoothSocket pair(String name) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(printer).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /**
     * Waits until the latest toast shows exactly this text; waitFor fails the test once its time
     * limit passes.
     */
    private void toastSays(final String text) throws Exception {
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aPrinterThatCannotTakeTheTextOrIsOffTellsTheUser() throws Exception {
        // Closing the output sink first means the printer cannot take the text, and the expected
        // toast is the unable-to-print one.
        BluetoothSocket socket = pair("SILBT-9");
        shadowOf(socket).getOutputStreamSink().close();
        call("bluetoothprinter", "print", "[\"SILBT-9\", \"Folio 79\", {}]");
        shadowOf(socket).getInputStreamFeeder().write(6);
        toastSays("Unable to print. Try again.");

        // Once this socket is closed, a print to a newly paired printer is expected to report that
        // it cannot connect.
        socket.close();
        pair("T5 BT Printer");
        call("bluetoothprinter", "print", "[\"T5 BT Printer\", \"Folio 78\", {}]");
        toastSays("Unable to connect to printer");
    }

    @Test
    public void aSilentPrinterGetsTheMessageOnceAndIsBusyUntilItAcknowledges() throws Exception {
        final BluetoothSocket socket = pair("SILBT-7");
        call("bluetoothprinter", "print", "[\"SILBT-7\", \"Folio 80\", {}]");
        // No acknowledgement comes: after the time-out the message is sent once and the link kept.
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Bytes appearing on the output sink mark that the first message was sent.
                return shadowOf(socket).getOutputStreamSink().available() > 0;
            }
        });
        // The 300 ms pause checks that the link stays connected after the send instead of closing
        // at once.
        Thread.sleep(300);
        assertTrue(socket.isConnected());
        // A second print while the first is still unanswered must be refused with the busy toast.
        call("bluetoothprinter", "print", "[\"SILBT-7\", \"Folio 81\", {}]");
        toastSays("Printer busy or not connected. Try again later.");
        // Feeding a byte to the socket's input lets the app close the link, which the following
        // wait checks.
        shadowOf(socket).getInputStreamFeeder().write(6);
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !socket.isConnected();
            }
        });
        InputStream printed = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[printed.available()];
        printed.read(bytes);
        // Only the first text is on the sink, so the refused print wrote nothing and the first was
        // sent only once.
        assertEquals("Folio 80", new String(bytes));
    }
}
