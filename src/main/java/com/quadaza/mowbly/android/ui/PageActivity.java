/*
 * Hosts the app's pages as fragments in android.R.id.content, each added to the back stack under
 * its page name. It keeps activeFragment and the feature binder's fragment pointing at the top
 * page. On create it stores the installed version if it changed, then either starts the splash for
 * a result or calls enterTheDragon; a splash result other than OK finishes the activity. PageViews
 * are cached by page name, so a reopened page reuses its WebView. Activity results and permission
 * answers that are not the splash's go to the binder.
 */
package com.quadaza.mowbly.android.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.enterprise.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity that shows the pages, one fragment each, on a back stack. On create it checks the
 * app version, then opens the splash (installation) when needed and enters the app after it.
 */
public class PageActivity extends FragmentActivity {

    public static boolean IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = false;
    /**
     * These are static so other code can read them without a context; each onCreate sets them
     * again.
     */
    public static String userAgent;
    public static String packageName;

    protected PageFragment activeFragment;
    /**
     * Maps page name to its WebView. PageFragment reads and fills this map, and only
     * clearPageViewsCache empties it, so closing a page keeps its view for a later reopen.
     */
    protected Map<String, PageView> pageViewsCache = new HashMap<String, PageView>();
    /**
     * Maps the name of each open page to its url. close removes a page's entry, and it is cleared
     * whenever all pages are popped.
     */
    protected Bundle fragmentsBundle = new Bundle();
    protected FragmentManager fragmentManager;
    protected FeatureBinder binder;
    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mowbly.setPageActivity(this);
        packageName = getPackageName();
        userAgent = WebSettings.getDefaultUserAgent(this);
        fragmentManager = getSupportFragmentManager();
        binder = Mowbly.getFeatureBinder();

        PreferenceService preferenceService = Mowbly.getPreferenceService();
        // Compares the version stored at the last run with the installed one. getVersionCode gives
        // 0 if the package lookup fails.
        int oldVersion = preferenceService.getOldversionCode();
        int newVersion = getVersionCode();
        if (oldVersion != newVersion) {
            onVersionChange(oldVersion, newVersion);
        }

