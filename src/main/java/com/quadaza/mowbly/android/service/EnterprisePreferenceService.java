package com.quadaza.mowbly.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.policy.AndroidClientPolicy;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores client state as strings in SharedPreferences, with structured values serialised to JSON.
 * Many keys are built from an account name, a space and a pack id. When their key is absent, most
 * getters return an empty or default object instead of null.
 */
public class EnterprisePreferenceService extends PreferenceService {
	private static Logger logger; 
	private static final String TAG = "PreferenceService";
	
	public static final String KEY_ACTIVE_ACCOUNT = "__mowbly_active_account";
	public static final String KEY_PACKS = "__mowbly_packs";
	public static final String KEY_SYSTEM = "__mowbly_system";
	public static final String KEY_CLIENT_SETTINGS = "__mowbly_client_settings";
	public static final String KEY_OPEN_NOTIFICATION = "__mowbly_openfromnotification";
	private static final String KEY_OFFLINE_BLOCK_STATUS = "offline_block_status";
	private static final String KEY_PIN_POLICY_TIMESTAMP = "pin_policy_timestamp";
	private static final String SPACE_DEV = "dev";
	private static final String SPACE_TEST = "test";
	private static final String SPACE_PROD = "prod";
	public static final String KEY_CLIENT_POLICY = "client_policy";
	public static final String KEY_DELETABLE_ACCOUNTS = "delete_accounts";
	public static final String KEY_ANALYTICS = "analytics";
	
	@Inject
	public EnterprisePreferenceService(@Named("Application") Context context) {
		super(context);
		logger = Logger.getLogger();
	}
	
	/*
	 * System Preferences
	 */
	/**
	 * Returns the system definition
	 * @return The system definition
	 */
	public com.quadaza.mowbly.system.System getSystem() {
		String system = getDeviceBasedAppPrefs(KEY_SYSTEM);
		if (system != null) {
			return Mowbly.getGson().fromJson(system,
					com.quadaza.mowbly.system.System.class);
		} else {
			return new com.quadaza.mowbly.system.System();
		}
	}
	
	/**
	 * Sets the system definition
	 * @param system The system definition
	 */
	@SuppressLint("CommitPrefEdits") 
	public void setSystem(com.quadaza.mowbly.system.System system) {
		SharedPreferences.Editor editor = getApplicationPreferences().edit();
		String systemString = null;
		if (system!= null) {
			systemString = Mowbly.getGson().toJson(system);
		}
		setOrRemoveDeviceBasedPreferencesWithEditor(editor, KEY_SYSTEM, systemString);
	}
	
	public boolean isOpenedFromNotification(){
		// The flag is read only once. A true read resets it to false, so the next call returns
		// false until setOpenedFromNotification runs again. An absent key parses as false.
		boolean flag = Boolean.parseBoolean(getDeviceBasedAppPrefs(KEY_OPEN_NOTIFICATION));
		if(flag)
			setOrRemoveDeviceBasedPreferences(KEY_OPEN_NOTIFICATION, String.valueOf(false));
		return flag;
	}	
	public void setOpenedFromNotification(){
		setOrRemoveDeviceBasedPreferences(KEY_OPEN_NOTIFICATION, String.valueOf(true));
	}
	
	/*
	 * Account Preferences
	 */
	/**
	 * Returns information about the active account
	 * @return The active account information
	 */
	public String getActiveAccount() {
		return getDeviceBasedAppPrefs(KEY_ACTIVE_ACCOUNT);
	}
	
	/**
	 * Sets information about the active account
	 * @param account The active account name
	 */
	public void setActiveAccount(String account) {
		setOrRemoveDeviceBasedPreferences(KEY_ACTIVE_ACCOUNT, account);
	}

	/**
	 * Sets information about the active account
	 * @param account The active account information
	 */
	public void setActiveAccount(UserAccount account) {
		setActiveAccount(account == null ? null : account.getUsername());
	}

	/*
	 * Pack Preferences
	 */
	/**
	 * Returns the preference key for the account level packs of an account
	 * @param accountKey The account key
	 * @return The preference key for the account level packs
	 */
	private String getAccountPacksKey(String accountKey) {
		return accountKey + "_packs";
	}

