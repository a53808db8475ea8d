/*
 * Plain holder for a campaign push's message id, delivery id, call-to-action and its type and
 * data. Each value is kept as a nullable string with no checks or conversion.
 */
package com.lanrera.reliancemf.rmfcustominvestor.model;

public class AdobePush {

    private String cta;
    private String messageId;
    private String deliveryId;
    private String ctaType;
    private String ctaData;

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public String getCtaType() {
        return ctaType;
    }

    public void setCtaType(String ctaType) {
        this.ctaType = ctaType;
    }

    public String getCtaData() {
        return ctaData;
    }

    public void setCtaData(String ctaData) {
        this.ctaData = ctaData;
    }
}
