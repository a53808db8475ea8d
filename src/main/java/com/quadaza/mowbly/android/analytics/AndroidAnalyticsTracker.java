/*
 * Counts logins, pack launches, page launches by referrer and page exits in one nested JSONObject.
 * The object is loaded from the preference service at construction and saved back after every
 * change. The tree is keyed by account name and then holds "no_of_logins" plus one key per space.
 * Under each space come pack ids, and each pack holds "no_of_launches" and "pages". Each page
 * holds "drops" and "referrers", keyed by referrer page name with name, id and launches. A null
 * account is always mapped to EnterpriseMowbly.AnonymousName. getAnalyticsData builds an
 * AndroidAnalyticsData that reads back through getAccountLogins and getLaunches, and pushAnalytics
 * sends that snapshot and then empties the tree.
 */
package com.quadaza.mowbly.android.analytics;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.analytics.AnalyticsData;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAnalyticsTracker implements AnalyticsTracker {

    protected Context mContext;
    protected EnterprisePreferenceService mPreferenceService;
    protected ApiService mApiService;
    protected JSONObject mAnalytics;

    public AndroidAnalyticsTracker(Context context, EnterprisePreferenceService preferenceService, ApiService apiService) {
        mContext = context;
        mPreferenceService = preferenceService;
        mApiService = apiService;
        // This in-memory tree is the working state: every tracking method changes it in place and
        // then persists the whole tree.
        mAnalytics = mPreferenceService.getAnalytics();
    }

    /**
     * Writes the entire tree each time. It is called only after a change completes, so an update
     * that throws JSONException is not saved.
     */
    private void persistAnalytics() {
        mPreferenceService.setAnalytics(mAnalytics);
    }

    @Override
    public int getAccountLogins(Account account) {
        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        JSONObject accountAnalytics = mAnalytics.optJSONObject(accountName);
        // Returns 0 when the account has no entry or no usable "no_of_logins" value.
        return accountAnalytics != null ? accountAnalytics.optInt("no_of_logins", 0) : 0;
    }

    @Override
    public void trackAccountLogin(Account account) {
        // Creates the account entry on first login; for example, a stored count of 4 becomes 5 and
        // is persisted.
        String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        JSONObject accountAnalytics = mAnalytics.optJSONObject(username);
        try {
            if (accountAnalytics == null) {
                accountAnalytics = new JSONObject();
                mAnalytics.put(username, accountAnalytics);
            }
            int currentLogins = accountAnalytics.optInt("no_of_logins", 0) + 1;
            accountAnalytics.put("no_of_logins", currentLogins);
            persistAnalytics();
        } catch (JSONException ignore) {
        }
    }

    @Override
    public JSONObject getLaunches(Account account, Pack pack) {
        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = pack.getSpace();
        String packId = String.valueOf(pack.getPackId());
        JSONObject accountAnalytics = mAnalytics.optJSONObject(accountName);
        if (accountAnalytics == null) {
            return null;
        }
        JSONObject spaceAnalytics = accountAnalytics.optJSONObject(space);
        if (spaceAnalytics == null) {
            return null;
        }
        JSONObject packUsage = spaceAnalytics.optJSONObject(packId);
        if (packUsage == null) {
            return null;
        }
        return packUsage;
    }

    @Override
    public void trackPackUsage(Account account, EnterprisePage enterprisePage, EnterprisePage referrerPage, boolean packFirstLaunch) {
        String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = enterprisePage.getSpace();
        String packId = String.valueOf(enterprisePage.getPackId());
        try {
            JSONObject accountAnalytics = mAnalytics.optJSONObject(username);
            if (accountAnalytics == null) {
                accountAnalytics = new JSONObject();
                mAnalytics.put(username, accountAnalytics);
            }
            JSONObject spaceAnalytics = accountAnalytics.optJSONObject(space);
            if (spaceAnalytics == null) {
                spaceAnalytics = new JSONObject();
                accountAnalytics.put(space, spaceAnalytics);
            }
            JSONObject packUsage = spaceAnalytics.optJSONObject(packId);
            if (packUsage == null) {
                packUsage = new JSONObject();
                spaceAnalytics.put(packId, packUsage);
            }
            if (packFirstLaunch) {
                int currentCount = packUsage.optInt("no_of_launches", 0) + 1;
                packUsage.put("no_of_launches", currentCount);
            }
            JSONObject pageLaunches = packUsage.optJSONObject("pages");
            if (pageLaunches == null) {
                pageLaunches = new JSONObject();
                packUsage.put("pages", pageLaunches);
            }
            String pageName = enterprisePage.getName();
            JSONObject pageLaunch = pageLaunches.optJSONObject(pageName);
            if (pageLaunch == null) {
                pageLaunch = new JSONObject();
                JSONObject referrers = new JSONObject();
                pageLaunch.put("referrers", referrers);
                // A newly seen page starts with drops at 0. Pages first created by trackPageExits
                // have no drops key, and optInt there treats it as 0.
                pageLaunch.put("drops", 0);
                pageLaunches.put(pageName, pageLaunch);
            }
            // Referrers check
            JSONObject referrers = pageLaunch.optJSONObject("referrers");
            String referrerPageName;
            String referrerPackName;
            String referrerPackId;
            // With no referrer page, all three referrer fields use AnonymousName, so every such
            // launch of this page counts under one shared referrer key.
            if (referrerPage == null) {
                referrerPageName = EnterpriseMowbly.AnonymousName;
                referrerPackName = EnterpriseMowbly.AnonymousName;
                referrerPackId = EnterpriseMowbly.AnonymousName;
            } else {
                referrerPageName = referrerPage.getName();
                referrerPackName = referrerPage.getPackName();
                referrerPackId = String.valueOf(referrerPage.getPackId());
            }
            // Referrers are keyed by page name alone, and the pack name and id are stored only
            // when the key is first created. The same page name reached from another pack
            // therefore shares the entry and keeps the first pack's name and id.
            JSONObject referrer = referrers.optJSONObject(referrerPageName);
            if (referrer == null) {
                referrer = new JSONObject();
                referrer.put("name", referrerPackName);
                referrer.put("id", referrerPackId);
                referrers.put(referrerPageName, referrer);
            }
            // Increment launches
            int launches = referrer.optInt("launches", 0);
            // The pre-increment stores the increased value, so a referrer seen for the first time
            // is saved with launches 1.
            referrer.put("launches", ++launches);
            persistAnalytics();
        } catch (JSONException e) {
        }
    }

    @Override
    public void trackPageExits(Account account, EnterprisePage exitPage) {
        String username = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = exitPage.getSpace();
        String packId = String.valueOf(exitPage.getPackId());
        try {
            JSONObject accountAnalytics = mAnalytics.optJSONObject(username);
            if (accountAnalytics == null) {
                accountAnalytics = new JSONObject();
                mAnalytics.put(username, accountAnalytics);
            }
            JSONObject spaceAnalytics = accountAnalytics.optJSONObject(space);
            if (spaceAnalytics == null) {
                spaceAnalytics = new JSONObject();
                accountAnalytics.put(space, spaceAnalytics);
            }
            JSONObject packUsage = spaceAnalytics.optJSONObject(packId);
            if (packUsage == null) {
                packUsage = new JSONObject();
                spaceAnalytics.put(packId, packUsage);
            }
            JSONObject pageLaunches = packUsage.optJSONObject("pages");
            if (pageLaunches == null) {
                pageLaunches = new JSONObject();
                packUsage.put("pages", pageLaunches);
            }
            String pageName = exitPage.getName();
            JSONObject pageLaunch = pageLaunches.optJSONObject(pageName);
            if (pageLaunch == null) {
                pageLaunch = new JSONObject();
                JSONObject referrers = new JSONObject();
                pageLaunch.put("referrers", referrers);
                pageLaunches.put(pageName, pageLaunch);
            }
            int drops = pageLaunch.optInt("drops", 0);
            pageLaunch.put("drops", ++drops);
            persistAnalytics();
        } catch (JSONException ignore) {
        }
    }

    @Override
    public AnalyticsData getAnalyticsData() {
        // Each call builds a new snapshot from the current tree, including fresh folder sizes and
        // device figures.
        return new AndroidAnalyticsData(mContext, this);
    }

    @Override
    public void clearAnalytics() {
        // Replaces the tree with an empty object and persists it, so logins, launches and drops
        // all restart from zero.
        mAnalytics = new JSONObject();
        persistAnalytics();
    }

    @Override
    public void pushAnalytics() throws IOException {
        // clearAnalytics runs only if pushAnalytics returns without throwing IOException, so the
        // counters survive a failed push.
        mApiService.pushAnalytics(getAnalyticsData());
        clearAnalytics();
    }
}
