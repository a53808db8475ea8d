/*
 * Starts the framework in onCreate: it builds one Guice injector from MowblyModule, points the
 * static Logger at the database and rotating-file handlers, and binds the features from
 * getFeatures to a single FeatureBinder. The rest of the app reaches this state only through
 * static members, so every static getter that uses the injector depends on onCreate having run
 * first. The page activity, the permission helper and the visibility flag are plain static slots
 * that other classes fill through their setters; nothing in this class sets them. Subclasses
 * change the set-up by overriding the protected steps, such as getFeatures, getLogLevel or
 * createInjector.
 */
package com.quadaza.mowbly.android;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.quadaza.mowbly.android.background.feature.BackgroundJSPreferencesFeature;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.feature.UIFeature;
import com.quadaza.mowbly.android.log.handler.DatabaseHandler;
import com.quadaza.mowbly.android.log.handler.RotatingFileHandler;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.MowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.android.util.AndroidPermissionUtil;
import com.quadaza.mowbly.android.util.AndroidUtils;
import com.quadaza.mowbly.android.util.DownloadUtil;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.LoggerFactory;
import com.quadaza.mowbly.log.layout.Layout;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: builds the injector, the logger and the feature binder, and gives static
 * access to the services and to the page activity.
 */
public class Mowbly extends Application {

	private static final String TAG = "Mowbly";

	/**
	 * Created once in createInjector. Each static getter below asks it again on every call, so
	 * unscoped types come back as new instances, while the module's singletons (NetworkService,
	 * GsonUtils) are shared.
	 */
	protected static Injector injector;
	/**
	 * Set to this Application in onCreate; features use it for content resolvers and contexts when
	 * no activity is at hand.
	 */
	public static Context applicationContext;
	/** True once the first page (home or add account) has been preloaded. */
	public static boolean taskComplete = false;

	/**
	 * The binder built by configureApplication; null until onCreate has bound the features.
	 */
	private static FeatureBinder featureBinder;
	private static PageActivity pageActivity;
	private static boolean appVisible = false;
	private static AndroidPermissionUtil androidPermissionUtil;
	/**
	 * Built when the class loads, outside the injector, so each of these two utilities is one
	 * object for the whole process.
	 */
	private static final AndroidUtils androidUtils = new AndroidUtils();
	private static final DownloadUtil downloadUtils = new DownloadUtil();

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		// The three steps must keep this order: configureLogger and configureApplication both read
		// the injector, and the logger also needs the FileService that the injector supplies.
		createInjector();
		configureLogger();
		configureApplication();
	}

	protected void createInjector() {
		injector = Guice.createInjector(new MowblyModule(applicationContext));
	}

	/**
	 * Log events go to the log database and, formatted by the layout, to the rotating logs file.
	 */
	protected void configureLogger() {
		// Dropping existing handlers first keeps a second call from adding the database and file
		// handlers twice.
		Logger.removeAllHandlers();
		Logger.setLoggerFactory(injector.getInstance(LoggerFactory.class));
		Logger.setLevel(getLogLevel());
		Logger.addHandler(injector.getInstance(DatabaseHandler.class));
		// The logs file comes from the injected FileService, so the injector must already exist.
		File logsFile = getFileService().getLogsFile();
		try {
			RotatingFileHandler fileHandler = new RotatingFileHandler(logsFile.getAbsolutePath());
			fileHandler.setLayout(injector.getInstance(Layout.class));
			Logger.addHandler(fileHandler);
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, logging goes on with the database handler alone, and
			// this error is written through it.
			Logger.getLogger().error(TAG, "Cannot open the logs file " + logsFile + ": " + e.getMessage());
		}
	}

	/**
	 * Re-reads getLogLevel, so a subclass whose level can change calls this to apply the new one.
	 */
	public void updateLogLevel() {
		Logger.setLevel(getLogLevel());
	}

	/**
	 * Always DEBUG here; a subclass overrides this to log less.
	 */
	protected Level getLogLevel() {
		return Level.DEBUG;
	}

	/**
	 * Binding stores each feature in the binder's map under its name, so a later feature with the
	 * same name replaces an earlier one.
	 */
	protected void configureApplication() {
		featureBinder = getJsNativeInterface();
		for (Feature feature : getFeatures()) {
			featureBinder.bind(feature);
		}
	}

	/**
	 * The features bound to the page binder, one under each JS name.
	 */
	protected List<Feature> getFeatures() {
		List<Feature> features = new ArrayList<Feature>();
		features.add(new UIFeature());
		return features;
	}

	/**
	 * Returns a new binder on each call; configureApplication keeps the one it gets in
	 * featureBinder, and a subclass can override this to supply its own binder type.
	 */
	public FeatureBinder getJsNativeInterface() {
		return new FeatureBinder();
	}

	public Class getPageActivityClass() {
		return PageActivity.class;
	}

	public static FeatureBinder getFeatureBinder() {
		return featureBinder;
	}

	/**
	 * The features a background JS task can call.
	 */
	public static List<Feature> getBackgroundJSFeatures() {
		List<Feature> features = new ArrayList<Feature>();
		features.add(new BackgroundJSPreferencesFeature());
		return features;
	}

	/**
	 * Each call asks the injector again, so whether callers share an instance depends on the scope
	 * of that type's binding.
	 */
	public static <T> T getService(Class<T> type) {
		return injector.getInstance(type);
	}

	public static FileService getFileService() {
		return injector.getInstance(FileService.class);
	}

	public static PreferenceService getPreferenceService() {
		return injector.getInstance(PreferenceService.class);
	}

	public static NetworkService getNetworkService() {
		return injector.getInstance(NetworkService.class);
	}

	public static MowblyFileServiceUtil getMowblyFileServiceUtil() {
		return injector.getInstance(MowblyFileServiceUtil.class);
	}

	public static GsonUtils getGsonUtils() {
		return injector.getInstance(GsonUtils.class);
	}

	/**
	 * Goes through GsonUtils, which the module provides as a singleton, so every caller shares one
	 * Gson.
	 */
	public static Gson getGson() {
		return getGsonUtils().getGson();
	}

	public static AndroidUtils getAndroidUtils() {
		return androidUtils;
	}

	public static DownloadUtil getDownloadUtils() {
		return downloadUtils;
	}

	public static PageActivity getPageActivity() {
		return pageActivity;
	}

	public static void setPageActivity(PageActivity activity) {
		pageActivity = activity;
	}

	public static Page createPage() {
		return injector.getInstance(Page.class);
	}

	public static PageFragment createPageFragment() {
		return injector.getInstance(PageFragment.class);
	}

	/**
	 * Uses the stored page activity, which stays null until setPageActivity has been called.
	 */
	public static PageView createPageView() {
		return createPageView(pageActivity);
	}

	public static PageView createPageView(PageActivity activity) {
		return new PageView(activity);
	}

	/**
	 * Page urls are taken as they are, relative to the app directory.
	 */
	public static String getBasePagePath() {
		return "";
	}

	public static boolean isAppVisible() {
		return appVisible;
	}

	public static void setAppVisible(boolean visible) {
		appVisible = visible;
	}

	/**
	 * Looks for an su binary in three system paths; the first path that exists answers true, and
	 * false means none of the three was found.
	 */
	public static boolean isRootedDevice() {
		for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static AndroidPermissionUtil getAndroidPermissionUtil() {
		return androidPermissionUtil;
	}

	public static void setAndroidPermissionUtil(AndroidPermissionUtil util) {
		androidPermissionUtil = util;
	}
}
