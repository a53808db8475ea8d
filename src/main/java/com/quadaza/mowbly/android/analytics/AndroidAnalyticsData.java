/*
 * Builds a one-off analytics snapshot: device figures, plus per-account login counts and per-pack
 * launch data with each pack's documents-folder size. The constructor runs compute straight away.
 * compute fills the inherited client field first and then the account array. Login and launch
 * counts come from the AnalyticsTracker passed in, while pack lists, folder sizes and the system
 * pack come from EnterpriseMowbly services. toJsonString reshapes the snapshot into one JSON
 * object keyed by "client" and by account name, with each account's packs grouped into dev, test
 * and prod.
 */
package com.quadaza.mowbly.android.analytics;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.analytics.AccountAnalytics;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.analytics.BaseAccountAnalytics;
import com.quadaza.mowbly.analytics.BaseAnalyticsData;
import com.quadaza.mowbly.analytics.BasePackAnalytics;
import com.quadaza.mowbly.analytics.PackAnalytics;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAnalyticsData extends BaseAnalyticsData {

    protected Context mContext;
    protected AnalyticsTracker mAnalyticsTracker;

    /**
     * Both fields are assigned before compute runs because compute reads them, so all the snapshot
     * work, including the folder-size lookups, happens inside construction.
     */
    public AndroidAnalyticsData(Context context, AnalyticsTracker analyticsTracker) {
        mContext = context;
        mAnalyticsTracker = analyticsTracker;
        compute();
    }

    /**
     * Client analytics are computed before account analytics; calling this again replaces both
     * inherited fields with fresh values.
     */
    public void compute() {
        computeClientAnalytics();
        computeAllAccountAnalytics();
    }

    private void computeClientAnalytics() {
        mClientAnalytics = new AndroidClientAnalytics(mContext);
    }

    /**
     * Each account from the user account manager gets one entry holding its own packs followed by
     * the system pack. One extra entry with a null account is then added for anonymous use,
     * holding only the system pack. For example, two accounts with three packs each give an array
     * of three entries: two with four pack entries each, and a last one with a single pack entry.
     */
    private void computeAllAccountAnalytics() {
        EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        CryptoEnterpriseFileService enterpriseFileService = EnterpriseMowbly.getPolicyBasedEnterpriseFileService();
        List<AccountAnalytics> accountAnalyticsList = new ArrayList<AccountAnalytics>();
        for (UserAccount account : EnterpriseMowbly.getUserAccountManager().getAccounts()) {
            BaseAccountAnalytics accountAnalytics = new BaseAccountAnalytics(account);
            accountAnalytics.setAccountLogins(mAnalyticsTracker.getAccountLogins(account));
            String username = account.getUsername();
            for (Pack pack : preferenceService.getAccountPacks(account)) {
                long totalPackDocumentsSize = enterpriseFileService.folderSize(enterpriseFileService.getAccountPackDocumentsDir(username, pack, 0));
                // getLaunches returns null when the tracker has nothing stored for this account,
                // space or pack, and that null is handed to setPackUsage unchanged.
                JSONObject launches = mAnalyticsTracker.getLaunches(account, pack);
                BasePackAnalytics packAnalytics = new BasePackAnalytics(pack);
                packAnalytics.setPackUsage(launches);
                packAnalytics.setPackTotalDocumentsSize(totalPackDocumentsSize);
                accountAnalytics.addPackAnalytics(packAnalytics);
            }
            // The system pack is added to every account in addition to the packs the preference
            // service lists for it.
            Pack systemPack = EnterpriseMowbly.getSystemPack();
            long totalPackDocumentsSize = enterpriseFileService.folderSize(enterpriseFileService.getAccountPackDocumentsDir(username, systemPack, 0));
            JSONObject launches = mAnalyticsTracker.getLaunches(account, systemPack);
            BasePackAnalytics systemPackAnalytics = new BasePackAnalytics(systemPack);
            systemPackAnalytics.setPackUsage(launches);
            systemPackAnalytics.setPackTotalDocumentsSize(totalPackDocumentsSize);
            accountAnalytics.addPackAnalytics(systemPackAnalytics);

            // Add account analytics to list
            accountAnalyticsList.add(accountAnalytics);
        }
        // Add Anonymous system pack
        BaseAccountAnalytics accountAnalytics = new BaseAccountAnalytics(null);
        // A null account stands for anonymous use. The tracker maps null to
        // EnterpriseMowbly.AnonymousName, and the documents folder below is looked up under that
        // same name, so logins, launches and sizes all refer to one anonymous user.
        accountAnalytics.setAccountLogins(mAnalyticsTracker.getAccountLogins(null));
        String username = EnterpriseMowbly.AnonymousName;
        Pack systemPack = EnterpriseMowbly.getSystemPack();
        long totalPackDocumentsSize = enterpriseFileService.folderSize(enterpriseFileService.getAccountPackDocumentsDir(username, systemPack, 0));
        JSONObject launches = mAnalyticsTracker.getLaunches(null, systemPack);
        BasePackAnalytics systemPackAnalytics = new BasePackAnalytics(systemPack);
        systemPackAnalytics.setPackUsage(launches);
        systemPackAnalytics.setPackTotalDocumentsSize(totalPackDocumentsSize);
        accountAnalytics.addPackAnalytics(systemPackAnalytics);
        accountAnalyticsList.add(accountAnalytics);
        // Set account analytics
        AccountAnalytics[] accountAnalyticsArray = new AccountAnalytics[accountAnalyticsList.size()];
        // toArray fills the presized array in insertion order, so the anonymous entry is always
        // the last element.
        accountAnalyticsList.toArray(accountAnalyticsArray);
        mAccountsAnalytics = accountAnalyticsArray;
    }

    @Override
    public String toJsonString() {
        try {
            // Double-brace initialisation creates an anonymous JSONObject subclass whose
            // initializer calls put. A JSONException thrown there propagates out of the
            // constructor to the catch at the end. The client data is parsed back from its own
            // JSON string.
            JSONObject object = new JSONObject() {{
                put("client", new JSONObject(getClientAnalytics().toJsonString()));
            }};
            AccountAnalytics[] accountAnalyticsArray = getAllAccountsAnalytics();
            if (accountAnalyticsArray != null) {
                for (final AccountAnalytics accountAnalytics : accountAnalyticsArray) {
                    final JSONObject devSpace = new JSONObject();
                    final JSONObject testSpace = new JSONObject();
                    final JSONObject prodSpace = new JSONObject();
                    // Packs are sorted into one object per space, keyed by pack id as a string.
                    // For example, pack id 42 in space "test" ends up under testSpace["42"].
                    PackAnalytics[] packAnalyticsArray = accountAnalytics.getAllPackAnalytics();
                    if (packAnalyticsArray != null) {
                        for (final PackAnalytics packAnalytics : packAnalyticsArray) {
                            JSONObject packLaunches = new JSONObject() {{
                                put("name", packAnalytics.getPack().getName());
                                put("no_of_launches", packAnalytics.getPackLaunches());
                                put("pages", packAnalytics.getPageLaunches());
                                put("total_documents_size", packAnalytics.getPackTotalDocumentsSize());
                            }};
                            // Add the pack launches to space
                            Pack pack = packAnalytics.getPack();
                            // Two packs with the same id in the same space share one key, so the
                            // later one replaces the earlier one.
                            String packId = String.valueOf(pack.getPackId());
                            String space = pack.getSpace();
                            // A pack whose space is anything other than exactly "dev", "test" or
                            // "prod", including null, is left out of the output.
                            if ("dev".equals(space)) {
                                devSpace.put(packId, packLaunches);
                            } else if ("test".equals(space)) {
                                testSpace.put(packId, packLaunches);
                            } else if ("prod".equals(space)) {
                                prodSpace.put(packId, packLaunches);
                            }
                        }
                    }
                    // Account object
                    Account account = accountAnalytics.getAccount();
                    // A null account is written under AnonymousName, matching the key the tracker
                    // uses. A real account whose username equals that name would be overwritten by
                    // whichever entry comes later.
                    String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
                    JSONObject accountObject = new JSONObject() {{
                        put("no_of_logins", accountAnalytics.getAccountLogins());
                        put("dev", devSpace);
                        put("test", testSpace);
                        put("prod", prodSpace);
                    }};
                    // JSONObject.put replaces any existing value for the key, so each account name
                    // keeps only its last entry.
                    object.put(accountName, accountObject);
                }
            }
            return object.toString();
        } catch (JSONException ignore) {
        }
        // Null is returned when any put or parse throws JSONException, so callers must be ready
        // for a missing result.
        return null;
    }
}