	/**
	 * Returns the account level packs for an account 
	 * @param accountKey The account key
	 * @return The account level packs for the specified account
	 */
	public Vector<Pack> getAccountPacks(String accountKey) {
		String packsString = getUserBasedAppPrefs(getAccountPacksKey(accountKey));
		if (packsString != null) {
			// The TypeToken carries the generic element type. Without it Gson could not rebuild
			// Pack elements of the Vector.
			Type type = new TypeToken<Vector<Pack>>(){}.getType();
			return Mowbly.getGson().fromJson(packsString, type);
		} else {
			return new Vector<Pack>();
		}
	}
	
	/**
	 * Returns the anonymous level packs 
	 * @return The anonymous level packs
	 */
	public ArrayList<Pack> getAnonymousPacks() {
		// The anonymous packs share the account pack key scheme under AnonymousName.
		// getAccountPacks with a null account reads this same key as a Vector.
		String packsString = getUserBasedAppPrefs(getAccountPacksKey(EnterpriseMowbly.AnonymousName));
		if (packsString != null) {
			Type type = new TypeToken<ArrayList<Pack>>(){}.getType();
			return Mowbly.getGson().fromJson(packsString, type);
		} else {
			return new ArrayList<Pack>();
		}
	}
	
	/**
	 * Returns the account level packs 
	 * @param account The account information
	 * @return The account level packs
	 */
	public Vector<Pack> getAccountPacks(UserAccount account) {
		return getAccountPacks(account == null ? EnterpriseMowbly.AnonymousName : account.getUsername());
	}
	
	/**
	 * Sets the account level packs
	 * @param accountKey The account key
	 * @param packs The packs that the account needs to be associated to 
	 */
	public void setAccountPacks(String accountKey, Vector<Pack> packs) {
		String packsString = null;
		if (packs != null) {
			packsString = Mowbly.getGson().toJson(packs);
		}
		setOrRemoveUserBasedPreferences(getAccountPacksKey(accountKey), packsString);
	}
	
	/**
	 * Sets the anonymous level packs
	 * @param packs The packs that the anonymous level packs of the application needs to be associated
	 */
	public void setAnonymousPacks(ArrayList<Pack> packs) {
		String packsString = null;
		if (packs != null) {
			packsString = Mowbly.getGson().toJson(packs);
		}
		setOrRemoveUserBasedPreferences(getAccountPacksKey(EnterpriseMowbly.AnonymousName), packsString);
	}
	
	/**
	 * Sets the account level packs
	 * @param account The account that needs to be associated to the packs
	 * @param packs The packs that the account needs to be associated to 
	 */
	public void setAccountPacks(UserAccount account, Vector<Pack> packs) {
		setAccountPacks(account == null ? EnterpriseMowbly.AnonymousName :  account.getUsername(), packs);
	}
	
	/**
	 * Clear the account level packs
	 * @param accountKey The account key
	 */
	private void clearAccountPacks(String accountKey) {
		setAccountPacks(accountKey, null);
	}
	
	/*
	 * Global Preferences
	 */
	/**
	 * Returns the key name for the account level global preferences
	 * @param accountKey The account key
	 * @param space The space
	 * @return The key name for account level global preferences
	 */
	private static String getAccountGlobalPreferencesKey(String accountKey, String space) {
		// A null account falls back to "-1" and a null space to prod. For example, (null, null)
		// gives "-1_prod_global_preferences" and ("bob", "dev") gives
		// "bob_dev_global_preferences".
		if (accountKey == null) {
			accountKey = "-1";
		}
		if (space == null) {
			space = SPACE_PROD;
		}
		return accountKey + "_" + space + "_global_preferences";
	}

	/**
	 * Returns the account level global preferences
	 * @param pageFragment Instance of EnterprisePageFragment
	 * @return The global preferences for specified account
	 */
	public JsonObject getAppPreferences(EnterprisePageFragment pageFragment) {
		// The null account resolves through the UserAccount overload to AnonymousName. App
		// preferences are therefore shared by all accounts and differ only by space.
		return getAccountGlobalPreferences(null, pageFragment, true);
	}
	
	/**
	 * Returns the account level global preferences
	 * @param accountKey The account key
	 * @param space The space
	 * @return The global preferences for specified account
	 */
	public JsonObject getAccountGlobalPreferences(String accountKey, String space, boolean isApp) {
		String preferences = getAccountGlobalPreferencesKey(accountKey, space);
		// The "app_" prefix keeps app level and account level entries for the same account and
		// space apart, for example "app_bob_prod_global_preferences".
		String preferencesString = getDeviceBasedAppPrefs(isApp ? "app_" + preferences : preferences);
		if (preferencesString != null) {
			// The stored value must be a JSON object. Any other JSON makes getAsJsonObject throw
			// IllegalStateException.
			return new JsonParser().parse(preferencesString).getAsJsonObject();		
		} else {
			return new JsonObject();
		}
	}
	
