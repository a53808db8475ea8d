/*
 * Wraps the shared Torvaria singleton, which init configures with a key and two hosts and every
 * other method then uses. Device tokens are registered for a user either synchronously, with
 * failures thrown, or through TorvariaAsyncRunner with a caller's listener. Receipt and opening of
 * a push are reported with fresh runners whose empty listeners discard every outcome.
 */
package com.lanrera.reliancemf.rmfcustominvestor.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torvaria.android.v1.Torvaria;
import com.torvaria.android.v1.TorvariaAsyncRunner;
import com.torvaria.android.v1.TorvariaException;

import java.io.IOException;

/**
 * Static wrappers around the shared Torvaria instance for device registration and for reporting
 * push receipt and opening.
 */
public class TorvariaUtil {
    private static final String TORVARIA_INTEGRATIONKEY = "YOUR_INTEGRATION_KEY";
    private static final String TORVARIA_TRACKINGHOST = "https://t.campaign.example";
    private static final String TORVARIA_MARKETINGHOST = "https://203.0.113.10:8080";

    public static void init() {
        Torvaria.getInstance().setIntegrationKey(TORVARIA_INTEGRATIONKEY);
        Torvaria.getInstance().setTrackingHost(TORVARIA_TRACKINGHOST);
        Torvaria.getInstance().setMarketingHost(TORVARIA_MARKETINGHOST);
    }

    public static void registerInTorvaria(String token, String userId, Context context)
            throws TorvariaException, IOException {
        // Unlike asyncRegisterInTorvaria, failures reach the caller as the declared IOException or
        // TorvariaException rather than through a listener.
        Torvaria.getInstance()
                .registerDevice(token, userId, null, context);

    }

    public static void asyncRegisterInTorvaria(String token, String userId,
                                              Context context, TorvariaAsyncRunner.RequestListener listener) {
        // A new runner is made per call around the same singleton. The caller's listener receives
        // completion or either exception, which is how MyFirebaseInstanceIDService logs the
        // outcome.
        TorvariaAsyncRunner asyncRunner=new TorvariaAsyncRunner(Torvaria.getInstance());
        asyncRunner.registerDevice(token,userId,null,context,listener);
    }

    public static void notidfyTorvaria(String messgaeId, String did) {
        TorvariaAsyncRunner asyncRunner=new TorvariaAsyncRunner(Torvaria.getInstance());
        // Integer.valueOf runs on the caller's thread and throws NumberFormatException for a null
        // or non-decimal id such as "12a", so that reaches the caller before any request starts.
        asyncRunner.notifyReceive(Integer.valueOf(messgaeId), did, new TorvariaAsyncRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {

            }

            @Override
            public void onIOException(IOException e, Object state) {

            }

            @Override
            public void onTorvariaException(TorvariaException e, Object state) {

            }
        });
    }

    public static void notifyOpening(Bundle extras){
        if (extras != null) {
            // Reads the extras that MyFirebaseMessagingService puts on its notification intents.
            // If either is absent, as for intents not built from a push, nothing is reported.
            String deliveryId = extras.getString(Constants.ADOBE_PUSH_DELIVERYID);
            String messageId = extras.getString(Constants.ADOBE_PUSH_MESSAGEID);
            if (deliveryId != null && messageId != null) {
                Log.e("Neaolane Notifcation", "Success");
            TorvariaAsyncRunner asyncRunner=new TorvariaAsyncRunner(Torvaria.getInstance());
            asyncRunner.notifyOpening(Integer.valueOf(messageId), deliveryId, new TorvariaAsyncRunner.RequestListener() {
                @Override
                public void onComplete(String response, Object state) {

                }

                @Override
                public void onIOException(IOException e, Object state) {

                }

                @Override
                public void onTorvariaException(TorvariaException e, Object state) {

                }
            });
            }
        }
    }

}
