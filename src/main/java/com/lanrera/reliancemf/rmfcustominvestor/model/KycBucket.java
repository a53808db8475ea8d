/*
 * Plain holder for a bucket id, a KYC status in the field spelled kycStsus, and a reason, all
 * nullable strings.
 */
package com.lanrera.reliancemf.rmfcustominvestor.model;

public class KycBucket {
    private String bucketId;
    private String kycStsus;

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getKycStsus() {
        return kycStsus;
    }

    public void setKycStsus(String kycStsus) {
        this.kycStsus = kycStsus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Declared after its accessors, which Java allows, so field order has no effect.
     */
    private String reason;
}
