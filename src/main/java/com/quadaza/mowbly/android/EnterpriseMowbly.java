/*
 * Enterprise application class that extends the base Mowbly app. It records the system-level pack
 * directories, adds the enterprise feature set, takes the log level from policy, and exposes
 * static getters that pull services from the shared injector. Every injector-backed getter reads
 * the static injector field, so createInjector must have run first. restart removes accounts, data
 * and preferences, rebuilds the logger and injector, then reloads the page on the UI thread. The
 * system pack and the anonymous account are each built on first request and cached in static
 * fields.
 */
package com.quadaza.mowbly.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.feature.AccountManagerFeature;
import com.quadaza.mowbly.android.feature.BackgroundJSFeature;
import com.quadaza.mowbly.android.feature.BarcodeFeature;
import com.quadaza.mowbly.android.feature.BluetoothPrinterFeature;
import com.quadaza.mowbly.android.feature.BranchSDKFeature;
import com.quadaza.mowbly.android.feature.CalendarFeature;
import com.quadaza.mowbly.android.feature.EnterpriseCameraFeature;
import com.quadaza.mowbly.android.feature.EnterpriseContactsFeature;
import com.quadaza.mowbly.android.feature.EnterpriseDatabaseFeature;
import com.quadaza.mowbly.android.feature.EnterpriseFeatureBinder;
import com.quadaza.mowbly.android.feature.EnterpriseFileFeature;
import com.quadaza.mowbly.android.feature.EnterpriseFrameworkFeature;
import com.quadaza.mowbly.android.feature.EnterpriseGeoLocationFeature;
import com.quadaza.mowbly.android.feature.EnterpriseHttpFeature;
import com.quadaza.mowbly.android.feature.EnterpriseLogFeature;
import com.quadaza.mowbly.android.feature.EnterpriseMessageFeature;
import com.quadaza.mowbly.android.feature.EnterprisePageFeature;
import com.quadaza.mowbly.android.feature.EnterprisePreferencesFeature;
import com.quadaza.mowbly.android.feature.EnterprisePushNotificationFeature;
import com.quadaza.mowbly.android.feature.MobiletrackFeature;
import com.quadaza.mowbly.android.feature.NetworkFeature;
import com.quadaza.mowbly.android.feature.PackManagerFeature;
import com.quadaza.mowbly.android.feature.RuntimePermissionsFeature;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.feature.UIFeature;
import com.quadaza.mowbly.android.log.LogsPusher;
import com.quadaza.mowbly.android.push.PushNotificationManager;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.MowblyListFragment;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.util.CryptoUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.policy.PolicyStore;
import com.google.inject.Guice;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseMowbly extends Mowbly {
	
	/**
	 * Pack directories treated as system-level; null until configureSystemLevelPacks runs from
	 * configureApplication.
	 */
	protected ArrayList<String> systemLevelPacks;
	/**
	 * Built by the first getSystemPack call and reused afterwards; restart does not reset it, so
	 * it keeps the client space read at that time.
	 */
	protected static Pack systemPack;
	
	public static String SystemName = "system";
	/**
	 * Pack id given to the system pack; AnonymousName holds the same value as text.
	 */
	public static int AnonymousId = -1;
	public static String AnonymousName = "-1";
	protected static UserAccount anonymousAccount;
	public static String fromNotification = "fromNotification";
	
	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	protected void createInjector() {
		// Nulling first means that if module creation throws, injector is left null instead of
		// still pointing at the old graph. Subclasses override this to supply their own module,
		// and restart calls it to rebuild every binding.
		injector = null;
		injector = Guice.createInjector(new EnterpriseMowblyModule(applicationContext));
	}
	
	//Configure all system-level pack directories here.
	protected void configureSystemLevelPacks() {
		// A fresh list on each call, so calling again replaces the directories instead of
		// appending duplicates.
		systemLevelPacks = new ArrayList<String>();
		systemLevelPacks.add("/system");
	}
	
	@Override
	protected void configureLogger() {
		super.configureLogger();
	}
	
	@Override
	protected void configureApplication(){
		// Base configuration runs first, then the system pack list is filled.
		super.configureApplication();
		configureSystemLevelPacks();
	}
	
	/**
	 * Returns the app to a first-run state from a page: accounts removed, data wiped, preferences
	 * reset, logger and injector rebuilt, progress hidden, page reloaded. The logger and injector
	 * are rebuilt only after data and preferences are cleared.
	 */
	public static void restart(PageActivity pageActivity) {
		//Remove account if any and delete data. 
		AccountManager mAccountManager = AccountManager.get(pageActivity);
    	// The account type comes from the app's string resources. removeAccount is asynchronous
    	// and is given no callback, so this method does not wait for removal to finish.
    	Account[] mowblyAccounts = mAccountManager.getAccountsByType(pageActivity.getResources().getString(R.string.account_type));
    	// With a null or empty result the loop is skipped and the method goes straight to wiping
    	// data.
    	if (mowblyAccounts != null && mowblyAccounts.length > 0) {
    		for (Account mAccount : mowblyAccounts)
    			mAccountManager.removeAccount(mAccount, null, null);
		}
		
		//Delete all app data.
		getFileService().wipeData(false);
		//Reset preferences.
		((EnterprisePreferenceService) Mowbly.getPreferenceService()).restart();
		
		//Re-init logger and injector
		((Mowbly) pageActivity.getApplication()).configureLogger();
		((EnterpriseMowbly) pageActivity.getApplication()).createInjector();
		
		//Hide progress
		((UIFeature)((Mowbly)pageActivity.getApplication()).getFeatureBinder().get("ui")).hideProgress();
		
		//Reload main page.
		pageActivity.runOnUiThread(new Runnable() {
			
			// Everything before this runs on the caller's thread; only the page reload is posted
			// to the UI thread.
			@Override
			public void run() {
				// The view cache is cleared first so restart cannot pick up views held from before
				// the reset.
				pageActivity.clearPageViewsCache();
				pageActivity.restart();
			}
		});
	}
	
	/**
	 * Policy overrides the base level. A client-logs policy level of -1 keeps the level from
	 * super. Any other value, for example 3, is converted with Level.from(3). This requires the
	 * injector, since getPolicyStore reads it.
	 */
	protected Level getLogLevel() {
		Level loggerLevel = super.getLogLevel();
		int policyLevel = getPolicyStore().getClientLogsPolicy().getLogLevel();
		return (policyLevel != -1) ? Level.from(policyLevel) : loggerLevel;
	}
	
	@Override
	protected List<Feature> getFeatures() {
		// Appends to the list from the base class, so base features come first and the enterprise
		// ones follow in this order.
		List<Feature> features = super.getFeatures();
		features.add(new AccountManagerFeature());
		features.add(new BackgroundJSFeature());
		features.add(new BarcodeFeature());
		features.add(new BluetoothPrinterFeature());
		features.add(new BranchSDKFeature());
		features.add(new CalendarFeature());
		features.add(new EnterpriseCameraFeature());
		features.add(new EnterpriseContactsFeature());
		features.add(new EnterpriseDatabaseFeature());
		features.add(new EnterpriseFileFeature());
		features.add(new EnterpriseFrameworkFeature());
		features.add(new EnterpriseGeoLocationFeature());
		features.add(new EnterpriseHttpFeature());
		features.add(new EnterpriseLogFeature());
		features.add(new EnterpriseMessageFeature());
		features.add(new EnterprisePageFeature());
		features.add(new EnterprisePreferencesFeature());
		features.add(new EnterprisePushNotificationFeature());
		features.add(new MobiletrackFeature());
		features.add(new NetworkFeature());
		features.add(new PackManagerFeature());
		features.add(new RuntimePermissionsFeature());
		return features;
	}
	
	/**
	 * Returns a new binder on every call.
	 */
	public FeatureBinder getJsNativeInterface(){
    	return new EnterpriseFeatureBinder();
    }
    
	public Class getPageActivityClass(){
    	return EnterprisePageActivity.class;
    }
	
	/**
	 * Each getter below asks the static injector for its type on every call. Whether the same
	 * instance comes back depends on the module's scopes.
	 */
	public static SystemService getSystemManager(){
		return injector.getInstance(SystemService.class);
	}
	
	public static PackManager getPackManager(){
		return injector.getInstance(PackManager.class);
	}
	
	public static ApiService getApiService(){
		return injector.getInstance(ApiService.class);
	}
	
	public static UserAccountManager getUserAccountManager() {
		return injector.getInstance(UserAccountManager.class);
	}
	
	public static PolicyStore getPolicyStore() {
		return injector.getInstance(PolicyStore.class);
	}
	
	public static AnalyticsTracker getAnalyticsTracker() {
		return injector.getInstance(AnalyticsTracker.class);
	}
	
	public static AccountRemover getAccountRemover() {
		return injector.getInstance(AccountRemover.class);
	}
	
	public static LogsPusher getLogsPusher() {
		return injector.getInstance(LogsPusher.class);
	}
	
	public static PushNotificationManager getPushNotificationManager() {
		return injector.getInstance(PushNotificationManager.class);
	}
	
	public static CryptoUtils getCryptoUtils() {
		return injector.getInstance(CryptoUtils.class);
	}
	
	public static CryptoEnterpriseFileService getCryptoEnterpriseFileService(){
		return injector.getInstance(CryptoEnterpriseFileService.class);
	}
	
	/**
	 * Resolves the same type as getCryptoEnterpriseFileService, so both return whatever the
	 * injector binds for CryptoEnterpriseFileService.
	 */
	public static CryptoEnterpriseFileService getPolicyBasedEnterpriseFileService(){
		return injector.getInstance(CryptoEnterpriseFileService.class);
	}
	
	/**
	 * Delegates with a null second argument; a PackException from the account manager passes
	 * straight to the caller.
	 */
	public static void clearAccountRelatedData(UserAccount account) throws PackException {
		getUserAccountManager().clearAccountData(account, null);
	}
	
	public ArrayList<String> getSystemLevelPacks(){
		return systemLevelPacks;
	}
	
	public static Pack getSystemPack() {
		// Built once with name SystemName, id AnonymousId (-1), the client space from the current
		// preference service, and no policy.
		if(systemPack == null) {
			systemPack = new Pack();
			systemPack.setName(SystemName);
			systemPack.setPackId(AnonymousId);
			systemPack.setSpace(((EnterprisePreferenceService)getPreferenceService()).getClientSpace());
			systemPack.setPolicy(null);
		}
		return systemPack;
	}
	
	public static String getClientSpace() {
		// Read fresh from preferences on every call, unlike the space cached in the system pack.
		return ((EnterprisePreferenceService)getPreferenceService()).getClientSpace();
	}
	
	/**
	 * 
	 * @return true if the service URL is not set, false otherwise.
	 */
	public static boolean hasServiceEndpoint() {
		// TextUtils.isEmpty counts both a null and a zero-length URL as not set.
		return TextUtils.isEmpty(((EnterprisePreferenceService)getPreferenceService()).getServiceUrl());
	}
	
	public static UserAccount getAnonymousAccount() {
		// Created once with AnonymousName as both constructor arguments and then cached; restart
		// does not clear it.
		if(anonymousAccount == null) 
			anonymousAccount = new UserAccount(AnonymousName, AnonymousName);
		return anonymousAccount;
	}
	
	//Supports fragments in the Mowbly app.
	public static MowblyListFragment createMowblyListFragment(){
		// Taken from the injector so the fragment's dependencies are injected. After restart, the
		// rebuilt injector supplies fragments wired to the new bindings.
		return injector.getInstance(MowblyListFragment.class);
	}
	
}
