/*
 * Declares where a client's policies and stored attributes come from. It offers typed getters for
 * account, client and system policies, and untyped attribute get and set keyed by policy, account,
 * pack or client. It also declares a client-policy refresh that may throw IOException and the
 * handler for violations.
 */
package com.quadaza.mowbly.policy;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.pack.Pack;

import java.io.IOException;

/**
 * A policy store hosts the policies for a client.
 */
public interface PolicyStore {


    AccountsPolicy getAccountsPolicy();

    /*
     * Accounts related options
     */

    Object getAccountPolicyAttribute(Policy policy, Account account, String key);

    /**
     * Values are plain Objects, so callers reading them back with getAccountPolicyAttribute must
     * cast to the type that was stored.
     */
    void setAccountPolicyAttribute(Policy policy, Account account, String key,
                                   Object value);

    /**
     * Account-pack attributes are keyed by account, pack and key only, with no Policy argument.
     */
    Object getAccountPackPolicyAttribute(Account account, Pack pack, String key);

    void setAccountPackPolicyAttribute(Account account, Pack pack, String key,
                                       Object value);

    void removeAccountPolicyAttributes(Account account);

    /*
     * Client related options
     */

    void updateClientPolicy() throws IOException;

    ClientPolicy getClientPolicy();


    PolicyManagerPolicy getPolicyManagerPolicy();

    SystemAnalyticsPolicy getSystemAnalyticsPolicy();

    SystemManagerPolicy getSystemManagerPolicy();

    ClientFilesPolicy getClientFilesPolicy();

    ClientLogsPolicy getClientLogsPolicy();

    Object getClientPolicyAttribute(Policy policy, String key);

    void setClientPolicyAttribute(Policy policy, String key, Object value);

    PolicyViolationHandler getPolicyViolationHandler();

}
