/*
 * Stores preference JSON sent from a page into the enterprise preference service for the active
 * user account and the current page fragment, then tells page scripts about the change. The two-
 * and three-argument commit methods write app, account-global and account-page preferences in that
 * order and then push all three strings into the left and right hamburger menu web views. The
 * one-argument override writes only the global preferences and uses the inherited
 * notifyPreferencesUpdated. Every path casts the binder to EnterpriseFeatureBinder, its page
 * fragment to EnterprisePageFragment and the activity to EnterprisePageActivity, so any other type
 * throws ClassCastException.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.Response;

public class EnterprisePreferencesFeature extends PreferencesFeature {
    @Method(args = {@Argument(name="preferences",type=String.class),
                    @Argument(name="packPreferences",type=String.class)},async=false)
    public Response commit(String preferences, String packPreferences) {
        final EnterprisePreferenceService service = (EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
        final UserAccount ua = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePageFragment enterprisePageFragment =  (EnterprisePageFragment)
                ((EnterpriseFeatureBinder)binder).getPageFragment();
        // With no app preferences given, an empty JSON object is stored, and the same "{}" is
        // passed on to the hamburger scripts.
        service.setAppPreferences(true,enterprisePageFragment,"{}");
        service.setAccountGlobalPreferences(ua,enterprisePageFragment,preferences,false);
        service.setAccountPagePreferences(ua, enterprisePageFragment, packPreferences);
        // The three strings go into JavaScript unchanged, so each must be a valid script
        // expression such as a JSON object; preferences {"a":1}, packPreferences {"b":2} and app
        // "{}" produce __mowbly__._onPackPreferencesUpdate({"a":1},{"b":2},{}).
        notifyPagePreferencesUpdated(preferences,packPreferences,"{}");
        return new Response();
    }
    @Method(args = {@Argument(name="preferences",type=String.class),
            @Argument(name="packPreferences",type=String.class),
            @Argument(name="appPreferences",type=String.class)},async=false)
    public Response commit(String preferences, String packPreferences, String appPreferences) {
        final EnterprisePreferenceService service = (EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
        final UserAccount ua = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePageFragment enterprisePageFragment =  (EnterprisePageFragment)
                ((EnterpriseFeatureBinder)binder).getPageFragment();
        // Unlike the two-argument form, the caller's app preferences are stored and forwarded as
        // given.
        service.setAppPreferences(true,enterprisePageFragment,appPreferences);
        service.setAccountGlobalPreferences(ua,enterprisePageFragment,preferences,false);
        service.setAccountPagePreferences(ua, enterprisePageFragment, packPreferences);
        notifyPagePreferencesUpdated(preferences,packPreferences,appPreferences);
        return new Response();
    }
    @Override
    @Method(args = @Argument(name = "preferences",type=String.class),async=false)
    public Response commit(String preferences) {
        final EnterprisePreferenceService service = (EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
        final UserAccount ua = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        EnterprisePageFragment enterprisePageFragment =  (EnterprisePageFragment)
                ((EnterpriseFeatureBinder)binder).getPageFragment();
        service.setAccountGlobalPreferences(ua,enterprisePageFragment,preferences,false);
        notifyPreferencesUpdated(preferences);
        return new Response();
    }
    protected void notifyPagePreferencesUpdated(final String preferences,
                                                final String packPreferences,final String appPreferences) {
        // The activity is read here, on the calling thread, and captured by the runnable below.
        final Activity activity = ((FeatureBinder)binder).getActivity();
        Runnable r = new Runnable() {
            public void run() {
                // Either hamburger fragment may be absent, or present without a created page view,
                // and then that side is skipped with no error.
                PageFragment hamburgerFragment = ((EnterprisePageActivity)activity).getLeftHamburgerFragment();
                if(hamburgerFragment != null){
                    PageView pageView = hamburgerFragment.getPageView();
                    if(pageView != null){
                        pageView.loadJavascript("__mowbly__._onPackPreferencesUpdate(" +
                                preferences + "," + packPreferences + "," + appPreferences +")");
                    }
                }
                hamburgerFragment = ((EnterprisePageActivity)activity).getRightHamburgerFragment();
                if(hamburgerFragment != null){
                    PageView pageView = hamburgerFragment.getPageView();
                    if(pageView != null){
                        pageView.loadJavascript("__mowbly__._onPackPreferencesUpdate(" +
                                preferences + "," + packPreferences + "," + appPreferences +")");
                    }
                }


            }
        };
        // The update is posted to the UI thread so the page views are touched only there; commit
        // returns before the scripts run.
        activity.runOnUiThread(r);
    }
}
