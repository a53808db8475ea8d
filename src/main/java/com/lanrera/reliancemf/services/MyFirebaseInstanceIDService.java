package com.lanrera.reliancemf.services;

import android.util.Log;

import com.lanrera.reliancemf.rmfcustominvestor.util.Constants;
import com.lanrera.reliancemf.rmfcustominvestor.util.TorvariaUtil;
import com.lanrera.reliancemf.rmfcustominvestor.util.PrefUtil;
import com.lanrera.reliancemf.rmfcustominvestor.util.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torvaria.android.v1.TorvariaAsyncRunner;
import com.torvaria.android.v1.TorvariaException;

import java.io.IOException;

/**
 * Registers each new FCM token with Torvaria under the stored user name, then sends a log line with
 * the outcome.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    String adobeLoggedInUserKey;
    String data;

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Registers the token with Torvaria for the logged in user and reports the result.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // With a null token, or with no stored non-empty user name, nothing is sent and the token
        // is not kept here.
        adobeLoggedInUserKey = PrefUtil.getLoggedinUserName(getApplicationContext());
        if (token != null && adobeLoggedInUserKey != null && adobeLoggedInUserKey.length() > 0) {
            // The user key is read from the field when a callback runs.
            TorvariaUtil.asyncRegisterInTorvaria(token, adobeLoggedInUserKey, getApplicationContext(),
                    new TorvariaAsyncRunner.RequestListener() {
                        @Override
                        public void onComplete(String response, Object state) {
                            // Registration succeeded
                            data = "Registration Success--DeviceName|" + Utils.getDeviceName() + "Userid|" + adobeLoggedInUserKey + "Token|" + token;
                            // Segments are joined with no separator. For example, device "D1",
                            // user "u7" and token "t9" give "Registration
                            // Success--DeviceName|D1Userid|u7Token|t9".
                            NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME,data).enqueue(NetworkClient.getLogCallback());
                        }

                        @Override
                        public void onIOException(IOException e, Object state) {
                            // Registration failed due to an I/O exception
                            data = "Registration Failure--DeviceName|" + Utils.getDeviceName() + "Userid|" + adobeLoggedInUserKey + "Token|" + token;
                            NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME,data).enqueue(NetworkClient.getLogCallback());

                        }

                        // Sends the same text as the I/O failure, so the log does not tell the two
                        // causes apart.
                        @Override
                        public void onTorvariaException(TorvariaException e, Object state) {
                            // Registration failed due to a Torvaria exception
                            data = "Registration Failure--DeviceName|" + Utils.getDeviceName() + "Userid|" + adobeLoggedInUserKey + "Token|" + token;
                            NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME,data).enqueue(NetworkClient.getLogCallback());
                        }
                    });

        }
    }
}
