/*
 * Builds a pack's policy from its JSON document. The constructor passes a new
 * JsonConstraintsBuilder and the data to the base class, which calls buildFromData. That method
 * records the modification time and hands each known feature section to its sub-policy.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.policy.BasePackPolicy;
import com.quadaza.mowbly.policy.ConstraintsAwarePolicy;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AndroidPackPolicy extends BasePackPolicy {

	public AndroidPackPolicy(String jsonData) throws PolicyBuildException {
		super(new JsonConstraintsBuilder(), jsonData);
	}
	
	@Override
	protected void buildFromData(String data) throws PolicyBuildException {
		JsonObject json = new JsonParser().parse(data).getAsJsonObject();

        JsonElement _modifiedon = json.get("_modifiedon");
        // If "_modifiedon" is missing, -1 marks the modification time as unknown.
        mModifiedOn = (_modifiedon != null)? _modifiedon.getAsLong(): -1L;

		// From here on only the "features" object is read. It must exist, or the lookup fails.
		json = json.get("features").getAsJsonObject();
		
		final String FILES = "Files";
		final String CAMERA = "Camera";
		final String PREFS = "Preferences";
		final String MESSAGE = "Message";
		final String DATABASE = "Database";
		final String HTTP = "Http";
		final String LOCATION = "Location";
		final String CONTACTS = "Contacts";
		final String NETWORK = "Network";
		
		// Any of these features may be left out; buildPolicy skips a key that is absent.
		buildPolicy(mFilesPolicy, json, FILES);
		buildPolicy(mCameraPolicy, json, CAMERA);
		buildPolicy(mPreferencesPolicy, json, PREFS);
		buildPolicy(mMessagePolicy, json, MESSAGE);
		buildPolicy(mDatabasePolicy, json, DATABASE);
		buildPolicy(mHttpPolicy, json, HTTP);
		buildPolicy(mLocationPolicy, json, LOCATION);
		buildPolicy(mContactsPolicy, json, CONTACTS);
		buildPolicy(mNetworkPolicy, json, NETWORK);

	}
	
	/**
	 * Helper method to build policy
	 */
	private void buildPolicy(ConstraintsAwarePolicy policy, JsonObject json, String key) throws PolicyBuildException {
		// A present key whose value is not an object, for example "Camera": true, stops the whole
		// build with PolicyBuildException. The features already built stay built.
		String data = null;
		if (json.get(key) != null){
			if(json.get(key).isJsonObject())
				data = json.get(key).getAsJsonObject().toString();
			else
				throw new PolicyBuildException("The key " + key + " in policy should be a json object");
		}

		if(data != null)
			policy.build(data);
	}
	
}