	/**
	 * Returns the account level global preferences
	 * @param account The account information
	 * @param fragment The enterprise page fragment information
	 * @return The global preferences for specified account
	 */
	public JsonObject getAccountGlobalPreferences(UserAccount account, EnterprisePageFragment fragment, boolean isApp) {
		String accountKey = (account == null ? EnterpriseMowbly.AnonymousName : account.getUsername());
		String space = null;
		if (fragment == null) {
			//Although fragment is null it is for EnterprisePage request. Return prefs with currently configured space.
			space = Mowbly.getPageActivity().getString(R.string.space);
		} else {
			// The page must be an EnterprisePage. The space comes from the page, not from the
			// client settings.
			EnterprisePage ep = (EnterprisePage) fragment.getPage();
			space = ep.getSpace();
			fragment.isSystemPage(ep.getUrl());
		}		
		return getAccountGlobalPreferences(accountKey, space, isApp);
	}

	/**
	 * Sets the account level global preferences
	 * @param accountKey The account key
	 * @param space The space
	 * @param globalPreferences The preferences at global level
	 * @param isApp Whether the preferences are app level preferences
	 */
	private void setAccountGlobalPreferences(String accountKey, String space, String globalPreferences, boolean isApp) {
		String key = getAccountGlobalPreferencesKey(accountKey, space);
		setOrRemoveDeviceBasedPreferences(isApp ? "app_" + key : key, globalPreferences);
	}	
	
	/**
	 * Sets the account level global preferences
	 * @param pageFragment The instance of EnterprisePageFragment
	 * @param globalPreferences The global preferences of the application
	 */
	public void setAppPreferences(boolean isApp, EnterprisePageFragment pageFragment, String globalPreferences) {
		// The null account resolves to AnonymousName, the same key that getAppPreferences reads.
		setAccountGlobalPreferences(null, pageFragment, globalPreferences, isApp);
	}		
	
	/**
	 * Sets the account level global preferences
	 * @param account The account information
	 * @param fragment The enterprise page fragment information
	 * @param globalPreferences The global preferences of the application
	 */
	public void setAccountGlobalPreferences(UserAccount account, EnterprisePageFragment fragment, String globalPreferences, boolean isApp) {
		String accountKey = (account == null ? EnterpriseMowbly.AnonymousName : account.getUsername());
		String space = null;
		if (fragment == null) {
			//Although fragment is null it is for EnterprisePage request. Use the currently configured space.
			space = Mowbly.getPageActivity().getString(R.string.space);
		} else {
			EnterprisePage ep = (EnterprisePage) fragment.getPage();
			space = ep.getSpace();
			fragment.isSystemPage(ep.getUrl());
		}		
		setAccountGlobalPreferences(accountKey, space, globalPreferences, isApp);
	}

	/**
	 * Clear the account level global preferences
	 * @param accountKey The account key
	 * @param space The space
	 * @param isApp Whether the preferences are app level preferences
	 */
	private void clearAccountGlobalPreferences(String accountKey, String space, boolean isApp) {
		// A null value clears the entry through setOrRemoveDeviceBasedPreferences.
		setAccountGlobalPreferences(accountKey, space, null, isApp);
	}

	/**
	 * Clear the account level global preferences
	 * @param accountKey The account key
	 */
	public void clearAccountGlobalPreferences(String accountKey) {
		//Clear preferences from all spaces (dev, test and prod) for given account.
		clearAccountGlobalPreferences(accountKey, SPACE_DEV, false);
		// Only non-app keys are cleared here. Entries with the "app_" prefix for these spaces are
		// kept.
		clearAccountGlobalPreferences(accountKey, SPACE_TEST, false);
		clearAccountGlobalPreferences(accountKey, SPACE_PROD, false);
	}	
	
	/*
	 * Page Level Pack Preferences
	 */
	
