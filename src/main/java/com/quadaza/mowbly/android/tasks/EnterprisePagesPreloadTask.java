/*
 * Preloads pages off screen into the activity's page view cache and tells registered handlers when
 * each page is ready or has been given up. preload registers a handler for each page name in the
 * static map, then runs the task. The background pass posts the view work to the UI thread.
 * PreloadedPageEventHandler ends each load either when the page loads or when a timeout fires
 * after the first progress event, and both paths call publishPreloadCompleted. The activity, the
 * list of names in flight and the handler map are static, so every instance shares them.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;
import android.os.Handler;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.PageView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnterprisePagesPreloadTask extends AsyncTask<Page, Void, Void> {

    /**
     * Set by getInstance, not by the constructor; every instance and its inner handlers read
     * whichever activity was stored last.
     */
    private static EnterprisePageActivity mActivity;
    /**
     * Names whose views are loading but have not yet finished or been cancelled. A name is added
     * only once its html file is found, and it is removed by whichever of load or timeout runs
     * first.
     */
    private static List<String> preloadingPageList = new ArrayList<String>();
    /**
     * Handlers waiting on each page name. A name's whole list is removed after it is notified, so
     * each registration is called at most once.
     */
    private static HashMap<String, ArrayList<PreloadPageCompleteHandler>> preloadPageHandlerMap
            = new HashMap<String, ArrayList<PreloadPageCompleteHandler>>();

    /**
     * Callers need a fresh instance for each preload, since an AsyncTask can be executed only
     * once.
     */
    public static EnterprisePagesPreloadTask getInstance() {
        // Taken anew each time, so a recreated activity replaces the one that was destroyed.
        mActivity = (EnterprisePageActivity) Mowbly.getPageActivity();
        EnterprisePagesPreloadTask instance = new EnterprisePagesPreloadTask();
        return instance;
    }

    public boolean isPagePreloading(String pageName) {
        return preloadingPageList.contains(pageName);
    }

    public void registerForPreloadPageComplete(String pageName, PreloadPageCompleteHandler handler) {
        ArrayList<PreloadPageCompleteHandler> pageHandlerList = preloadPageHandlerMap
                .get(pageName);
        if (pageHandlerList == null) {
            pageHandlerList = new ArrayList<PreloadPageCompleteHandler>();
            preloadPageHandlerMap.put(pageName, pageHandlerList);
        }
        pageHandlerList.add(handler);
    }

    /**
     * Handlers are registered before execute, so a page already in the cache, published as soon as
     * its UI runnable runs, still finds them. The same handler is added once per page and so is
     * called once for each page.
     */
    public void preload(ArrayList<Page> pageList, PreloadPageCompleteHandler handler) {
        for (Page page : pageList) {
            registerForPreloadPageComplete(page.getName(), handler);
        }
        execute(pageList.toArray(new Page[pageList.size()]));
    }

    /**
     * Notifies every handler registered under the page's name, then drops that name's list; a name
     * with no handlers is a no-op.
     */
    public void publishPreloadCompleted(Page preloadedPage) {
        ArrayList<PreloadPageCompleteHandler> pageHandlerList = preloadPageHandlerMap.get(preloadedPage.getName());
        if (pageHandlerList != null) {
            for (PreloadPageCompleteHandler handler : pageHandlerList) {
                handler.onPreloadComplete(preloadedPage);
            }
            preloadPageHandlerMap.remove(preloadedPage.getName());
        }
    }

    @Override
    protected Void doInBackground(Page... params) {
        EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        int pages = params.length;
        if (pages > 0) {
            final FeatureBinder binder = mActivity.getBinder();
            final String basePagePath = Mowbly.getBasePagePath();
            for (int index = 0; index < pages; index++) {
                final Page preloadingPage = params[index];
                final String url = preloadingPage.getUrl();
                final String name = preloadingPage.getName();
                // A cached view counts as already preloaded, so its page is published straight
                // away instead of being loaded again.
                PageView pageView = mActivity.getPageViewsCache().get(name);
                if (pageView == null) {
                    // A name already in flight is skipped here. Its handlers are keyed by name, so
                    // they are notified when the earlier load ends.
                    if (isPagePreloading(name) == false) {
                        // The background loop only decides which pages need a view; each view is
                        // created and loaded inside a runnable on the UI thread.
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                String loadUrl = basePagePath+url;
                                String absoluteUrl = getAbsoluteUrl(loadUrl);
                                // Only load the page if its html file exists
                                PageView pageView = Mowbly.createPageView(mActivity);
                                String fileName = pageView.getAbsoluteUrl(absoluteUrl)
                                        .replace(
                                                "file://", "");
                                File htmlFile = new File(fileName);
                                // When the file is missing, the page is never marked as preloading
                                // and nothing is published, so its handlers stay in the map.
                                if (htmlFile.exists()) {
                                    pageView.setPage(preloadingPage);
                                    preloadingPageList.add(name);
                                    pageView.setEventHandler(new PreloadedPageEventHandler(
                                            name,
                                            pageView));
                                    pageView.load(absoluteUrl);
                                    pageView.addJavascriptInterface(binder, binder.getName());
                                }
                            }
                        });
                    }
                } else {
                    final PageView finalPageView = pageView;
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            publishPreloadCompleted(finalPageView.getPage());
                        }
                    });
                }
            }
        }
        return null;
    }

    /**
     * Pages under a system-level pack keep their path, and any other path is placed under the user
     * and client space. For example, with user u1 and space s1, /p/index.html becomes
     * /u1/s1/p/index.html. With no active account, the anonymous name takes the user's place.
     */
    private String getAbsoluteUrl(String url) {
        if (!isSystemPage(url)) {
            UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
            String username = (account != null) ? account.getUsername()
                    : EnterpriseMowbly.AnonymousName;
            url = "/" + username + "/" + EnterpriseMowbly.getClientSpace() + url;
        }
        return url;
    }

    /**
     * Matches by plain string prefix against the application's system-level pack list; an empty
     * list makes every page a user page.
     */
    private boolean isSystemPage(String url) {
        EnterpriseMowbly application = (EnterpriseMowbly) mActivity.getApplicationContext();
        ArrayList<String> packList = application.getSystemLevelPacks();
        for (int i = 0; i < packList.size(); i++) {
            if (url.startsWith(packList.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attached to each preloaded view, it turns the view's load events into one completion: either
     * a real load or a cancel on timeout.
     */
    public class PreloadedPageEventHandler implements PageEventHandler {

        private String pageName;
        private PageView pageView;
        /**
         * Milliseconds from the first progress event until the preload is cancelled if the page
         * has not loaded by then.
         */
        private final int PAGE_LOAD_TIMEOUT = 2000;
        private Handler mPageCompleteHandler;
        private Runnable mPageCompleteRunnable;
        private boolean isLoading = false;

        public PreloadedPageEventHandler(String pageName, PageView pageView) {
            this.pageName = pageName;
            this.pageView = pageView;
        }

        @Override
        public void onPageStarted() {
        }

        @Override
        public void onPageReopen(boolean waitingForResult) {
        }

        @Override
        public void onDeviceBackPressed() {
        }

        @Override
        public void onPagePause(boolean finishing) {
        }

        @Override
        public void onProgressChanged(String url, int newProgress) {
            // Only the first progress event arms the timer. isLoading is never reset, so a view
            // gets at most one timer.
            if (!isLoading) {
                isLoading = true;
                // A Handler built with no arguments posts to the looper of the thread delivering
                // this event, so the cancel runs on that same thread.
                mPageCompleteHandler = new Handler();
                mPageCompleteRunnable = new Runnable() {

                    @Override
                    public void run() {
                        cancelPagePreload();
                    }
                };
                mPageCompleteHandler.postDelayed(mPageCompleteRunnable, PAGE_LOAD_TIMEOUT);
            }
        }

        @Override
        public void onCallbackReceive(String callbackId, String params, boolean success) {
            // With an id, params is spliced in as a raw JavaScript expression next to the quoted
            // id and the success flag; without one, params itself is run as script.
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
            // The error code and description are appended to the PNF url, which is then used as a
            // format string filled in order with the app directory path and that tail.
            pnfUrl = String.format(pnfUrl + "&code=" + errorCode + "&desc=" + description,
                    packPath, doubleSlashUrl);

            pageView.loadUrl(pnfUrl);
        }

        /**
         * Builds the JSON handed to the page script. userName and password default to empty
         * strings, so both keys are present without an account, while userAccount is added only
         * when one is active; preload is always true here.
         */
        private JsonObject getPageContext(boolean newContext) {
            JsonObject context = new JsonObject();

            // PageName
            context.addProperty("pageName", pageName);

            // Network Connection
            context.addProperty("network", Mowbly.getNetworkService().isConnected());

            //pageParent
            context.addProperty("pageParent", pageView.getPage().getParent());
            context.addProperty("data", pageView.getPage().getData());
            context.addProperty("preload", true);

            //User Account
            UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
            EnterprisePreferenceService preferenceService = (EnterprisePreferenceService)
                    EnterpriseMowbly.getPreferenceService();
            context.addProperty("space", preferenceService.getClientSpace());
            // preferences are looked up for the user name and space, packPreferences for the
            // account with no space, and appPreferences for the space alone with the last flag
            // set.
            context.add("preferences", preferenceService.getAccountGlobalPreferences
                    ((account != null) ? account.getUsername() : null,
                            preferenceService.getClientSpace(), false));
            context.add("packPreferences", preferenceService.getAccountGlobalPreferences
                    (account, null, false));
            context.add("appPreferences", preferenceService.getAccountGlobalPreferences
                    (null, preferenceService.getClientSpace(), true));

            String userName = "", password = "";
            if (account != null) {
                userName = account.getUsername();
                password = account.getPassword();

                Gson gson = EnterpriseMowbly.getGson();
                String userAccountAsString = gson.toJson(account);
                context.addProperty("userAccount", EnterpriseMowbly.getGson().toJson(account));
            }
            context.addProperty("password", password);
            context.addProperty("userName", userName);
            context.addProperty("isOpenedFromNotification", preferenceService
                    .isOpenedFromNotification());
            return context;
        }

        protected JsonObject getPageContextForReOpen(boolean waitingForResult, String data) {
            JsonObject context = getPageContext(false);
            context.addProperty("data", data);
            context.addProperty("waitingForResult", waitingForResult);
            return context;
        }

        @Override
        public void onPageLoad() {
            // Stops the pending timeout so a loaded page is not cancelled afterwards; the null
            // checks cover a load that arrives before any progress event.
            if (mPageCompleteHandler != null && mPageCompleteRunnable != null) {
                mPageCompleteHandler.removeCallbacks(mPageCompleteRunnable);
            }
            handlePageLoadingComplete();
        }

        /**
         * The page script receives its context through _onPageLoad before the handlers are told,
         * so the view is already initialised when they see it.
         */
        private void notifyPagePreloadComplete() {
            pageView.loadJavascript("__mowbly__._onPageLoad("
                    + getPageContext(true).toString() + ")");
            publishPreloadCompleted(pageView.getPage());
        }

        private void handlePageLoadingComplete() {
            // List membership decides which of load and timeout wins: the first to run removes the
            // name, and the other then does nothing.
            if (preloadingPageList.contains(pageName)) {
                preloadingPageList.remove(pageName);
                PageView pageView = mActivity.getPageViewsCache().get(pageName);
                // If the cache already holds a view for this name, this view is neither cached nor
                // published.
                if (pageView == null) {
                    mActivity.getPageViewsCache().put(pageName, this.pageView);
                    notifyPagePreloadComplete();
                }
            }
        }

        /**
         * On timeout, handlers are still notified with the page, so a waiting caller is released
         * even though no view was cached.
         */
        private void cancelPagePreload() {
            if (preloadingPageList.contains(pageName)) {
                preloadingPageList.remove(pageName);
                PageView pageView = mActivity.getPageViewsCache().get(pageName);
                if (pageView == null) {
                    publishPreloadCompleted(this.pageView.getPage());
                    // Destroyed rather than dropped, so its later callbacks find a view to ignore.
                    this.pageView.destroy();
                }
            }
        }
    }
}
