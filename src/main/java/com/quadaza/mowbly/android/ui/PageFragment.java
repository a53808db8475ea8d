/*
 * Shows one Page in a PageView and acts as that view's event handler. The first time, it makes the
 * view, exposes the activity's feature binder to JS under the binder's name, loads the page url
 * and caches the view by page name. When the activity's cache already holds a view for that name,
 * it rebinds that view to this fragment and tells the page it was reopened. Both page load and
 * reopen send the same page context to the page's JS.
 */
package com.quadaza.mowbly.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;
import com.quadaza.mowbly.android.service.PreferenceService;

/**
 * Shows one page: its PageView (taken from the activity's cache, or made and loaded) and the
 * page's events, which it turns into calls on the page's JS.
 */
public class PageFragment extends Fragment implements PageEventHandler {

    protected Page page;
    protected PreferenceService preferenceService;
    protected String finalUrl;
    protected PageView pageView;
    protected PageActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host is not a PageActivity.
        this.activity = (PageActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceService = Mowbly.getPreferenceService();
        // The Page comes from the arguments set by PageActivity.createPageFragment. finalUrl
        // starts as the page's url.
        page = (Page) getArguments().getParcelable("page");
        finalUrl = page.getUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = activity.getPageViewByName(page.getName());
        if (pageView == null) {
            pageView = Mowbly.createPageView(activity);
            pageView.setPage(page);
            pageView.setEventHandler(this);
            FeatureBinder binder = activity.getBinder();
            pageView.addJavascriptInterface(binder, binder.getName());
            pageView.load(finalUrl);
            activity.getPageViewsCache().put(page.getName(), pageView);
        } else {
            pageView.setPage(page);
            pageView.setEventHandler(this);
            onPageReopen(false);
        }
        // A cached view may still sit in an earlier fragment's layout. A view can have only one
        // parent, so it is removed first before being returned here.
        if (pageView.getParent() != null) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }
        return pageView;
    }

    public Page getPage() {
        return page;
    }

    public PageView getPageView() {
        return pageView;
    }

    protected JsonObject getPreferences() {
        return preferenceService.getMowblyPreferences();
    }

    /**
     * Built anew on each call, so network state and preferences are current at load or reopen.
     * "preload" is always false here.
     */
    public JsonObject getPageContext() {
        JsonObject context = new JsonObject();
        context.addProperty("pageName", page.getName());
        context.addProperty("network", Mowbly.getNetworkService().isConnected());
        context.addProperty("pageParent", page.getParent());
        context.addProperty("data", page.getData());
        context.addProperty("preload", false);
        context.add("preferences", getPreferences());
        return context;
    }

    @Override
    public void onPageStarted() {
    }

    @Override
    public void onPageLoad() {
        pageView.loadJavascript("__mowbly__._onPageLoad(" + getPageContext() + ");");
    }

    @Override
    public void onProgressChanged(String url, int progress) {
    }

    @Override
    public void onCallbackReceive(String callbackId, String response, boolean done) {
        // With a callback id, the response is inserted raw as a JS expression into onreceive('id',
        // response, done), so it must be valid JS such as JSON. Without an id, the response itself
        // is run as script.
        if (callbackId != null) {
            pageView.loadJavascript("__mowbly__.__CallbackClient.onreceive('" + callbackId + "', "
                    + response + ", " + done + ");");
        } else {
            pageView.loadJavascript(response);
        }
    }

    @Override
    public void onPageReopen(boolean fromHistory) {
        pageView.loadJavascript("__mowbly__._pageOpened(" + getPageContext() + ");");
    }

    @Override
    public void onDeviceBackPressed() {
        activity.goBack();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // The not-found format takes the app directory path first, then the failing url as given.
        pageView.loadUrl(String.format(pageView.getPNFUrl(),
                Mowbly.getFileService().getAppDir().getAbsolutePath(), failingUrl));
    }

    @Override
    public void onPagePause(boolean isReopen) {
    }
}
