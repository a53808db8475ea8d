/*
 * Hosts the enterprise page flow. On creation it wires the account, pack, system and push
 * services, registers a prioritised receiver for push broadcasts, and preloads either the home
 * page or the add-account page, depending on whether an active account exists. After the splash
 * screens, enterTheDragon either replays a navigation stored in currentAction or calls startApp.
 * startApp checks the active account's auth token with the platform AccountManager and routes to
 * the home, accounts or add-account page. Account callbacks, inbox messages and push wipe commands
 * feed back into the same page-opening methods. Pages whose configuration declares a list type get
 * a list fragment built from JSON, with list adapters and views cached by key.
 */
package com.quadaza.mowbly.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.AccountActivityListener;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.gcm.GcmManager;
import com.quadaza.mowbly.android.gcm.PushNotificationReceiver;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.PushNotificationListener;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.LocationService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.android.tasks.EnterpriseApplicationBackgroundTasks;
import com.quadaza.mowbly.android.tasks.EnterpriseApplicationForegroundTasks;
import com.quadaza.mowbly.android.tasks.EnterprisePagesPreloadTask;
import com.quadaza.mowbly.android.tasks.PolicyEnterpriseApplicationForegroundTasks;
import com.quadaza.mowbly.android.tasks.PreloadPageCompleteHandler;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own push and account listener: attachServices registers this instance with the user
 * account manager and the push notification manager, so the callbacks below run on whatever thread
 * those managers use. Each callback that changes pages moves that work onto the UI thread.
 */
@TargetApi(22)
public class EnterprisePageActivity extends PageActivity implements PushNotificationListener, AccountActivityListener {

    protected static final Logger logger = Logger.getLogger();

    /**
     * Created in attachServices as the policy-based variant. It runs on resume and also supplies
     * the PIN timeout check and pack update checks.
     */
    protected EnterpriseApplicationForegroundTasks applicationForegroundTasks;
    /**
     * Created in onCreate and run when the activity is paused and after an account is deleted.
     */
    private EnterpriseApplicationBackgroundTasks applicationBackgroundTasks;

    protected SystemService systemService;

    /**
     * Holds the last token peeked for the active account. A missing token becomes an empty string,
     * so invalidateAuthToken never receives null.
     */
    protected String authToken = "";

    protected UserAccountManager accountManager;

    protected PackManager packService;
    private GcmManager gcmManager;
    /**
     * Request code matched in onRequestPermissionsResult to start location tracking.
     */
    public static final int GEO_LOCATION_PERMISSION_CODE = 1;
    /**
     * Navigation still waiting to happen. The open methods set it, and clear it only when
     * popAllAndOpen reports success. enterTheDragon replays a leftover value and then clears it.
     */
    protected Actions currentAction = null;
    /**
     * Stops a second PIN page from being stacked. Only closePinPage resets it.
     */
    private boolean isPinPageOpen = false;
    /**
     * Set when either splash intent is built. While it is false, enterTheDragon shows the default
     * splash before doing any routing.
     */
    private boolean isDefaultSplashShown = false;
    private BroadcastReceiver pushNotificationReceiver;
    private ProgressDialog wipeDataProgressDialog;
    /**
     * Value of the configuration's "type" key that makes createPageFragment build a list fragment.
     */
    private static final String LIST = "mowbly_list";
    /**
     * Both list caches are created in onStart if they are absent, and are replaced by empty maps
     * in clearPageViewsCache.
     */
    protected HashMap<String, MowblyListAdapter> mowblyListAdaptersCache;
    protected HashMap<String, View> listViewsCache;

