/*
 * The callbacks a page reports to: start, load, progress with its URL, callback results with an
 * error flag, reopen, pause, device back press and load errors.
 */
package com.quadaza.mowbly.android.page;

public interface PageEventHandler {
    public void onPageStarted();
    public void onPageLoad();
    public void onProgressChanged(String url, int progress);
    public void onCallbackReceive(String callbackId, String phrase, boolean error);
    public void onPageReopen(boolean fromHistory);
    public void onDeviceBackPressed();
    public void onReceivedError(int errorCode, String description, String failingUrl);
    public void onPagePause(boolean isReopen);
}