	/**
	 * Returns the key name for the account level pack preferences
	 * @param accountKey The account key
	 * @param space The space of the page
	 * @param packId The id of the pack
	 * @return The key name for account level pack preferences
	 */
	private static String getAccountPackPreferencesKey(String accountKey, String space, long packId) {
		// Unlike the global key there is no null fallback, so a null account gives "null_...". For
		// example, ("bob", "prod", 12) gives "bob_prod_12_preferences".
		return accountKey + "_" + space + "_" + packId + "_preferences";
	}
	
	/**
	 * Returns the account level pack preferences
	 * @param accountKey The account key
	 * @param space The space of the page
	 * @param packId The id of the pack
	 * @return The value for account level pack preferences
	 */
	public JsonObject getAccountPackPreferences(String accountKey, String space, long packId) {
		String preferences = getDeviceBasedAppPrefs(getAccountPackPreferencesKey(accountKey, space, packId));
		if (preferences != null) {
			return new JsonParser().parse(preferences).getAsJsonObject();		
		} else {
			return new JsonObject();
		}
	}
	
	/**
	 * Returns the account level pack level preferences
	 * @param account The account information
	 * @param pack The pack for which the preferences are to be retrieved
	 * @return The value for account level pack level preferences
	 */
	public JsonObject getAccountPackPreferences(UserAccount account, Pack pack) {
		// The space is always the client space, not the pack's own space. A null pack maps to
		// AnonymousId.
		return getAccountPackPreferences((account == null ? EnterpriseMowbly.AnonymousName : account.getUsername()), EnterpriseMowbly.getClientSpace(), (pack == null ?  EnterpriseMowbly.AnonymousId : pack.getPackId()));
	
	}
	
	/**
	 * Sets the account level pack page level preferences
	 * @param accountKey The account key
	 * @param space The space of the page
	 * @param packId The id of the pack
	 * @param preferences The value to be set
	 */
	public void setAccountPackPreferences(String accountKey, String space, long packId, String preferences) {
		setOrRemoveDeviceBasedPreferences(getAccountPackPreferencesKey(accountKey, space,  packId), preferences);
	}
	
	/**
	 * Sets the account level pack page level preferences
	 * @param account The account information
	 * @param pack The pack for which the preferences need to be set
	 * @param preferences The value to be set
	 */
	public void setAccountPackPreferences(UserAccount account, Pack pack, String preferences) {
		setAccountPackPreferences((account == null ? EnterpriseMowbly.AnonymousName : account.getUsername()), EnterpriseMowbly.getClientSpace(), (pack == null ?  EnterpriseMowbly.AnonymousId : pack.getPackId()), preferences);			
	}

	/**
	 * Clear the account level pack page level preferences
	 * @param account The account information
	 * @param pack The pack for which the preferences need to be cleared
	 */
	public void clearAccountPackPreferences(UserAccount account, Pack pack) {
		setAccountPackPreferences(account, pack, null);
	}	
	
	/*
	 * Page Setting Preferences
	 */
	/**
	 * Returns the key name for the account level pack page level preferences
	 * @param accountKey The account key
	 * @return The key for account level pack page level preferences
	 */
	private String getAccountPagesPreferenceKey(String accountKey) {
		// A null account gives "-1_pages".
		if (accountKey == null) {
			accountKey = "-1";
		}
		return accountKey + "_pages";
	}

	/**
	 * Returns the account level pack page preferences
	 * @param accountKey The account key
	 * @return The preferences for account level pack page
	 */
	private JsonObject getAccountPages(String accountKey) {
		// The value is a JSON object keyed by pack id as a string. Each member is an array of page
		// paths of the form "/space/packName/page".
		String preferences = getUserBasedAppPrefs(getAccountPagesPreferenceKey(accountKey));
		if (preferences != null) {
			return new JsonParser().parse(preferences).getAsJsonObject();
		} else {
			return new JsonObject();
		}
	}

	/**
	 * Sets the account level pack page preferences
	 * @param accountKey The account key
	 * @param pages The preferences at pack page level
	 */
	private void setAccountPages(String accountKey, String pages) {
		setOrRemoveUserBasedPreferences(getAccountPagesPreferenceKey(accountKey), pages);
	}	

	/**
	 * Sets the account level pack page preferences
	 * @param accountKey The account key
	 * @param pages The preferences at pack page level
	 */
	private void setAccountPages(String accountKey, JsonObject pages) {
		// pages must not be null.
		setAccountPages(accountKey, pages.toString());
	}	
	
	private void clearAccountPages(String accountKey) {
		// The cast picks the String overload. A bare null would be ambiguous between String and
		// JsonObject.
		setAccountPages(accountKey, (String)null);
	}