    /**
     * Preload callback. Preloading the home or add-account page sets Mowbly.taskComplete, which
     * shouldOpenSplash reads to decide whether the splash is still needed. The preloaded page is
     * then announced to the page currently shown.
     */
    public PreloadPageCompleteHandler tHandler = new PreloadPageCompleteHandler() {
        @Override
        public void onPreloadComplete(Page page) {
            String pageName = page.getName();
            if (pageName.equals(getString(R.string.page_add_account_name)) || pageName.equals(getString(R.string.page_home_name))) {
                Mowbly.taskComplete = true;

            }
            JsonObject obj = new JsonObject();
            obj.addProperty("url", page.getUrl());
            obj.addProperty("name", pageName);
            String data = page.getData();
            if (data != null) {
                // Page data must be JSON object text, because Gson's getAsJsonObject throws for
                // arrays or primitives.
                obj.add("data", new JsonParser().parse(data).getAsJsonObject());
            }
            if (activeFragment != null && activeFragment.getPage() != null) {
                String activeFragmentName = activeFragment.getPage().getName();
                PageView pageView = getPageViewByName(activeFragmentName);
                if (pageView != null) {
                    // For a page named "Home" at url "home.html" with no data, the script is
                    // __mowbly__._onPagePreload({"url":"home.html","name":"Home"}). Nothing is
                    // sent if no page is active or its view is not cached.
                    String script = "__mowbly__._onPagePreload(" + obj + ")";
                    pageView.loadJavascript(script);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Services are attached before super.onCreate, so fields such as systemService and
        // accountManager are set before any code in the parent's onCreate runs.
        attachServices();
        gcmManager = GcmManager.get(this);
        super.onCreate(savedInstanceState);
        EnterpriseMowbly.setPageActivity(this);

        gcmManager.setup();
        if (pushNotificationReceiver == null) {
            pushNotificationReceiver = new PushNotificationActivityReceiver();
        }
        IntentFilter intentFilter =
            new IntentFilter(Intents.getIntentString(this, R.string.intent_PUSH_NOTIFICATION));
        // For an ordered broadcast, priority 2 delivers this receiver ahead of lower-priority
        // receivers, which lets it cancel the result or abort the broadcast.
        intentFilter.setPriority(2);
        registerReceiver(pushNotificationReceiver, intentFilter);

        applicationBackgroundTasks = new EnterpriseApplicationBackgroundTasks();
        // Preloading happens only once the system is installed. Otherwise taskComplete is left
        // unchanged, and shouldOpenSplash still asks for the splash because the system is not
        // installed.
        if (systemService.isSystemInstalled()) {
            ArrayList<Page> pageList = new ArrayList<Page>();
            // The page to preload matches the first page startApp is likely to open: home for a
            // user with an active account, add-account otherwise.
            if (accountManager.getActiveAccount() != null) {
                Page page = Mowbly.createPage();
                page.setName(getString(R.string.page_home_name))
                    .setUrl(getString(R.string.page_home_url));
                pageList.add(page);
            } else {
                Page page = Mowbly.createPage();
                page.setName(getString(R.string.page_add_account_name))
                    .setUrl(getString(R.string.page_add_account_url));
                pageList.add(page);
            }
            EnterprisePagesPreloadTask.getInstance().preload(pageList, tHandler);
        }
        Log.e("", "End configure");

    }

    @Override
    protected void attachServices() {
        packService = EnterpriseMowbly.getPackManager();
        accountManager = EnterpriseMowbly.getUserAccountManager();
        // Registering this activity is what makes the account callbacks further down fire.
        accountManager.attachListener(this);
        packService.attachListener(new JavascriptPackEventListener(this));
        this.applicationForegroundTasks = new PolicyEnterpriseApplicationForegroundTasks(this);
        systemService = EnterpriseMowbly.getSystemManager();
        EnterpriseMowbly.getPushNotificationManager().setPushNotificationListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EnterpriseMowbly.isRootedDevice();

        // Boolean.parseBoolean is true only for the text "true" in any case, so any other resource
        // value disables foreground tasks. The else branch clears the internal-activity flag, so
        // the next normal resume runs the tasks again.
        if (!IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY && Boolean.parseBoolean(getString(R.string.checkServerForUpdates))) {
            if (activeFragment != null) {
                activeFragment.getPage();
                // Back in the foreground: the due tasks, then the PIN check of the active account.
                applicationForegroundTasks.run();
                // Without an active account there is no PIN to time out, so the check is skipped.
                if (accountManager.getActiveAccount() != null) {
                    applicationForegroundTasks.pinTimeOutCheck();
                }
            }
        } else {
            IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume but leaves the internal-activity flag set, so the following onResume
        // can see it and reset it.
        if (!IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY && Boolean.parseBoolean(getString(R.string.checkServerForUpdates))) {
            applicationBackgroundTasks.run();
        }
    }

    @Override
    protected boolean shouldOpenSplash() {
        // Shows the splash unless the app is returning from one of its own activities and at least
        // one condition holds: system not installed, update available, or preload not complete.
        // For example, installed with no update but taskComplete false gives true.
        return !IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY && (!systemService.isSystemInstalled() || systemService.isUpdateAvailable() || !Mowbly.taskComplete);
    }

    @Override
    protected Intent getSplashIntent() {
        // Both splash intents set the flag, so after either splash has been requested,
        // enterTheDragon goes on to routing.
        isDefaultSplashShown = true;
        Intent intent = new Intent(this, EnterpriseSplashActivity.class);
        return intent;
    }

    protected Intent getDefaultSplashIntent() {
        isDefaultSplashShown = true;
        Intent intent = new Intent(this, DefaultSplashActivity.class);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Disable the normal behavior of onSaveInstanceState().
    }


    @Override
    protected void enterTheDragon() {

        // Returning from an internal activity keeps the current page and skips both the splash and
        // the routing.
        if (IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY) {
            return;
        }

        //Show landing page
        if (!isDefaultSplashShown) {
            Intent intent = getDefaultSplashIntent();
            // The request code comes from the splash action resource, so results from the splash
            // can be told apart from other activity results.
            this.startActivityForResult(intent, Intents.getRequestCode(this, R.string.action_ACTIVITY_SPLASH));
            overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_in);

        } else {
            // Google Play services are checked before any page is opened.
            gcmManager.checkPlayServices();
            if (currentAction != null) {
                switch (currentAction) {
                    case ADDACCOUNT:
                        openAddAccountPage();
                        break;
                    case ACCOUNTS:
                        openAccountsPage();
                        break;
                    case HOME:
                        openHomePage();
                        break;
                }
                // Cleared here even though the open method may have set it again, so the next call
                // falls through to startApp.
                currentAction = null;
            } else {

                startApp();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only a Boolean true matches, because equals(true) compares against the boxed
            // Boolean. A String "true" in the extras is ignored.
            Object fromNotification = extras.get(EnterpriseMowbly.fromNotification);
            if (fromNotification != null && fromNotification.equals(true)) {
                if (activeFragment != null && activeFragment.getPageView() != null) {
                    // With a page on screen, the page is told at once. Otherwise the preference
                    // service records the flag so it can be picked up later.
                    loadJavascriptOnCurrentPage("__mowbly__._onOpenFromNotification();");
                } else {
                    ((EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService()).setOpenedFromNotification();
                }
            }
        }

    }

    @SuppressLint("NewApi")
    public void startApp() {

        // Three routes: an account is active, so its token is checked; accounts exist but none is
        // active, so the accounts page opens; there are no accounts, so the add-account page
        // opens.
        if (accountManager.getAccounts().size() > 0) {
            final UserAccount account = accountManager.getActiveAccount();
            if (account != null) {

                final AccountManager accmanager = AccountManager.get(getApplicationContext());
                final Account acc = accountManager.getNativeAccountByName(account.getUsername());
                // peekAuthToken returns only the cached token, or null, without contacting the
                // authenticator.
                authToken = accmanager.peekAuthToken(acc, "authtoken");
                if (authToken == null) {
                    authToken = "";
                }
                // Removing the cached token from the platform cache means the token request below
                // cannot be answered from that cache.
                accmanager.invalidateAuthToken(getString(R.string.account_type), authToken);
                accountManager.getNativeAuthToken(account, new AccountManagerCallback<Bundle>() {
                    @Override
                    @TargetApi(22)
                    public void run(AccountManagerFuture<Bundle> result) {
                        Bundle bundle;
                        try {
                            bundle = result.getResult();
                            // A KEY_INTENT in the result means the authenticator needs user
                            // interaction, so the user is sent to add the account again.
                            if(bundle.containsKey(AccountManager.KEY_INTENT)) {
                                openAddAccountPage();
                            } else {
                                logger.info("AccountManager", "Authenticated " + account + " found");
                                packService.setAccount(account);
                                // Home opens only if no page is shown yet and the status of the
                                // account currently active in the user account manager is false.
                                // Otherwise the existing page stays.
                                if(activeFragment == null && !EnterpriseMowbly.getUserAccountManager().getActiveAccount().getStatus()) {
                                    account.setNewAccount(false);
                                    openHomePage();
                                }
                            }
                        } catch (OperationCanceledException e) {
                            // Cancellation or an authenticator error removes the platform account
                            // before asking the user to add it again. removeAccountExplicitly
                            // needs API level 22, which the TargetApi annotations declare.
                            accmanager.removeAccountExplicitly(acc);
                            openAddAccountPage();
                        } catch (AuthenticatorException e) {
                            accmanager.removeAccountExplicitly(acc);
                            openAddAccountPage();
                        } catch (IOException e) {
                            // A network failure keeps the account.
                            openAddAccountPage();
                        }
                    }

                });
            } else {
                if (activeFragment == null) {
                    // The callback opens the accounts page whatever the result of adding the
                    // account, and only when no page is shown yet.
                    accountManager.addNativeAccount(new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> result) {
                            logger.debug("AccountManager", "No Active account found, opening accounts page");
                            openAccountsPage();
                        }
                    });
                }
            }
        } else {

            if (activeFragment == null) {
                // As above, but with no accounts at all the user lands on the add-account page.
                accountManager.addNativeAccount(new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> result) {
                        logger.debug("AccountManager", "No Authenticated account found, opening add account page");
                        openAddAccountPage();
                    }
                });
            }
        }
    }

    @Override
    public void onAccountUpdated(UserAccount account) {
    }

    @Override
    public void onAccountDeleted(UserAccount account, final boolean isCurrentAccountDeleted) {
        if(activeFragment != null && activeFragment.getPage() != null) {
            // The exit from the current page is recorded against the account that is active when
            // the callback runs.
            EnterpriseMowbly.getAnalyticsTracker().trackPageExits(accountManager.getActiveAccount(), (EnterprisePage)activeFragment.getPage());
        }
        // Background tasks run immediately, on the callback's own thread, before the page change
        // is posted.
        applicationBackgroundTasks.run();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no accounts left the user goes to add-account. With the active account
                // deleted and others remaining, the user picks from the accounts page. Otherwise
                // the current page stays.
                if (accountManager.getAccounts().size() == 0) {
                    openAddAccountPage();
                } else if (isCurrentAccountDeleted) {
                    openAccountsPage();
                }
            }
        });
    }

    @Override
    public void onClearAccountData(UserAccount account) {
        
    }

    @Override
    public void onClearActiveAccount(UserAccount account) {
    }

    @Override
    public void onAccountAdded(UserAccount account) {
        EnterpriseMowbly.getAnalyticsTracker().trackAccountLogin(account);
    }

    @Override
    public void onSetActiveAccount(final UserAccount oldAccount, final UserAccount newAccount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activeFragment = null;
                if (oldAccount == null) {
                    startApp();
                } else {
                    restart();
                }
            }
        });
    }

    @Override
    protected PageFragment createPageFragment(Page page) {
        // The page always travels to the fragment as a parcelable argument under "page", whichever
        // fragment type is built.
        Bundle bundle = new Bundle();
        bundle.putParcelable("page", page);
        PageFragment fragment = null;
        String config = page.getConfiguration();
        fragment = null;
        if (!TextUtils.isEmpty(config)) {

            // For a list page the configuration must contain list_config with dbPath, dbQuery,
            // leftImage, titles and subtitles; a missing key leaves get returning null and the
            // chained call throwing. rightImage, rightAction and typeface are optional. Example:
            // {"type":"mowbly_list","list_config":{"dbPath":"a.db","dbQuery":"select...","leftImage":"l.png","titles":["t"],"subtitles":["s"]}}.
            JsonObject obj = new JsonParser().parse(config).getAsJsonObject();
            JsonElement type = obj.get("type");
            if (type != null && type.getAsString().equals(LIST)) {
                fragment = EnterpriseMowbly.createMowblyListFragment();
                ((MowblyListFragment) fragment).setDbPath(obj.getAsJsonObject("list_config").get("dbPath").getAsString());
                ((MowblyListFragment) fragment).setDbQuery(obj.getAsJsonObject("list_config").get("dbQuery").getAsString());
                ((MowblyListFragment) fragment).setLeftImage(obj.getAsJsonObject("list_config").get("leftImage").getAsString());
                JsonElement rightImage =  obj.getAsJsonObject("list_config").get("rightImage");
                if (rightImage != null)
                    ((MowblyListFragment) fragment).setRightImage(rightImage.getAsString());
                JsonElement rightAction = obj.getAsJsonObject("list_config").get("rightAction");
                if (rightAction != null)
                    ((MowblyListFragment) fragment).setRightAction(rightAction.getAsBoolean());
                ((MowblyListFragment) fragment).setTitles(getAsStringArray(obj.getAsJsonObject("list_config").get("titles").getAsJsonArray()));
                ((MowblyListFragment) fragment).setSubtitles(getAsStringArray(obj.getAsJsonObject("list_config").get("subtitles").getAsJsonArray()));
                JsonElement typeface = obj.getAsJsonObject("list_config").get("typeface");
                if(typeface != null)
                    ((MowblyListFragment) fragment).setTypeface(Typeface.createFromFile(typeface.getAsString()));
            }

        }
        // An empty configuration, or any type other than the list type, falls back to a plain page
        // fragment.
        if(fragment == null)
            fragment = Mowbly.createPageFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Converts element by element; for ["a","b"] it returns {"a","b"}. A non-primitive element
     * makes getAsString throw, and an empty array gives an empty array.
     */
    public String[] getAsStringArray(JsonArray array) {
        String[] result = new String[array.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = array.get(i).getAsString();
        return result;
    }

    @Override
    public void openHomePage() {
        final String title = getResources().getString(R.string.page_home_name);
        final String url = getResources().getString(R.string.page_home_url);
        String configuration = getResources().getString(R.string.page_home_configuration);
        currentAction = Actions.HOME;
        // When popAllAndOpen returns false, HOME stays pending, so enterTheDragon can open the
        // page later.
        if (popAllAndOpen(title, url, null, configuration)) {
            currentAction = null;
        }
    }

    public void openAddAccountPage() {
        final String title = getResources().getString(R.string.page_add_account_name);
        final String url = getResources().getString(R.string.page_add_account_url);
        final String configuration = getResources().getString(R.string.page_addaccount_configuration);
        currentAction = Actions.ADDACCOUNT;
        // Same pending-action pattern as openHomePage, with ADDACCOUNT.
        if (popAllAndOpen(title, url, null, configuration)) {
            currentAction = null;
        }
    }

    public void openAccountsPage() {
        String title = getResources().getString(R.string.page_accounts_name);
        String url = getResources().getString(R.string.page_accounts_url);
        String configuration = getResources().getString(R.string.page_accounts_configuration);
        currentAction = Actions.ACCOUNTS;
        // Same pending-action pattern, with ACCOUNTS.
        if (popAllAndOpen(title, url, null, configuration)) {
            currentAction = null;
        }
    }

    public void openPinPage(JsonObject activeFragmentConfig) {

        if(!isPinPageOpen) {
            isPinPageOpen = true;
            String title = getResources().getString(R.string.page_pin_name);
            String url = getResources().getString(R.string.page_pin_url);
            int attempts;
            // A PIN info string of "null" means no attempts are recorded, so the count starts at
            // zero.
            if (EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinInfoString().equals("null")) {
                attempts = 0;
            } else {
                attempts = EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinAttempts();
            }
            Constraint constraint = EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("max_attempts");
            String value = getResources().getString(R.string.pin_policy_max_attempts);
            // The cloud policy's max_attempts constraint takes precedence over the resource
            // default. With a limit of 5 and 2 attempts used, attemptsLeft in the page data is 3.
            // A non-numeric limit makes parseInt throw.
            String attemptsLeft = constraint != null ? String.valueOf(constraint.getCloudValue()) : value;
            int difference = Integer.parseInt(attemptsLeft) - attempts;

            // The active page's configuration is embedded as config, so the PIN page has the
            // original page's settings. A null argument is written as the JSON literal null.
            String pageConfig = "{\"page\":\"Pin\", \"data\":{\"attemptsLeft\":" + difference + ", \"config\":" + activeFragmentConfig + "},\"notifications\":[]}";
            open(title, url, pageConfig, null);
        }
    }

    public void closePinPage() {
        isPinPageOpen = false;
        // If other page views are cached, the PIN page is simply closed. If it was the only page,
        // it is removed from both caches and the back stack, and home is opened fresh.
        if(pageViewsCache.size() > 1) {
            close(true);
        }
        else {
            pageViewsCache.remove(activeFragment.getPage().getName());
            fragmentsBundle.remove(activeFragment.getPage().getName());
            fragmentManager.popBackStack();
            activeFragment = null;
            open(getResources().getString(R.string.page_home_name), getResources().getString(R.string.page_home_url), null, getResources().getString(R.string.page_home_configuration));
        }
    }

    public void checkForPackUpdates() {
        applicationForegroundTasks.checkForPackUpdates();
    }

    /**
     * The caches are created only when missing, so adapters and views kept across a stop and start
     * survive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mowblyListAdaptersCache == null) {
            mowblyListAdaptersCache = new HashMap<String, MowblyListAdapter>();
        }

        if (listViewsCache == null) {
            listViewsCache = new HashMap<String, View>();
        }
    }

    @Override
    public void clearPageViewsCache() {
        super.clearPageViewsCache();
        // The list caches are replaced along with the page views, so stale adapters and views are
        // not reused.
        mowblyListAdaptersCache = new HashMap<String, MowblyListAdapter>();
        listViewsCache = new HashMap<String, View>();
    }

    public HashMap<String, MowblyListAdapter> getMowblyListAdaptersCache() {
        return mowblyListAdaptersCache;
    }

    public MowblyListAdapter getMowblyListAdapterFromCache(String key) {
        // Returns null for a key with no entry. A put with an existing key replaces the earlier
        // adapter.
        return mowblyListAdaptersCache.get(key);
    }

    public void putMowblyListAdapterInCache(String key, MowblyListAdapter adapter) {
        mowblyListAdaptersCache.put(key, adapter);
    }

    public HashMap<String, View> getMowblyListViewsCache() {
        return listViewsCache;
    }

    public View getMowblyListViewFromCache(String key) {
        // Same lookup rules as the adapter cache, for views.
        return listViewsCache.get(key);
    }

    public void putMowblyListViewInCache(String key, View view) {
        listViewsCache.put(key, view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pushNotificationReceiver != null) {
            // Unregisters the receiver that onCreate registered.
            unregisterReceiver(pushNotificationReceiver);
        }
    }

    /**
     * Navigation targets that can be left pending in currentAction.
     */
    protected enum Actions {
        ADDACCOUNT,
        ACCOUNTS,
        HOME
    }


    @Override
    public void onReceive(final InboxMessage msg) {
        // Messages that arrive while no page is active are dropped.
        if (activeFragment == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The home page gets every message, flagged true. Other pages receive only
                // messages from their own pack, flagged false.
                if (activeFragment.getPage().getName().equals(getString(R.string.page_home_name))) {
                    EnterprisePageFragment fragment = (EnterprisePageFragment) activeFragment;
                    fragment.onPushNotificationReceived(msg, true);
                    return;
                }
                Pack pack = ((EnterprisePageFragment) activeFragment).getPack();
                if (pack == null) {
                    return;
                }
                int spaceNum = msg.getSpace();
                long packId = msg.getPackId();
                // Space code 0 maps to "dev", 1 to "test", and any other number to "prod". For
                // example, space 2 with packId 42 reaches a page whose pack has id 42 in "prod".
                String space = spaceNum == 0 ? "dev"
                    : spaceNum == 1 ? "test" : "prod";
                if (packId == pack.getPackId() && space.equals(pack.getSpace())) {
                    EnterprisePageFragment fragment = (EnterprisePageFragment) activeFragment;
                    fragment.onPushNotificationReceived(msg, false);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GEO_LOCATION_PERMISSION_CODE:
                // An empty grantResults array, as for a cancelled request, is treated as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationService.getInstance().startLocationTracking();
                } else {
                    logger.error("", "Location permission denied");
                }
        }
        // The parent still receives every request code, including location.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void showWipeDataProgressDialog() {
        // Indeterminate and not cancellable, so the user cannot dismiss it while the wipe runs.
        wipeDataProgressDialog = ProgressDialog.show(this, "Data Wipe", null, true, false);
    }

    protected void hideWipeDataProgressDialog() {
        if (wipeDataProgressDialog != null) {
            wipeDataProgressDialog.dismiss();
        }
    }

    /**
     * Receiver registered in onCreate that applies push actions inside this activity.
     */
    private class PushNotificationActivityReceiver extends PushNotificationReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // Handled here: the push service's own receiver, last in order, leaves it.
            setResultCode(RESULT_CANCELED);
        }

        @Override
        protected void performWipeAction(Context context, Bundle extras) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWipeDataProgressDialog();
                }
            });
            super.performWipeAction(context, extras);
            abortBroadcast();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Override
        protected void onWipeDataComplete() {
            super.onWipeDataComplete();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideWipeDataProgressDialog();
                }
            });
        }
    }

    public void clearPageViewsCache(final Pack pack) {
        final ArrayList<String> keysList = new ArrayList<String>();
        // Each cached view is checked on the UI thread. A view whose URL contains the pack name is
        // emptied, pointed at about:blank and its key collected; the match is by substring, so
        // pack "crm" also matches a URL containing "crm2".
        for (final String key : pageViewsCache.keySet()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PageView view = pageViewsCache.get(key);
                    if (view != null && view.getUrl().contains(pack.getName())) {
                        view.clearCache(true);
                        view.load("about:blank");
                        keysList.add(key);
                    }
                }
            });

        }
        // Collected keys are removed from the page view cache.
        for (int i = 0; i < keysList.size(); i++) {
            String key = keysList.get(i);
            pageViewsCache.remove(key);
        }

    }
}
