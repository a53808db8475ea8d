/*
 * Records a successful KYC outcome from the "bucketId" extra as a KycBucket with status "success"
 * on the application object, then finishes immediately without a screen. When the extra is missing
 * nothing is stored, so any earlier outcome stays in place for getKycCallBack.
 */
package com.lanrera.reliancemf.rmfcustominvestor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lanrera.reliancemf.app.InvestorAppAppliaction;
import com.lanrera.reliancemf.rmfcustominvestor.model.KycBucket;

public class NewUserSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msg = getIntent().getStringExtra("bucketId");
        if(msg != null) {
            KycBucket kycBucket = new KycBucket();

            kycBucket.setBucketId(msg);
            kycBucket.setKycStsus("success");

            InvestorAppAppliaction.getInstance().setKycBucket(kycBucket);

            finish();
        } else {

            finish();
        }
    }
}
