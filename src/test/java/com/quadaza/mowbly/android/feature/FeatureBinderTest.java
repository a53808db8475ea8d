/*
 * Tests how FeatureBinder.invoke dispatches calls from a page. With a null callback id the call
 * answers synchronously with JSON. Asynchronous methods return null and later reply through an
 * onreceive script on the active page, which replyTo waits for. Overloads are picked by the JSON
 * types and count of the arguments, and unknown or failing calls answer code 0.
 */
package com.quadaza.mowbly.android.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FeatureBinderTest {

    private PageActivity activity;
    private FeatureBinder binder;

    @Before
    public void startApp() throws Exception {
        activity = AppRun.start();
        binder = Mowbly.getFeatureBinder();
    }

    /** Waits for the reply to callbackId on the active page; returns the script that carried it. */
    private String replyTo(final String callbackId) throws Exception {
        // Watches the page active at the moment replyTo is called.
        final ShadowWebView page = shadowOf(activity.getActiveFragment().getPageView());
        AppRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String script = page.getLastEvaluatedJavascript();
                // The quotes around the id keep, for instance, cb1 from matching inside a longer
                // id.
                return script != null && script.contains("'" + callbackId + "'");
            }
        });
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void syncMethodReturnsItsResponseAsJson() {
        // A timeout and a URL are passed; the answer comes back synchronously with code 1 and
        // true.
        String reply = binder.invoke("network", "addaccount", "isConnected", "[1000, \"http://127.0.0.1/\"]", null);
        JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
        assertEquals(1, json.get("code").getAsInt());
        assertTrue(json.get("result").getAsBoolean());
    }

    @Test
    public void asyncMethodRepliesThroughTheCallbackClient() throws Exception {
        // An asynchronous method returns null from invoke even when a callback id is given.
        assertNull(binder.invoke("framework", "addaccount", "getVersionInfo", "[]", "cb1"));
        String script = replyTo("cb1");
        assertTrue(script, script.startsWith("__mowbly__.__CallbackClient.onreceive('cb1', {\"code\":1,"));
        assertTrue(script, script.contains("\"version\":\"1.0\"") && script.contains("\"systemVersion\""));
    }

    @Test
    public void callbackMethodGetsTheCallbackIdAsItsLastArgument() throws Exception {
        // The method receives cb2 as its last argument and replies through it; the result here is
        // "not found".
        binder.invoke("getVideoKyc", "addaccount", "checkAppIsPresentOrNot", "[]", "cb2");
        assertTrue(replyTo("cb2").contains("\"result\":\"not found\""));
    }

    @Test
    public void methodsAreToldApartByTheJsonTypesAndCountOfTheirArguments() throws Exception {
        // A numeric argument picks the privacy-status overload, and the test pins that 2 sets
        // opt-out; a string argument answers code 0 synchronously.
        binder.invoke("adobemobiletrack", "addaccount", "setPrivacyStatus", "[2]", "cb3");
        replyTo("cb3");
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        assertEquals(0, JsonParser.parseString(binder.invoke("adobemobiletrack", "addaccount", "setPrivacyStatus", "[\"user-7\"]", "cb4"))
                .getAsJsonObject().get("code").getAsInt());
        String object = "{\"canonicalIdentifier\":\"fund/1\"}";
        // Two arguments and three arguments resolve to different methods: the first replies with a
        // link, the second, given share-sheet strings, reports the chooser channel.
        binder.invoke("branchsdk", "addaccount", "generateShortUrl", "[" + object + ", {}]", "cb5");
        assertTrue(replyTo("cb5").contains("branch://open?"));
        binder.invoke("branchsdk", "addaccount", "generateShortUrl", "[" + object + ", {}, {\"shareTitle\":\"Fund\",\"shareText\":\"See\","
                + "\"copyToClipboard\":\"Copy\",\"clipboardSuccess\":\"Copied\",\"more\":\"More\",\"shareWith\":\"Share\"}]", "cb6");
        assertTrue(replyTo("cb6").contains("\"sharedChannel\":\"chooser\""));
    }

    @Test
    public void unknownFeatureOrMethodAndThrowingMethodsAnswerCodeZero() throws Exception {
        // An unknown feature and a known method called with too few arguments both answer code 0;
        // an empty request object makes the asynchronous http method reply with code 0.
        assertEquals(0, JsonParser.parseString(binder.invoke("nosuch", "addaccount", "x", "[]", null))
                .getAsJsonObject().get("code").getAsInt());
        assertEquals(0, JsonParser.parseString(binder.invoke("network", "addaccount", "isConnected", "[]", null))
                .getAsJsonObject().get("code").getAsInt());
        binder.invoke("http", "addaccount", "request", "[{}]", "cb5");
        assertTrue(replyTo("cb5").contains("{\"code\":0,"));
    }
}
