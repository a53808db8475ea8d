/*
 * A WebView with JS, DOM storage and file access enabled. It forwards its loading events (start,
 * finish, errors, progress) to one settable PageEventHandler and does nothing while none is set.
 * Urls starting with "/" are resolved against the app directory before loading. Scripts run
 * through evaluateJavascript, and their results are discarded.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;

/**
 * The WebView that shows one page. It loads urls of the installed files, runs JS in the page and
 * reports the page's events to its handler.
 */
public class PageView extends WebView {

    /** The system's page-not-found page: pack path, then the failing url. */
    private static final String PNF_URL = "file://%s/system/pages/pnf.html?url=%s";

    private Page page;
    private PageEventHandler eventHandler;

    @SuppressLint("SetJavaScriptEnabled")
    public PageView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (eventHandler != null) {
                    eventHandler.onPageStarted();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished load becomes onPageLoad, including the not-found page that the
                // error handler loads.
                if (eventHandler != null) {
                    eventHandler.onPageLoad();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // PageFragment answers a load failure by loading the not-found page in this same
                // view.
                if (eventHandler != null) {
                    eventHandler.onReceivedError(errorCode, description, failingUrl);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (eventHandler != null) {
                    // Progress runs from 0 to 100 and is reported with the view's current url.
                    eventHandler.onProgressChanged(view.getUrl(), newProgress);
                }
            }
        });
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public PageEventHandler getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(PageEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * A url of the installed files ("/system/...") as a file:// url; other urls are kept.
     */
    public String getAbsoluteUrl(String url) {
        if (url.startsWith("/")) {
            return "file://" + Mowbly.getFileService().getAppDir().getAbsolutePath() + url;
        }
        return url;
    }

    public void load(String url) {
        loadUrl(getAbsoluteUrl(url));
    }

    /**
     * Like other WebView calls, this must run on the UI thread. The null callback drops the
     * script's value.
     */
    public void loadJavascript(String script) {
        evaluateJavascript(script, null);
    }

    /**
     * The format holds two %s slots: the app directory, then the failing url.
     */
    public String getPNFUrl() {
        return PNF_URL;
    }
}
