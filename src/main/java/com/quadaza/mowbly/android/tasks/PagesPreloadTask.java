/*
 * Preloads pages listed as JSON objects with url and name members. For each one it creates a view
 * on the UI thread, loads it and stores it in the activity's page view cache right away.
 * PreloadedPageEventHandler then drives the view's script. When loading ends it sends a fresh
 * context through _onPageLoad. On reopen it rebinds the feature binder to the active fragment and
 * passes over that page's pending result or data.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PagesPreloadTask extends AsyncTask<JsonArray, Void, Void> {

    private PageActivity mActivity;

    public PagesPreloadTask(PageActivity activity) {
        mActivity = activity;
    }

    @Override
    protected Void doInBackground(JsonArray... params) {
        // Only the first array argument is read. Each element must be an object with string url
        // and name members, otherwise the get calls throw.
        int pages = params[0].size();

        if (pages > 0) {
            final FeatureBinder binder = mActivity.getBinder();
            final String basePagePath = Mowbly.getBasePagePath();
            for (int index = 0; index < pages; index++) {
                JsonObject preloadingPage = params[0].get(index).getAsJsonObject();
                final String url = preloadingPage.get("url").getAsString();
                final String name = preloadingPage.get("name").getAsString();
                // Each page gets its own UI-thread runnable, since the view is created and loaded
                // there; the background thread only walks the list.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String loadUrl = basePagePath+url;
                        String absoluteUrl = getAbsoluteUrl(loadUrl);
                        PageView pageView = Mowbly.createPageView();
                        pageView.setEventHandler(new PreloadedPageEventHandler(name, pageView));
                        pageView.load(absoluteUrl);
                        pageView.addJavascriptInterface(binder, binder.getName());
                        // The view is cached as soon as loading starts, so it is available before
                        // its page has finished loading.
                        mActivity.getPageViewsCache().put(name, pageView);
                    }
                });

            }
        }
        return null;
    }

    public String getAbsoluteUrl(String url) {
        if (url.startsWith("/")) {
            return "file://" + Mowbly.getFileService().getAppDir().getAbsolutePath() + url;
        } else {
            return url;
        }
    }

    public class PreloadedPageEventHandler implements PageEventHandler {

        private String pageName;
        private PageView pageView;

        public PreloadedPageEventHandler(String pageName, PageView pageView) {
            this.pageName = pageName;
            this.pageView = pageView;
        }

        @Override
        public void onPageStarted() {
        }

        @Override
        public void onPageReopen(boolean waitingForResult) {
            // The binder is pointed at the fragment now active and exposed to the view again, so
            // calls from the reopened page reach that fragment.
            FeatureBinder binder = Mowbly.getPageActivity().getBinder();
            PageFragment currentFragment = Mowbly.getPageActivity().getActiveFragment();
            binder.setFragment(currentFragment);
            pageView.addJavascriptInterface(binder, binder.getName());

            Page currentPage = currentFragment.getPage();

            String resultData = null;

            // The result or data is read and then cleared on the page, so it is handed over only
            // once.
            if (waitingForResult) {
                resultData = currentPage.getResult();
                currentPage.setResult(null);
            } else {
                resultData = currentPage.getData();
                currentPage.setData(null);
            }

            // No value becomes an empty object. A value not starting with a brace is wrapped in
            // single quotes, e.g. abc becomes 'abc', while {"a":1} is kept as is.
            if (resultData == null) {
                resultData = "{}";
            } else if (!resultData.startsWith("{")) {
                resultData = "'" + resultData + "'";
            }

            pageView.loadJavascript("__mowbly__._pageOpened("
                    + getPageContextForReOpen(waitingForResult, resultData).toString() + ");");
        }

        @Override
        public void onDeviceBackPressed() {
        }

        @Override
        public void onPagePause(boolean finishing) {
        }

        @Override
        public void onCallbackReceive(String callbackId, String params, boolean success) {
            if (callbackId != null) {
                pageView.loadJavascript
                        ("__mowbly__.__CallbackClient.onreceive('"
                                + callbackId + "', "
                                + params + ", " + success + ");");
            } else {
                pageView.loadJavascript(params);
            }
        }

        @Override
        public void onReceivedError(int errorCode, String description, String url) {

            String pnfUrl = pageView.getPNFUrl();

            int index1 = url.lastIndexOf("/");
            int index2 = url.lastIndexOf("/", index1 - 1);

            String doubleSlashUrl = url.substring(index2, url.length());
            String packPath = Mowbly.getFileService().getAppDir().getAbsolutePath();
            pnfUrl = String.format(pnfUrl + "&code=" + errorCode + "&desc=" + description,
                    packPath, doubleSlashUrl);

            pageView.loadUrl(pnfUrl);
        }

        /**
         * A fresh context carries the page name, Mowbly preferences, network state and a fixed
         * parent; otherwise the active fragment's own context is used.
         */
        private JsonObject getPageContext(boolean newContext) {
            JsonObject context = null;
            if (newContext) {
                context = new JsonObject();

                // PageName
                context.addProperty("pageName", pageName);

                //Preferences
                context.add("preferences", Mowbly.getPreferenceService().getMowblyPreferences());

                // Network Connection
                context.addProperty("network", Mowbly.getNetworkService().isConnected());

                //pageParent
                context.addProperty("pageParent", "com.quadaza.home");
            } else {
                context = Mowbly.getPageActivity().getActiveFragment().getPageContext();
            }
            return context;
        }

        /**
         * Starts from the active fragment's context and adds the reopen data and whether a result
         * was awaited.
         */
        protected JsonObject getPageContextForReOpen(boolean waitingForResult, String data) {
            JsonObject context = getPageContext(false);
            context.addProperty("data", data);
            context.addProperty("waitingForResult", waitingForResult);
            return context;
        }

        @Override
        public void onProgressChanged(String url, int newProgress) {
        }

        @Override
        public void onPageLoad() {
            pageView.loadJavascript("__mowbly__._onPageLoad("
                    + getPageContext(true).toString() + ")");
        }
    }
}
