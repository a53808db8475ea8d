/*
 * Guice module that swaps the base Mowbly bindings for enterprise ones. bindOthers maps the file
 * and preference service interfaces to their enterprise classes, and the @Provides methods build
 * the remaining services by hand. Most providers do not take the file or preference service as
 * parameters; they fetch them from the static EnterpriseMowbly getters and cast them to the
 * enterprise types. Those getters must therefore already return enterprise instances whenever
 * these providers run. ApiService has no singleton scope, so each consumer gets its own instance.
 */
package com.quadaza.mowbly.android;

import android.content.Context;
import android.content.res.Resources;

import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.accounts.AndroidThreadedAccountRemover;
import com.quadaza.mowbly.android.accounts.EnterpriseAccountManager;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.analytics.AndroidAnalyticsTracker;
import com.quadaza.mowbly.android.log.EnterpriseAndroidLoggerFactory;
import com.quadaza.mowbly.android.log.JsonLayout;
import com.quadaza.mowbly.android.log.LogsPusher;
import com.quadaza.mowbly.android.log.handler.DatabaseHandler;
import com.quadaza.mowbly.android.log.handler.EnterpriseDatabaseHandler;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.policy.AndroidPolicyStore;
import com.quadaza.mowbly.android.push.PushNotificationManager;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFile;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.EnterprisePackManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.EnterpriseSystemService;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.MowblyFile;
import com.quadaza.mowbly.android.service.MowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.MowblyListFragment;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.util.CryptoUtils;
import com.quadaza.mowbly.android.util.EnterpriseGsonUtils;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.LoggerFactory;
import com.quadaza.mowbly.log.layout.Layout;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.policy.ClientPolicy;
import com.quadaza.mowbly.policy.PolicyStore;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

public class EnterpriseMowblyModule extends MowblyModule {

    protected EnterpriseMowblyModule(Context application) {
        super(application);
    }
    
    @Override
    protected void bindOthers() {
        // Any class that injects the FileService or PreferenceService interface receives the
        // enterprise implementation.
        bind(FileService.class).to(EnterpriseFileService.class);
        bind(PreferenceService.class).to(EnterprisePreferenceService.class);
    }

    /**
     * Unscoped, so every injection point gets a fresh ApiService, each wired to the injected
     * NetworkService before it is returned.
     */
    @Provides
    public ApiService provideApiService(@Named("Application") Context application, NetworkService networkService) {
        ApiService apiService = new ApiService(application);
        apiService.setNetworkService(networkService);
        return apiService;
    }

