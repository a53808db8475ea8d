/*
 * Builds one AccountAuthenticator when the service is created and hands its binder to each bind
 * request, through which Android's account manager reaches it.
 */
package com.quadaza.mowbly.android.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes the app's account authenticator to Android's account manager.
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
