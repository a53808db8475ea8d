/*
 * Turns one JSON client-policy document into the sub-policies kept by the base class, and holds
 * the metadata that goes with it. Constructors hand the shared JsonConstraintsBuilder and the
 * context to the base class, then store the given metadata. A later call to build splits the
 * document by top-level section and passes each section's JSON text to the matching sub-policy.
 */
package com.quadaza.mowbly.android.policy;

import android.content.Context;

import com.quadaza.mowbly.policy.BaseClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.quadaza.mowbly.policy.constraint.ConstraintsBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AndroidClientPolicy extends BaseClientPolicy {

    /**
     * One builder instance is shared by every client policy, because it keeps no state between
     * calls.
     */
    private static final ConstraintsBuilder sConstraintsBuilder = new JsonConstraintsBuilder();
    private ClientPolicyMetadata mMetadata;

    /**
     * clientpolicy manager context
     */
    public Context context;

    public AndroidClientPolicy(Context context) {
        this(null, context);
    }

    public AndroidClientPolicy(ClientPolicyMetadata metadata, Context context) {
        super(sConstraintsBuilder, context);
        this.context = context;
        // setMetadata on the next line replaces a null argument with fresh metadata, so mMetadata
        // is never left null by this class.
        mMetadata = new ClientPolicyMetadata();
        setMetadata(metadata);
    }

    @Override
    public void build(String data) throws PolicyBuildException {
        // The six sections read below must be present as JSON objects. If one is missing, the
        // chained call fails before any sub-policy is built.
        JsonObject json = new JsonParser().parse(data).getAsJsonObject();
        String systemData = json.get("System Manager").getAsJsonObject().toString();
        String accountData = json.get("Accounts").getAsJsonObject().toString();
        String policymanagerData = json.get("Policy Manager").getAsJsonObject().toString();
        String analyticsData = json.get("Analytics").getAsJsonObject().toString();
        String clientfilesData = json.get("File").getAsJsonObject().toString();
        String clientlogsData = json.get("Logs").getAsJsonObject().toString();
        JsonElement levelElement = json.get("Logs").getAsJsonObject().get("level");

        // Sections are built one after another, so a failure in a later section leaves the earlier
        // sub-policies already built.
        mSystemManagerPolicy.build(systemData);
        mAccountsPolicy.build(accountData);
        mPolicyManagerPolicy.build(policymanagerData);
        mSystemAnalyticsPolicy.build(analyticsData);
        mClientFilesPolicy.build(clientfilesData);
        mClientLogsPolicy.build(clientlogsData);

        // "Pinmanager" and "Passwordmanager" are optional and are only built when present.
        if (json.get("Pinmanager") != null) {
            String pinmanagerData = json.get("Pinmanager").getAsJsonObject().toString();
            mPinPolicy.build(pinmanagerData);
        }
        if (json.get("Passwordmanager") != null) {
            String passwordmanagerData = json.get("Passwordmanager").getAsJsonObject().toString();
            mPasswordPolicy.build(passwordmanagerData);
        }

        // The level is applied after the logs policy is built, so it overrides that build. It must
        // be an object, so {"level":{"value":3}} gives setLogLevel(3).
        if (levelElement != null) {
            int level = json.get("Logs").getAsJsonObject().getAsJsonObject("level").get("value").getAsInt();
            mClientLogsPolicy.setLogLevel(level);
        }
    }

    @Override
    public ClientPolicyMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public void setMetadata(ClientPolicyMetadata metadata) {
        mMetadata = (metadata == null) ? new ClientPolicyMetadata() : metadata;
    }

}
