package com.lanrera.reliancemf.rmfcustominvestor.util;

public interface Constants {

    String BASE_URL="https://fundhouse.example/app/mowblyserver/";
    String APP_NAME = "Investor App";
    String MODULE_NAME = "Notification Registration";

    /**
     * AdobeUtils looks these keys up exactly and case-sensitively, so "Amfi_Code" and
     * "RiskCategory" must keep their casing.
     */
    String ADOBE_RCID = "rcid";
    String ADOBE_RMF_SOURCE = "rmf_source";
    String ADOBE_RMF_MEDIUM = "rmf_medium";
    String ADOBE_RMF_CAMPAIGN = "rmf_campaign";
    String ADOBE_ADGR = "adgr";
    String ADOBE_KWD = "kwd";
    String ADOBE_ROWNAME = "rowname";
    String ADOBE_AMFI_CODE = "Amfi_Code";
    String ADOBE_RISKCATEGORY = "RiskCategory";

    // Message Variables
    String ADOBE_PUSH_CTALINK = "dld";
    String ADOBE_PUSH_MESG = "msg";
    String ADOBE_PUSH_TITLE = "title";
    /**
     * These must equal the literal payload keys read in MyFirebaseMessagingService and the intent
     * extras that TorvariaUtil.notifyOpening reads.
     */
    String ADOBE_PUSH_MESSAGEID = "_mId";
    String ADOBE_PUSH_DELIVERYID = "_dId";
    String ADOBE_PUSH_DIDTYPE = "dldtype";
}