	public void clearAccountPackPages(String accountKey, long packId) {
		// This reads, changes and writes back the whole page map. Removing an id that is not
		// present still rewrites the map unchanged.
		JsonObject pages = getAccountPages(accountKey);
		pages.remove(String.valueOf(packId));
		setAccountPages(accountKey, pages);
	}
	
	public void clearAccountPackPages(UserAccount account, Pack pack) {
		// pack must not be null.
		clearAccountPackPages((account == null ? EnterpriseMowbly.AnonymousName : account.getUsername()), pack.getPackId());
	}
	
	public void updateAccountPackPages(UserAccount account, Pack pack, JsonArray pages) {
		String accountKey = (account == null ? EnterpriseMowbly.AnonymousName : account.getUsername());
		
		// Clearing happens before the null check, so null pages removes the pack's entry
		// altogether.
		clearAccountPackPages(accountKey, pack.getPackId());

		if (pages == null) {
			return;
		}
		
		//Add the new pages
		long packId = pack.getPackId();
		String packName = pack.getName();
		String space = pack.getSpace();
		JsonArray packPages = new JsonArray();
		Iterator<JsonElement> itr = pages.iterator();
		while (itr.hasNext()) {
			JsonElement packPage = itr.next();
			// For example, space "prod", name "hr" and page "index.html" give
			// "/prod/hr/index.html". Each element must be a JSON primitive, or getAsString throws.
			packPages.add(new JsonPrimitive("/" + space + "/" + packName + "/" + packPage.getAsString()));
		}
		// This re-reads the map that clearAccountPackPages just wrote. add replaces any member
		// with the same pack id.
		JsonObject accountPages = getAccountPages(accountKey);
		accountPages.add(String.valueOf(packId), packPages);
		//Update preferences
		setAccountPages(accountKey, accountPages);
	}
	
	public long getAccountPagePackId(String accountKey, EnterprisePage ep) {
		JsonObject accountPages = getAccountPages(accountKey);
		String url = ep.getUrl();
		// A URL with or without a leading slash builds the same path. "hr/index.html" in space
		// "prod" gives "/prod/hr/index.html".
		if (!url.startsWith("/")) {
			url = "/" + url;
		}
		String page = "/" + ep.getSpace() + url;
		Set<Map.Entry<String, JsonElement>> entrySet = accountPages.entrySet();
		for (Map.Entry<String, JsonElement> entry: entrySet) {
			// Keys must be numeric, or parseLong throws NumberFormatException. The first pack in
			// iteration order that lists the page wins. When no pack lists it, the result is
			// AnonymousId.
			long packId = Long.parseLong(entry.getKey());
			JsonArray packPages = entry.getValue().getAsJsonArray();
			Iterator<JsonElement> itr = packPages.iterator();
			while (itr.hasNext()) {
				JsonElement elem = itr.next();
				if (elem.getAsString().equals(page)) {
					return packId;
				}
			}
		}
		return EnterpriseMowbly.AnonymousId;
	}
	
	public Pack getAccountPagePack(String accountKey, EnterprisePage ep) {
		long packId = getAccountPagePackId(accountKey, ep);
		Vector<Pack> packs = getAccountPacks(accountKey);
		Enumeration<Pack> packsEnum = packs.elements();
		while (packsEnum.hasMoreElements()) {
			Pack pack = packsEnum.nextElement();
			// Both id and space must match. Without a match the result is null, which callers turn
			// into AnonymousId.
			if (pack.getPackId() == packId && pack.getSpace().equals(ep.getSpace())) {
				return pack;
			}
		}
		return null;
	}
	
	public Pack getAccountPagePack(UserAccount account, EnterprisePage ep) {
		return getAccountPagePack((account == null ? EnterpriseMowbly.AnonymousName : account.getUsername()), ep);
	}
	
	public JsonObject getAccountPagePreferences(String accountKey, EnterprisePageFragment ef) {
		long packId = EnterpriseMowbly.AnonymousId;
		EnterprisePage ep = (EnterprisePage)ef.getPage();
		// ef must not be null here. System pages always use the anonymous pack preferences, and
		// other pages use the owning pack's preferences.
		boolean specialURL = ef.isSystemPage(ep.getUrl());
		if (!specialURL) {
			Pack pack = getAccountPagePack(accountKey, ep);
			packId = pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId;
		}
		// The key uses the client space, so pages in different page spaces share the preferences
		// of their pack id.
		return getAccountPackPreferences(accountKey, EnterpriseMowbly.getClientSpace(), packId);
	}
	