    /**
     * The casts throw ClassCastException if EnterpriseMowbly's getters return a non-enterprise
     * service; the injected ApiService is shared with no other singleton unless Guice reuses it.
     */
    @Provides
    @Singleton
    public SystemService provideSystemService(@Named("Application") Context application, ApiService apiService) {
        SystemService service = new EnterpriseSystemService(application);
        service.setFileService((EnterpriseFileService) EnterpriseMowbly.getFileService());
        service.setPreferenceService((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
        service.setApiService(apiService);
        return service;
    }

    /**
     * Built like the SystemService: the same static file and preference services, plus its own
     * injected ApiService.
     */
    @Provides
    @Singleton
    public PackManager providePackManager(@Named("Application") Context application, ApiService apiService) {
        EnterprisePackManager packManager = new EnterprisePackManager(application);
        packManager.setFileService((EnterpriseFileService) EnterpriseMowbly.getFileService());
        packManager.setPreferenceService((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
        packManager.setApiService(apiService);
        return packManager;
    }

    /**
     * The account manager reads and writes account state through the enterprise preference service
     * taken from EnterpriseMowbly.
     */
    @Provides
    @Singleton
    public UserAccountManager provideUserAccountManager(@Named("Application") Context application) {
        return new EnterpriseAccountManager(application, (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
    }

    /**
     * The store starts from the client policy saved in preferences and is keyed by the
     * company_identifier string resource. It also keeps the preference and API services for later
     * use.
     */
    @Provides
    @Singleton
    public PolicyStore providePolicyStore(@Named("Application") Context application, ApiService apiService) {
        EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        ClientPolicy clientPolicy = preferenceService.getClientPolicy(application);
        Resources resources = application.getResources();
        String appId = resources.getString(R.string.company_identifier);
        AndroidPolicyStore policyStore = new AndroidPolicyStore(appId, clientPolicy, application);
        policyStore.setPreferenceService(preferenceService);
        policyStore.setApiService(apiService);
        return policyStore;
    }

    @Provides
    @Singleton
    public AnalyticsTracker provideAnalyticsTracker(@Named("Application") Context application, ApiService apiService) {
        AnalyticsTracker analyticsTracker = new AndroidAnalyticsTracker(application, (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService(), apiService);
        return analyticsTracker;
    }

    /**
     * Returns the threaded wrapper, so remove() on the injected AccountRemover runs in the
     * background. Building it reads EnterpriseMowbly.getPolicyStore(), so the policy store must be
     * obtainable at this point.
     */
    @Provides
    @Singleton
    public AccountRemover provideAccountRemover(@Named("Application") Context application, ApiService apiService) {
    	AccountRemover accountRemover = new AndroidThreadedAccountRemover(application, (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService(), apiService);
        return accountRemover;
    }
    
    
    /**
     * A singleton, so every consumer injected through this module shares one CryptoUtils built on
     * the application context.
     */
    @Provides
	@Singleton
	public CryptoUtils provideCryptoUtils(@Named("Application") Context application) {
		CryptoUtils cryptoUtils = new CryptoUtils(application);
		return cryptoUtils;
	}
    
    @Provides
	@Singleton
	public CryptoEnterpriseFileService provideCryptoEnterpriseFileService(@Named("Application") Context application) {
    	CryptoEnterpriseFileService cryptoEnterpriseFileService = new CryptoEnterpriseFileService(application);
		return cryptoEnterpriseFileService;
	}

    /**
     * The single LogsPusher sends logs through the ApiService injected at creation.
     */
    @Provides
    @Singleton
    public LogsPusher provideLogsPusher(ApiService apiService) {
        LogsPusher logsPusher = new LogsPusher(apiService);
        return logsPusher;
    }

    @Provides
    @Singleton
    public PushNotificationManager providePushNotificationManager(@Named("Application") Context application) {
        PushNotificationManager pushManager = new PushNotificationManager(application);
        return pushManager;
    }

    
    /**
     * Overrides the base module's factory so that log records go to the enterprise database
     * handler.
     */
    @Override
    public DatabaseHandler provideDatabaseHandler(@Named("Application") Context application) {
        return new EnterpriseDatabaseHandler(application);
    }

    /**
     * The application context is ignored; the enterprise Gson helper takes no arguments.
     */
    @Override
    @Singleton
    public GsonUtils provideGsonUtils(@Named("Application") Context application) {
        return new EnterpriseGsonUtils();
    }

    /**
     * Log output is formatted by JsonLayout instead of the base layout.
     */
    @Override
    public Layout provideLayout(@Named("Application") Context application) {
        return new JsonLayout();
    }

    @Override
    public LoggerFactory provideLoggerFactory(@Named("Application") Context application) {
        return new EnterpriseAndroidLoggerFactory();
    }

    @Override
    public MowblyFileServiceUtil provideMowblyFileServiceUtil(@Named("Application") Context application) {
        return new EnterpriseMowblyFileServiceUtil();
    }

    @Override
    public MowblyFile provideMowblyFile(@Named("Application") Context application) {
        return new EnterpriseMowblyFile();
    }

    /**
     * The page, page fragment, file and file-util overrides each return a new enterprise subclass
     * instance on every call.
     */
    @Override
    public Page providePage(@Named("Application") Context application) {
        return new EnterprisePage();
    }

    @Override
    public PageFragment providePageFragment(@Named("Application") Context application) {
        return new EnterprisePageFragment();
    }
    
    
    /**
     * Unscoped, so every injection gets a new MowblyListFragment; the context parameter is not
     * used.
     */
    @Provides
    public MowblyListFragment provideContactListFragment(@Named("Application") Context application) {
    	MowblyListFragment mowblyListFragment = new MowblyListFragment();
    	return mowblyListFragment;
    }
    
}
