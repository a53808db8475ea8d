/*
 * Holds the values read from a deep link's query string as plain strings.
 * AdobeUtils.getAdobeDeepLinkParameter fills it from the map built by splitQuery. For the
 * fundandperformance type it sets all nine string fields. For nfo it sets only rcid, adgr, kwd and
 * the three rmf fields, so rowname, Amfi_Code and riskCategory stay null.
 */
package com.lanrera.reliancemf.rmfcustominvestor.model;

public class AdobeDeepLinkParameter {
    private String rcid;
    private String rmf_source;
    private String rmf_medium;
    private String rmf_campaign;
    private String adgr;
    private String kwd;
    private String rowname;
    /**
     * Capitalised to match the Amfi_Code query key in Constants. Its setter assigns without this.
     * because the parameter name differs only in case.
     */
    private String Amfi_Code;
    /**
     * The shown parser never sets this, so it stays false unless a caller sets it. The setter is
     * named setSentToDaw, without the is prefix.
     */
    private boolean isSentToDaw;
    private String riskCategory;

    public String getRcid() {
        return rcid;
    }

    public void setRcid(String rcid) {
        this.rcid = rcid;
    }

    public String getRmf_source() {
        return rmf_source;
    }

    public void setRmf_source(String rmf_source) {
        this.rmf_source = rmf_source;
    }

    public String getRmf_medium() {
        return rmf_medium;
    }

    public void setRmf_medium(String rmf_medium) {
        this.rmf_medium = rmf_medium;
    }

    public String getRmf_campaign() {
        return rmf_campaign;
    }

    public void setRmf_campaign(String rmf_campaign) {
        this.rmf_campaign = rmf_campaign;
    }

    public String getAdgr() {
        return adgr;
    }

    public void setAdgr(String adgr) {
        this.adgr = adgr;
    }

    public String getKwd() {
        return kwd;
    }

    public void setKwd(String kwd) {
        this.kwd = kwd;
    }

    public String getRowname() {
        return rowname;
    }

    public void setRowname(String rowname) {
        this.rowname = rowname;
    }

    public String getAmfi_Code() {
        return Amfi_Code;
    }

    public void setAmfi_Code(String amfi_Code) {
        Amfi_Code = amfi_Code;
    }

    public boolean isSentToDaw() {
        return isSentToDaw;
    }

    public void setSentToDaw(boolean sentToDaw) {
        isSentToDaw = sentToDaw;
    }

    public String getRiskCategory() {
        return riskCategory;
    }

    public void setRiskCategory(String riskCategory) {
        this.riskCategory = riskCategory;
    }
}