	public JsonObject getAccountPagePreferences(UserAccount account, EnterprisePageFragment ef) {
		return getAccountPagePreferences((account == null ? EnterpriseMowbly.AnonymousName : account.getUsername()), ef);
	}

	public void setAccountPagePreferences(String accountKey, EnterprisePageFragment ef, String preferences) {
		long packId = EnterpriseMowbly.AnonymousId;
		// A null fragment writes the anonymous pack preferences, matching what a system page
		// reads.
		if (ef != null) {
			EnterprisePage ep = (EnterprisePage)ef.getPage();
			boolean specialURL = ef.isSystemPage(ep.getUrl());
			if (!specialURL) {
				Pack pack = getAccountPagePack(accountKey, ep);
				packId = pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId;
			}
		}
		setAccountPackPreferences(accountKey, EnterpriseMowbly.getClientSpace(), packId, preferences);
	}
	
	public void setAccountPagePreferences(UserAccount account, EnterprisePageFragment ef, String preferences) {
		setAccountPagePreferences((account == null ? EnterpriseMowbly.AnonymousName : account.getUsername()), ef, preferences);		
	}

	/*
	 * Cleanup Preferences
	 */
	/**
	 * Clean up any preferences on account deletion
	 * @param account The account information
	 */
	public void cleanupAccount(UserAccount account) {
		// This removes global non-app preferences, the page map and the pack list. Per-pack
		// preferences and app level preferences stay.
		String accountKey = account == null ? EnterpriseMowbly.AnonymousName :  account.getUsername();
		clearAccountGlobalPreferences(accountKey);
		clearAccountPages(accountKey);
		clearAccountPacks(accountKey);
	}
	
	/*
	 * Policy
	 */
	/**
	 * Returns the client policy for the application
	 * @param context The application context
	 * @return The client policy
	 */
	public ClientPolicy getClientPolicy(Context context) {
		// A policy object is always returned. When nothing is stored it is only constructed, and a
		// PolicyBuildException leaves just the metadata applied here.
		ClientPolicy clientPolicy = new AndroidClientPolicy(context);
		
		String policy = getDeviceBasedAppPrefs(KEY_CLIENT_POLICY);
		if (policy != null) {
			//Set the metadata
			JsonObject metadata_data = new JsonParser().parse(policy).getAsJsonObject();
			// Metadata set as null is stored as a JSON null.
			String metadata = metadata_data.get("metadata").isJsonNull() ? null : metadata_data.get("metadata").getAsString();
			clientPolicy.setMetadata(Mowbly.getGson().fromJson(metadata, ClientPolicyMetadata.class));
			
			//Build the policy
			String data = metadata_data.get("data").getAsString();
			try {
				clientPolicy.build(data);
			} catch (PolicyBuildException pbe) {
				//Ignore
			}
		} 
		return clientPolicy;
	}

	/**
	 * Checks if PIN Policy has been configured for the application
	 * @return boolean Whether policy is null
	 */
	public boolean isPolicyNull(){
		// Only the presence of the key is checked, not whether its content parses.
		return getDeviceBasedAppPrefs(KEY_CLIENT_POLICY)==null;
	}
	
	/**
	 * Sets the client policy for the application
	 * @param data The client policy data to be set
	 * @param metadata The client policy metadata
	 */
	@SuppressLint("CommitPrefEdits") 
	public void setClientPolicy(String data, ClientPolicyMetadata metadata) {
		SharedPreferences.Editor editor = getApplicationPreferences().edit();
		String metadataString = null;
		if (metadata != null) {
			metadataString = Mowbly.getGson().toJson(metadata);
		}
		// Both parts go into one object, so one key holds data and metadata together.
		JsonObject metadata_data = new JsonObject();
		metadata_data.addProperty("data", data);
		metadata_data.addProperty("metadata", metadataString);
		setOrRemoveDeviceBasedPreferencesWithEditor(editor, KEY_CLIENT_POLICY, metadata_data.toString());
	}
	
