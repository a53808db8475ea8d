package com.quadaza.mowbly.policy;

/**
 * Values are matched with == to ObligationHandler.getObligationType, so each must stay distinct.
 */
public interface ObligationType {

    /**
     * Type to specify http obligations.
     */
    public static final int OBLIGATION_TYPE_HTTP = 0;

    /**
     * Type to specify sms obligations.
     */
    public static final int OBLIGATION_TYPE_SMS = 1;

    /**
     * Type to specify log obligations.
     */
    public static final int OBLIGATION_TYPE_LOG = 2;

    /**
     * Type to specify email obligations.
     */
    public static final int OBLIGATION_TYPE_EMAIL = 3;
}
