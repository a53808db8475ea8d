/*
 * Records a failed new-user KYC outcome and closes at once without showing a screen. The "reason"
 * extra, or a default message when it is absent, is stored on the application as a KycBucket with
 * status "failure". getKycCallBack later reads and clears that bucket.
 */
package com.lanrera.reliancemf.rmfcustominvestor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lanrera.reliancemf.app.InvestorAppAppliaction;
import com.lanrera.reliancemf.rmfcustominvestor.model.KycBucket;

public class NewUserFailureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msg = getIntent().getStringExtra("reason");
        if(msg == null) msg = "Something went wrong. Please try again.";

        KycBucket kycBucket = new KycBucket();

        kycBucket.setKycStsus("failure");
        kycBucket.setReason(msg);

        // This replaces any outcome already stored, including an unread success.
        InvestorAppAppliaction.getInstance().setKycBucket(kycBucket);

        finish();
    }
}