	/**
	 * Returns the policy attributes for the application
	 * @return The policy attributes
	 */
	public JSONObject getPolicyAttributes() {
		String policyAttributes = getDeviceBasedAppPrefs("policy_attributes");
		if (policyAttributes != null) {
			try {
				// Malformed JSON falls through to an empty object.
				return new JSONObject(policyAttributes);
			} catch (JSONException jse) {
				//Ignore
			}
		}
		return new JSONObject();
	}
	
	/**
	 * Sets the policy attributes for the application
	 * @param policyAttributes The policy attributes to be set
	 */
	public void setPolicyAttributes(JSONObject policyAttributes) {
		setOrRemoveDeviceBasedPreferences("policy_attributes", 
				policyAttributes != null ? policyAttributes.toString() : null);
	}
	
	/**
	 * Returns the Analytics for the application
	 * @return The Analytics
	 */
	public JSONObject getAnalytics() {
		String analytics = getDeviceBasedAppPrefs(KEY_ANALYTICS);
		if (analytics != null) {
			try {
				return new JSONObject(analytics);
			} catch (JSONException jse) {
				//Ignore
			}
		}
		return new JSONObject();
	}
	
	/**
	 * Sets the Analytics for the application
	 * @param analytics The Analytics  to be set
	 */
	public void setAnalytics(JSONObject analytics) {
		setOrRemoveDeviceBasedPreferences(KEY_ANALYTICS, 
				analytics != null ? analytics.toString() : null);
	}
	
	/*
	 * Account Removal
	 */
	/**
	 * Returns the removed accounts preferences
	 * @return The accounts to be removed
	 */
	public Vector<Account> getToRemoveAccounts() {
		String accountsString = getDeviceBasedAppPrefs(KEY_DELETABLE_ACCOUNTS);
		if (accountsString != null) {
			Type type = new TypeToken<Vector<Account>>(){}.getType();
			return Mowbly.getGson().fromJson(accountsString, type);
		} else {
			return new Vector<Account>();
		}
	}
	
	/**
	 * Sets the delete account preferences.
	 * @param removedAccounts List of accounts were removed from service when the client was not active.
	 */
	public void setToRemoveAccounts(Vector<Account> removedAccounts) {
		String accountsString = null;
		// The explicit type serialises the Vector with Account as the element type.
		Type type = new TypeToken<Vector<Account>>(){}.getType();
		if (removedAccounts != null) {
			accountsString = Mowbly.getGson().toJson(removedAccounts, type);
		}
		setOrRemoveDeviceBasedPreferences(KEY_DELETABLE_ACCOUNTS, accountsString);
	}
	
	/*
	 * Client Settings
	 */
	/**
	 * Returns the client settings
	 * @return The client settings
	 */
	public JsonObject getClientSettings() {
		SharedPreferences sharedPreferences = getFrameworkPreferences();
		// Client settings are read from the framework preferences, not from the application
		// preferences used by the other keys.
		String clientSettingsString = getDeviceBasedFrameworkPrefs(sharedPreferences, KEY_CLIENT_SETTINGS);
		if (clientSettingsString != null) {
			return new JsonParser().parse(clientSettingsString).getAsJsonObject();
		} else {
			//If not found in preferences get from resources
			return getDefaultClientSettings();
		}
	}
	
	/**
	 * Defaults come from string resources. The property names match those read by getClientSpace,
	 * getServiceUrl and getCompanyIdentifier.
	 */
	public JsonObject getDefaultClientSettings() {
		JsonObject clientSettings = new JsonObject();
		String serviceUrl = context.getResources().getString(R.string.service_url);
		String companyIdentifier = context.getResources().getString(R.string.company_identifier);
		String space = context.getResources().getString(R.string.space);
		clientSettings.addProperty("service_url", serviceUrl);
		clientSettings.addProperty("company_identifier", companyIdentifier);
		clientSettings.addProperty("space", space);
		return clientSettings;
	}

	/**
	 * Sets the client settings
	 * @param clientSettings The client settings to be set
	 */
	public void setClientSettings(String clientSettings) {
		SharedPreferences sharedPreferences = getFrameworkPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if ( clientSettings != null) {
			// The editor is shared so this write goes out in the single commit below.
			setOrRemoveDeviceBasedFrameworkPreferencesWithEditor(editor, KEY_CLIENT_SETTINGS, clientSettings);
		} else {
			editor.remove(KEY_CLIENT_SETTINGS);
		}
		// commit writes synchronously and returns only when the write has finished.
		editor.commit();
	}
	