        openSplashOrEnter();
    }

    /**
     * The splash (installation) when it is needed, else straight into the app.
     */
    private void openSplashOrEnter() {
        // Mowbly.taskComplete being false means installation is still needed. The request code
        // must equal the one onActivityResult computes, or the splash result is handed to the
        // binder instead.
        if (shouldOpenSplash()) {
            startActivityForResult(getSplashIntent(), Intents.getRequestCode(this, R.string.action_ACTIVITY_SPLASH));
        } else {
            enterTheDragon();
        }
    }

    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Called when the installed app's version differs from the one that ran last (0 on a first
     * install); records the new one.
     */
    public void onVersionChange(int fromVersion, int toVersion) {
        Mowbly.getPreferenceService().setOldversionCode(toVersion);
    }

    protected boolean shouldOpenSplash() {
        return !Mowbly.taskComplete;
    }

    protected Intent getSplashIntent() {
        return new Intent(this, SplashActivity.class);
    }

    /**
     * Enters the app once the splash is done.
     */
    protected void enterTheDragon() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the splash, OK enters the app and anything else, such as cancelled or back, finishes
        // the activity.
        if (requestCode == Intents.getRequestCode(this, R.string.action_ACTIVITY_SPLASH)) {
            if (resultCode == RESULT_OK) {
                enterTheDragon();
            } else {
                finish();
            }
        } else {
            // Every other request code is passed to the feature binder.
            binder.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission util may be absent; when present, it and the binder both receive the
        // answer.
        if (Mowbly.getAndroidPermissionUtil() != null) {
            Mowbly.getAndroidPermissionUtil().onRuntimePermissionsResult(requestCode, permissions, grantResults);
        }
        binder.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Mowbly.setAppVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Mowbly.setAppVisible(false);
    }

    @Override
    public void onBackPressed() {
        // The active page decides what back does. PageFragment's default calls goBack.
        if (activeFragment != null) {
            activeFragment.onDeviceBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            // The detector sees every touch first, but its result is ignored, so views still
            // receive the event.
            mGestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The fragment reads the Page from the "page" argument in its onCreate.
     */
    protected PageFragment createPageFragment(Page page) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("page", page);
        PageFragment fragment = Mowbly.createPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens a page above the active one.
     */
    public void open(String name, String url, String data, String configuration) {
        Page page = Mowbly.createPage().setName(name).setUrl(url).setData(data).setConfiguration(configuration);
        if (activeFragment != null) {
            // The new page's parent is the currently active page, when there is one.
            page.setParentPage(activeFragment.getPage());
        }
        PageFragment fragment = createPageFragment(page);
        // The page name serves as both fragment tag and back-stack entry name; close relies on
        // this to find the new top fragment by tag. commitAllowingStateLoss lets this run after
        // state is saved. executePendingTransactions applies the change now, before activeFragment
        // and the binder switch to the new fragment.
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, name)
                .addToBackStack(name)
                .commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        fragmentsBundle.putString(name, url);
        activeFragment = fragment;
        binder.setFragment(fragment);
    }

    /**
     * Opens the in-app browser above the active page, which gets the browser's result.
     */
    public void openInAppBrowser(InAppPage page) {
        // Needs an active page. The browser fragment is pushed without becoming activeFragment and
        // without a binder change, so both still point at the page below it.
        page.setParent(activeFragment.getPage().getName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("page", page);
        InAppBrowserFragment fragment = new InAppBrowserFragment();
        fragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment, page.getName())
                .addToBackStack(page.getName())
                .commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Closes every page and opens this one. Returns false, opening nothing, while the activity
     * cannot change its fragments (behind the splash); the caller opens it later.
     */
    public boolean popAllAndOpen(String name, String url, String data, String configuration) {
        // Fragment changes are refused after state is saved, for example while the splash covers
        // this activity.
        if (fragmentManager.isStateSaved()) {
            return false;
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentsBundle.clear();
        activeFragment = null;
        open(name, url, data, configuration);
        return true;
    }

    /**
     * Closes the active page and shows the one below it.
     */
    public void close(boolean reopen) {
        // With no page open, closing does nothing.
        if (activeFragment == null) {
            return;
        }
        fragmentsBundle.remove(activeFragment.getPage().getName());
        fragmentManager.popBackStackImmediate();
        // The new top fragment is found by its back-stack entry name, which open also used as the
        // tag. When the stack is empty, activeFragment and the binder's fragment become null.
        int count = fragmentManager.getBackStackEntryCount();
        activeFragment = count > 0
                ? (PageFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count - 1).getName())
                : null;
        binder.setFragment(activeFragment);
    }

    public void goBack() {
        // Closes only if a page remains beneath; for the last page the activity finishes instead.
        // For example, a count of 2 closes down to 1, while a count of 1 finishes.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            close(false);
        } else {
            finish();
        }
    }

    /**
     * Starts the app again: drops every page and runs the start flow as on create.
     */
    public void restart() {
        // Views are dropped first so pages opened after the restart create and load new WebViews.
        // Services are attached before the start flow runs.
        clearPageViewsCache();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentsBundle.clear();
        activeFragment = null;
        attachServices();
        openSplashOrEnter();
    }

    /**
     * Joins the activity to the application's services: on create, and again after a restart has
     * made them anew.
     */
    protected void attachServices() {
    }

    public void openHomePage() {
    }

    public void clearPageViewsCache() {
        pageViewsCache.clear();
    }

    public FeatureBinder getBinder() {
        return binder;
    }

    public PageFragment getActiveFragment() {
        return activeFragment;
    }

    /**
     * Looks up by the tag that open gave the fragment; a null name gives null.
     */
    public PageFragment getFragmentByName(String name) {
        return name == null ? null : (PageFragment) fragmentManager.findFragmentByTag(name);
    }

    public PageView getPageViewByName(String name) {
        return pageViewsCache.get(name);
    }

    public Map<String, PageView> getPageViewsCache() {
        return pageViewsCache;
    }

    /**
     * Does nothing when no page is active or its view has not been made yet.
     */
    public void loadJavascriptOnCurrentPage(String script) {
        if (activeFragment != null && activeFragment.getPageView() != null) {
            activeFragment.getPageView().loadJavascript(script);
        }
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.mGestureDetector = gestureDetector;
    }

    /**
     * The base activity has no side menus; both getters return null.
     */
    public PageFragment getLeftHamburgerFragment() {
        return null;
    }

    public PageFragment getRightHamburgerFragment() {
        return null;
    }
}
