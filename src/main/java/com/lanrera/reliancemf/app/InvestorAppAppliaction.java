/*
 * Application class that calls TorvariaUtil.init, sets up Branch and multidex, supplies the page
 * activity and extra features to the Mowbly base, and holds process-wide state: the KYC bucket and
 * the flag that keeps the Branch install event from being sent twice. onCreate also seeds the
 * IS_FIRST_LAUNCH preference that the page activity reads and later clears.
 */
package com.lanrera.reliancemf.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;

import com.adobe.mobile.Visitor;
import com.lanrera.reliancemf.InvestorAppCustomEnterpriseActivity;
import com.quadaza.mowbly.android.CustomEnterpriseMowbly;
import com.lanrera.reliancemf.rmfcustominvestor.AdobeCustome;
import com.lanrera.reliancemf.rmfcustominvestor.VideoKycCustom;
import com.lanrera.reliancemf.rmfcustominvestor.model.KycBucket;
import com.lanrera.reliancemf.rmfcustominvestor.util.TorvariaUtil;

import com.quadaza.mowbly.feature.Feature;

import java.util.List;

import io.branch.referral.Branch;

public class InvestorAppAppliaction extends CustomEnterpriseMowbly {

    private static InvestorAppAppliaction mInstance;

    private KycBucket mKycBucket;

    /**
     * Resets to false with each new process; set by the page activity after it sends the Branch
     * install event.
     */
    private boolean sendWapData = false;

    @Override
    public void onCreate() {

        // Runs before super.onCreate, so it precedes the base class's setup.
        TorvariaUtil.init();

        super.onCreate();


        // Set after super.onCreate so getInstance returns this running application from then on.
        mInstance = this;
        Branch.getAutoInstance(this);

        SharedPreferences sp = getSharedPreferences("LAUNCH_SHAREPREF",MODE_PRIVATE);
        // The default is true, so a missing value counts as a first launch. Once the page activity
        // stores false, this branch is skipped and the value stays false.
        boolean flag = sp.getBoolean("IS_FIRST_LAUNCH",true);
        if(flag){
            //Set the flag as first launch for analytics
            getSharedPreferences("LAUNCH_SHAREPREF",MODE_PRIVATE).edit().putBoolean("IS_FIRST_LAUNCH",true).apply();
        }
    }

    /**
     * Notification taps and the account authenticator open the app's own page activity.
     */
    @Override
    public Class getPageActivityClass() {
        return InvestorAppCustomEnterpriseActivity.class;
    }

    @Override
    protected List<Feature> getFeatures() {
        List<Feature> features = super.getFeatures();
        // Appended to the list returned by the base class, so its features stay in place.
        features.add(new AdobeCustome());
        features.add(new VideoKycCustom());
        return features;
    }

    public String getAdobeVisitorId() {

        return Visitor.getMarketingCloudId();
    }

    public KycBucket getKycBucket() {
        return mKycBucket;
    }

    public void setKycBucket(KycBucket kycBucket) {
        mKycBucket = kycBucket;
    }

    public static InvestorAppAppliaction getInstance() {
        if(mInstance == null) {
            mInstance = new InvestorAppAppliaction();
        }
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the base context is attached, which multidex setup needs.
        MultiDex.install(this);
    }

    public boolean isSendWapData() {
        return sendWapData;
    }

    public void setSendWapData(boolean sendWapData) {
        this.sendWapData = sendWapData;
    }
}