	public void setClientSettings(JsonObject clientSettings) {
		setClientSettings(clientSettings != null ? clientSettings.toString() : null);
	}	
	
	/**
	 * Clear all the application preferences in case of a client re-initialization
	 */
	public void clearApplicationPreferences() {
		// This removes every key in the application preferences, including active account, packs,
		// policy and PIN state.
		getApplicationPreferences().edit().clear().commit();
	}
	
	/**
	 * Clear all the GCM preferences whenever client is re-initialized
	 */
	public void clearGcmPreferences() {
		// Push registration state lives in its own "gcm-prefs" file and is cleared separately.
		context.getSharedPreferences("gcm-prefs", Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * Called whenever client reset happens. Clear out necessary preferences.
	 */
	public void restart() {
		clearApplicationPreferences();
		clearGcmPreferences();
	}
	
	/**
	 * Sets the pinPolicy timeStamp for a particular user
	 */
	public void setPinPolicyTimeStamp(){
		// This is wall clock time in milliseconds, stored as a string.
		setOrRemoveUserBasedPreferences(KEY_PIN_POLICY_TIMESTAMP,String.valueOf(System.currentTimeMillis()));
	}
	
	/**
	 * Retrieves the pinPolicy timeStamp for a particular user
	 */
	public long getPinPolicyTimeStamp(){
		String pinpolicy_timestamp = getUserBasedAppPrefs(KEY_PIN_POLICY_TIMESTAMP);
		long timestamp = 0;
		// An absent key and the literal string "null" both give 0. Any other non-numeric value
		// makes parseLong throw NumberFormatException.
		if(pinpolicy_timestamp == null || pinpolicy_timestamp.equals("null")){
			logger.info(TAG, "PinPolicy timeStamp is null");
		} else {
			timestamp = Long.parseLong(pinpolicy_timestamp);
		}
		return timestamp; 
	}
	/**
	 * Used to set whether PIN is blocked or not during offline unlock.
	 */
	public void setOfflinePinBlockStatus(boolean isPinBlocked){
		setOrRemoveUserBasedPreferences(KEY_OFFLINE_BLOCK_STATUS,String.valueOf(isPinBlocked));
	}
	/**
	 * Used to retrieve status of whether PIN is blocked during offline unlock.
	 * @return Whether the PIN is blocked
	 */
	public boolean getOfflinePinBlockStatus(){
		// An absent key parses as false.
		return Boolean.parseBoolean(getUserBasedAppPrefs(KEY_OFFLINE_BLOCK_STATUS));
	}
	
	/**
	 * Returns the space that the mowbly client space points to
	 * @return The space  (dev, test or prod)
	 */
	public String getClientSpace() {
		// The settings must contain "space", or get returns null and getAsString throws.
		return getClientSettings().get("space").getAsString();
	}

	/**
	 * Returns the service url
	 * @return The service url
	 */
	public String getServiceUrl() {
		String serviceUrl = getClientSettings().get("service_url").getAsString();
		//Remove the last / in the service url (if any)
		if (serviceUrl.endsWith("/")) {
			// Only one trailing slash is removed, so "x/api//" becomes "x/api/".
			serviceUrl = serviceUrl.substring(0,  serviceUrl.length() - 1);
		}
		return serviceUrl;
	}
	
	/**
	 * Returns the company identifier
	 * @return The company identifier
	 */
	public String getCompanyIdentifier() {
		return getClientSettings().get("company_identifier").getAsString();
	}

	/**
	 * The user-based and device-based readers both use the application preferences with a null
	 * default.
	 */
	protected String getUserBasedAppPrefs(String key) {
		return getApplicationPreferences().getString(key, null);
	}
	
	protected void setOrRemoveUserBasedPreferences(String key, String value) {
		setOrRemovePreference(key, value);
	}
	
	protected String getDeviceBasedAppPrefs(String key) {
		return getApplicationPreferences().getString(key, null);
	}
	
	protected void setOrRemoveDeviceBasedPreferences(String key, String value) {
		setOrRemovePreference(key, value);
	}
	
	protected String getDeviceBasedFrameworkPrefs(SharedPreferences sharedPreferences, String key) {
		return sharedPreferences.getString(key, null);
	}
	
	protected void setOrRemoveDeviceBasedFrameworkPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		// This does not commit; the caller commits the editor.
		editor.putString(key, value);
	}

	protected void setOrRemoveDeviceBasedPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		setOrRemovePreference(editor, key, value);
	}	
}
