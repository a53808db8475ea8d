/*
 * Implements every PageEventHandler callback with an empty body. A page can use it when no
 * reaction is needed, and subclasses override only the callbacks they care about.
 */
package com.quadaza.mowbly.android.page;

public class NOPPageEventHandler implements PageEventHandler {
    @Override
    public void onPageStarted() {
        
    }

    @Override
    public void onPageLoad() {
        
    }

    @Override
    public void onProgressChanged(String url, int progress) {

    }

    @Override
    public void onCallbackReceive(String callbackId, String phrase, boolean error) {
    }

    @Override
    public void onPageReopen(boolean fromHistory) {
    }

    @Override
    public void onDeviceBackPressed() {
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPagePause(boolean isReopen) {

    }
}
