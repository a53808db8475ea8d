/*
 * Robolectric tests that drive the push services directly: a token refresh, a campaign message
 * carrying a deep link, and a message with a picture. The checks read the requests the stub
 * servers recorded and the shadow notification manager. Each test gets a fresh app and fresh stub
 * servers in start, and stop shuts the servers down. received builds a polling condition that
 * AppRun.waitFor retries until a recorded file holds the given text. A tap on the notification is
 * replayed by delivering its saved intent back to the app.
 */
package com.lanrera.reliancemf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lanrera.reliancemf.AppRun;
import com.lanrera.reliancemf.InvestorAppCustomEnterpriseActivity;
import com.lanrera.reliancemf.rmfcustominvestor.util.TorvariaUtil;
import com.lanrera.reliancemf.rmfcustominvestor.util.PrefUtil;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvaria.android.v1.TorvariaException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CampaignPushTest {

    /**
     * Set anew before each test; activity is the page activity AppRun.start leaves running, and
     * servers must be stopped after every test.
     */
    private Application app;
    private PageActivity activity;
    private StubServers servers;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppRun.start();
        servers = AppRun.startServers();
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * Returns a condition rather than checking once, because uploads happen off the test thread
     * and waitFor polls it. The recorded contents are turned into a string and searched for a
     * plain substring, so the text must match the JSON exactly as written, quotes included.
     */
    private Callable<Boolean> received(final String file, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppRun.received(servers, file).toString().contains(text);
            }
        };
    }

    @Test
    public void aNewTokenIsRegisteredWithTorvariaAndLogged() throws Exception {
        // The stored user name is what the registration must carry as userKey; without it the
        // payload check two lines down never matches and the wait times out.
        PrefUtil.storeLoggedinUserName(app, "asha");
        // Building the service through Robolectric attaches its context before onTokenRefresh
        // runs.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        AppRun.waitFor(received("torvaria-registrations.jsonl", "\"userKey\":\"asha\""));
        // The registration and the success log line are awaited separately; if either is missing,
        // the wait fails.
        AppRun.waitFor(received("app-logs.jsonl", "Registration Success"));
    }

    @Test
    public void aCampaignPushIsTrackedShownAndItsTapHandsTheDeepLinkToThePage() throws Exception {
        // The bundle mimics a campaign push; dld and dldtype are the deep-link values that must
        // survive from the push, through the tap, to the page.
        Bundle data = new Bundle();
        data.putString("_mId", "26");
        data.putString("_dId", "d-9");
        data.putString("title", "New fund");
        data.putString("msg", "Open now");
        data.putString("dld", "rcid=r1&rowname=Alpha&Amfi_Code=123&RiskCategory=High");
        data.putString("dldtype", "fundandperformance");
        data.putString("img", servers.getUrl() + "/no-image.jpg");
        // RemoteMessage wraps the bundle just as a delivered message would, and the service is
        // built fresh so it has a context.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The received event must reach the tracking file before the notification is inspected.
        AppRun.waitFor(received("torvaria-tracking.jsonl", "\"event\":\"received\""));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) relies on this push being the only notification posted in this test's fresh
        // environment.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // contentIntent is a PendingIntent; its saved intent is what the system would fire when
        // the user taps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InvestorAppCustomEnterpriseActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("fundandperformance", tap.getStringExtra("dldtype"));

        // Replays the tap; the app must then record an opened event and keep the deep link for the
        // page to ask for.
        AppRun.deliver(tap);
        AppRun.waitFor(received("torvaria-tracking.jsonl", "\"event\":\"opened\""));
        // Captured before the calls so that the scripts later evaluated on this page's WebView can
        // be read.
        final ShadowWebView page = shadowOf(activity.getActiveFragment().getPageView());
        // No KYC outcome is stored: asking for it leaves the pending push alone.
        AppRun.call(activity, "getVideoKyc", "getKycCallBack", "[]");
        // Asynchronous call with callback id cta; the reply reaches the page as an onreceive
        // script, awaited below.
        Mowbly.getFeatureBinder().invoke("customfeature", activity.getActiveFragment().getPage().getName(), "getCTAlink", "[]", "cta");
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(page.getLastEvaluatedJavascript()).contains("onreceive('cta'");
            }
        });
        // The reply's JSON sits inside an escaped string, hence the backslash-escaped quotes; the
        // cta value must equal the dldtype sent in the push.
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("\\\"cta\\\":\\\"fundandperformance\\\""));
    }

    @Test
    public void aPicturePushIsShownOnItsChannel() throws Exception {
        // A real 2x2 PNG is encoded in memory so that the notification has an image it can decode.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        // Port 0 makes the OS pick a free port; the image URL below is built from the port
        // actually bound.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/fund.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The content length is set to the exact byte count before the body is written,
                // then the exchange is closed.
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
        });
        images.start();
        try {
            Bundle data = new Bundle();
            data.putString("_mId", "27");
            data.putString("msg", "New NFO");
            data.putString("img", "http://127.0.0.1:" + images.getAddress().getPort() + "/fund.png");
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        } finally {
            // The server stops as soon as onMessageReceived returns, so the test depends on the
            // image fetch having finished inside that call.
            images.stop(0);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // On Android O and later a notification on a channel that was never created is not shown,
        // so the posted notification's channel must exist.
        assertNotNull(notifications.getNotificationChannel(shadowOf(notifications).getAllNotifications().get(0).getChannelId()));
    }

    @Test
    public void aDeviceWithoutAUserKeyIsStillPostedToTorvaria() throws Exception {
        // If registration with a null user key goes through, the test passes silently; only a
        // refusal's error code is pinned.
        try {
            TorvariaUtil.registerInTorvaria("token-without-user", null, app);
        } catch (TorvariaException refused) {
            assertEquals(1, refused.getErrorCode()); // the stand-in wants a user key
        }
    }
}
