/*
 * Stores policy attributes and client-policy data on Android. Downloads go through the API service
 * and persistence goes through the preference service, so both setters must be called before use.
 * All attributes live in one JSON tree, loaded lazily from preferences. That tree holds a "client"
 * object, one object per username, and under each username nested objects keyed by pack space and
 * then by pack id. Reads and writes of the tree take the shared lock. Each setter saves the whole
 * tree back to preferences after it changes it.
 */
package com.quadaza.mowbly.android.policy;

import android.content.Context;
import android.util.Log;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.BasePolicyStore;
import com.quadaza.mowbly.policy.ClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.Policy;
import com.quadaza.mowbly.policy.PolicyViolationHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPolicyStore extends BasePolicyStore {
    private static final String TAG = "AndroidPolicyStore";

    protected EnterprisePreferenceService mPreferenceService;
    protected ApiService mApiService;
    /**
     * Cached attribute tree; it stays null until getPolicyAttributes first loads it.
     */
    protected JSONObject mPolicyAttributes;
    /**
     * Guards both mPolicyAttributes and the writes that persist it.
     */
    protected Object lock = new Object();

    private PolicyViolationHandler mPolicyViolationHandler;

    /**
     * policystore manager context
     */
    public Context context;

    public AndroidPolicyStore(String version, ClientPolicy policy, Context context) {
        super(version, policy);
        this.context = context;
        // Violations go to the threaded handler, so obligations run off the caller's thread.
        mPolicyViolationHandler = new AndroidThreadedObligationPolicyViolationHandler();
    }

    public void setPreferenceService(EnterprisePreferenceService preferenceService) {
        mPreferenceService = preferenceService;
    }

    public void setApiService(ApiService apiService) {
        mApiService = apiService;
    }

    /**
     * Does not take the lock itself. Every caller in this class calls it while holding the lock.
     */
    protected JSONObject getPolicyAttributes() {
        if (mPolicyAttributes == null) {
            mPolicyAttributes = mPreferenceService.getPolicyAttributes();
        }

        return mPolicyAttributes;
    }

    protected void persistPolicyAttributes() {
        synchronized (lock) {
            if (mPolicyAttributes != null) {
                mPreferenceService.setPolicyAttributes(mPolicyAttributes);
            }
        }
    }

    @Override
    protected String downloadClientPolicy(String version, ClientPolicyMetadata metadata) throws IOException {
        return mApiService.getClientPolicy(version, metadata);
    }

    @Override
    protected void persistClientPolicy(String version, ClientPolicyMetadata metadata) {
        mPreferenceService.setClientPolicy(version, metadata);
    }

    @Override
    public PolicyViolationHandler getPolicyViolationHandler() {
        return mPolicyViolationHandler;
    }

    @Override
    public void setClientPolicyAttribute(Policy policy, String key, Object value) {
        // Keys are prefixed with the policy name, so a policy named "Camera" with key "enabled" is
        // stored as "Camera_enabled".
        key = policy.getName() + "_" + key;

        try {
            synchronized (lock) {
                // The "client" object is created on the first write and reused on later writes.
                JSONObject clientAttributes = getPolicyAttributes().optJSONObject("client");
                if (clientAttributes == null) {
                    clientAttributes = new JSONObject();
                    getPolicyAttributes().put("client", clientAttributes);
                }

                clientAttributes.put(key, value);
            }

            // Saving happens after the synchronized block and takes the lock again, so the whole
            // tree is written, including changes made by other threads in the meantime.
            persistPolicyAttributes();
        } catch (JSONException e) {
            Log.e(TAG, "Error setting client policy - " + e.getLocalizedMessage());
        }
    }

    @Override
    public Object getClientPolicyAttribute(Policy policy, String key) {
        key = policy.getName() + "_" + key;
        synchronized (lock) {
            JSONObject clientAttributes = getPolicyAttributes().optJSONObject("client");
            if (clientAttributes != null) {
                // opt returns null when the key is absent, the same result as a missing "client"
                // object.
                return clientAttributes.opt(key);
            }
        }

        return null;
    }

    @Override
    public Object getAccountPolicyAttribute(Policy policy, Account account, String key) {
        // Without an account, attributes are filed under the anonymous user name.
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        key = policy.getName() + "_" + key;
        synchronized (lock) {
            JSONObject accountAttributes = getPolicyAttributes().optJSONObject(username);
            if (accountAttributes != null) {
                return accountAttributes.opt(key);
            }
        }

        return null;
    }

    @Override
    public void setAccountPolicyAttribute(Policy policy, Account account, String key, Object value) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        key = policy.getName() + "_" + key;

        try {
            synchronized (lock) {
                JSONObject accountAttributes = getPolicyAttributes().optJSONObject(username);
                if (accountAttributes == null) {
                    accountAttributes = new JSONObject();
                    getPolicyAttributes().put(username, accountAttributes);
                }

                accountAttributes.put(key, value);
            }

            persistPolicyAttributes();
        } catch (JSONException e) {
            Log.e(TAG, "Error setting account policy - " + e.getLocalizedMessage());
        }
    }

    @Override
    public void removeAccountPolicyAttributes(Account account) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        synchronized (lock) {
            // Drops the user's whole subtree, including pack attributes, from the cached tree.
            // This method does not call persistPolicyAttributes.
            getPolicyAttributes().remove(username);
        }
    }

    @Override
    public Object getAccountPackPolicyAttribute(Account account, Pack pack, String key) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        // The attribute path is username, then pack space, then pack id as a string, then "<pack
        // policy name>_<key>". For example, pack 7 in space "apps" ends up at user → "apps" → "7".
        String packSpace = pack.getSpace();
        String packId = String.valueOf(pack.getPackId());
        key = pack.getPolicy().getName() + "_" + key;

        synchronized (lock) {
            JSONObject accountAttributes = getPolicyAttributes().optJSONObject(username);
            if (accountAttributes != null) {
                JSONObject packSpaceAttributes = accountAttributes.optJSONObject(packSpace);
                if (packSpaceAttributes != null) {
                    JSONObject packAttributes = packSpaceAttributes.optJSONObject(packId);
                    if (packAttributes != null) {
                        return packAttributes.opt(key);
                    }
                }
            }
        }

        // Null is returned when any level of the path is missing.
        return null;
    }

    @Override
    public void setAccountPackPolicyAttribute(Account account, Pack pack, String key, Object value) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String packSpace = pack.getSpace();
        String packId = String.valueOf(pack.getPackId());
        key = pack.getPolicy().getName() + "_" + key;

        try {
            synchronized (lock) {
                // Each missing level of the path is created on the way down, so one call can add
                // three new objects.
                JSONObject accountAttributes = getPolicyAttributes().optJSONObject(username);
                if (accountAttributes == null) {
                    accountAttributes = new JSONObject();
                    getPolicyAttributes().put(username, accountAttributes);
                }

                JSONObject packSpaceAttributes = accountAttributes.optJSONObject(packSpace);
                if (packSpaceAttributes == null) {
                    packSpaceAttributes = new JSONObject();
                    accountAttributes.put(packSpace, packSpaceAttributes);
                }

                JSONObject packAttributes = packSpaceAttributes.optJSONObject(packId);
                if (packAttributes == null) {
                    packAttributes = new JSONObject();
                    packSpaceAttributes.put(packId, packAttributes);
                }

                packAttributes.put(key, value);
            }

            persistPolicyAttributes();
        } catch (JSONException e) {
            Log.e(TAG, "Error setting pack policy - " + e.getLocalizedMessage());
        }
    }

}
