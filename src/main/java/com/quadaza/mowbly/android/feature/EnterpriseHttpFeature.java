/*
 * Extends the HTTP feature with credential substitution and a per-pack HTTP policy. request reads
 * the substitution flags from the options, and the active account's username and password, into
 * fields. It then calls the base request, which calls back into the overridden hooks for the URL,
 * headers, form params and body, and each hook replaces the username and password placeholders
 * when its flag allows. The URL hook first checks the pack's policy using the URL's scheme and
 * host and the current network type. It returns null on a violation, after the violation handler
 * has run.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.HttpPolicy;
import com.quadaza.mowbly.policy.HttpPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class EnterpriseHttpFeature extends HttpFeature {
	public static final String USERNAME_PLACEHOLDER = "$m__username__$m";
	public static final String PASSWORD_PLACEHOLDER = "$m__password__$m";

	/**
	 * These flags are fields so the hooks invoked by the base request can see them; an option
	 * absent from a call leaves the value from an earlier call in place.
	 */
	boolean withCredentials = false;;
	boolean replaceInUrl = false;
	boolean replaceInBody = false;
	/**
	 * True only when both withCredentials and replaceInBody are set; it gates replacement in form
	 * params and in the raw body.
	 */
	boolean verifiedReplaceInBody = false;
	
	JsonArray replaceInHeaders = new JsonArray();

	/* (non-Javadoc)
	 * @see com.quadaza.mowbly.android.feature.HttpFeature#getPathForFileOptions(com.google.gson.JsonObject)
	 */
	@Override
	protected String getPathForFileOptions(JsonObject options) {
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		EnterprisePage page = (EnterprisePage) ((EnterpriseFeatureBinder) binder).getPage();
		return ((EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil())
				.getPathForFileOptions(options, account, page);
	}
	
	/**
	 * Replaces the username and password placeholders
	 */
	protected String replacePlaceHolders(String value, String username, String password) {
		// Every occurrence of each placeholder is replaced; for example, user=$m__username__$m
		// becomes user=u1 for username u1.
		String newValue = value.replace(USERNAME_PLACEHOLDER, username);
		newValue = newValue.replace(PASSWORD_PLACEHOLDER, password);
		return newValue;
	}
	
	/* (non-Javadoc)
	 * @see com.quadaza.mowbly.android.feature.HttpFeature#request(com.google.gson.JsonObject)
	 */
	@Override
	@Method(args=@Argument(name="options", type=JsonObject.class), async=true)
	public Response request(JsonObject options) throws Exception {
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		
		if(options.get("withCredentials") != null)
			this.withCredentials = options.get("withCredentials").getAsBoolean();
		
		// replaceInUrl acts as the switch for all three settings, so when it is present,
		// replaceInBody and replaceInHeaders are expected in the options too.
		if(options.get("replaceInUrl") != null) {
			this.replaceInUrl = options.get("replaceInUrl").getAsBoolean();
			this.replaceInBody = options.get("replaceInBody").getAsBoolean();
			this.replaceInHeaders = options.get("replaceInHeaders").getAsJsonArray();
			this.verifiedReplaceInBody = withCredentials && replaceInBody;
		}
		if(account != null) {
			this.uname = account.getUsername();
			this.pwd = account.getPassword();
		}
		return super.request(options);
	}

	@Override
	protected String getUrlFromOptions(JsonObject options) {
		String url = super.getUrlFromOptions(options);
		try {
			checkPolicy(url);
		} catch(PolicyViolationException ex) {
			return null;
		}
		// URL replacement needs both withCredentials and replaceInUrl; the policy check above sees
		// the URL with its placeholders still in it.
		if(withCredentials && replaceInUrl)
			return replacePlaceHolders(url, this.uname, this.pwd);
		return url;
	}

	@Override
	protected void addHeadersFromOptions(Request request, JsonObject options) {
		JsonElement headersElem = options.get("headers");
		if(headersElem != null) {
			JsonObject headers = headersElem.getAsJsonObject();
			
			if(withCredentials) {
				// Only headers named in replaceInHeaders are rewritten, in the options object
				// itself, before the base method reads the headers; each listed name must exist in
				// headers.
				for(int i = 0; i < this.replaceInHeaders.size(); i++) {
					String key = this.replaceInHeaders.get(i).getAsString();
					headers.addProperty(key, replacePlaceHolders(headers.get(key).getAsString(), this.uname, this.pwd));
				}
			}
		}
		super.addHeadersFromOptions(request, options);
	}

	@Override
	protected String getValueForParam(Map.Entry<String, JsonElement> prop) {
		String value = super.getValueForParam(prop);
		if(value == null) {
			value = null;
		} else if(verifiedReplaceInBody) {
			value = replacePlaceHolders(value, this.uname, this.pwd);
		}
		return value;
	}

	@Override
	protected String getDataFromOptions(JsonObject options) {
		String data = options.get("data").getAsString();
		if(verifiedReplaceInBody)
			data = replacePlaceHolders(data, this.uname, this.pwd);
		return data;
	}

	/**
	 * Without a pack or a pack policy, no check is made. A violation goes to the store's violation
	 * handler first and is then rethrown, and getUrlFromOptions turns it into a null URL.
	 */
	private void checkPolicy(String url) throws PolicyViolationException {
		Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		if(pack == null || pack.getPolicy() == null)
			return;
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		HttpPolicy httpPolicy = pack.getPolicy().getHttpPolicy();
		String[] schemeAndHost = getSchemeAndHost(url);
		int protocol = HttpPolicyRequest.PROTOCOL_OTHER;
		final String scheme = schemeAndHost[0];
		final String host = schemeAndHost[1];
		// Scheme comparison is exact, so any scheme other than lowercase http or https counts as
		// other.
		if(scheme.equals("https"))
			protocol = HttpPolicyRequest.PROTOCOL_HTTPS;
		else if(scheme.equals("http"))
			protocol = HttpPolicyRequest.PROTOCOL_HTTP;
		final int networkType = getNetworkTypeForPolicy();
		final int fProtocol = protocol;
		try {
			httpPolicy.enforce(new HttpPolicyRequest() {
				@Override
				public int getProtocol() {
					return fProtocol;
				}
				@Override
				public int getNetworkType() {
					return networkType;
				}
				@Override
				public String getUrl() {
					// The policy receives only the host part, not the full URL.
					return host;
				}
			});
		} catch(PolicyViolationException ex) {
			EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, pack, httpPolicy, ex);
			throw ex;
		}
	}
	
	private String[] getSchemeAndHost(String url) {
		String scheme = "http";
		String host = url;
		try {
			URI uri = new URI(url);
			scheme = uri.getScheme();
			host = uri.getAuthority();
			if(host.endsWith("/"))
				host = host.substring(0, host.length() - 1);
			
			if(host.startsWith("//"))
				host = host.substring(2);
		} catch(URISyntaxException ex) {
			if(host.startsWith("https://"))
				host = host.substring("https://".length());
			else if(host.startsWith("http://"))
				host = host.substring("http://".length());
	
			int slashIndex = host.indexOf("/");
			if(slashIndex != -1) {
				host = host.substring(0, slashIndex);
			}
		}
		return new String[] { scheme, host };
	}
	
	private int getNetworkTypeForPolicy() {
		NetworkService networkService = EnterpriseMowbly.getNetworkService();
		int nType = networkService.getActiveNetwork();
		boolean isRoaming = networkService.isRoaming();
		int networkType = HttpPolicyRequest.NETWORK_TYPE_OTHER;
		// Both mobile networks map to cellular, which becomes cellular roaming when roaming. Any
		// other code stays other.
		switch(nType) {
		case NetworkService.NONE :
			networkType = HttpPolicyRequest.NETWORK_TYPE_NONE;
			break;
		case NetworkService.WIFI :
			networkType = HttpPolicyRequest.NETWORK_TYPE_WIFI;
			break;
		case NetworkService.MOBILE_2G :	
		case NetworkService.MOBILE_3G :
			networkType = HttpPolicyRequest.NETWORK_TYPE_CELLULAR;
		}
		if(networkType == HttpPolicyRequest.NETWORK_TYPE_CELLULAR && isRoaming)
			networkType = HttpPolicyRequest.NETWORK_TYPE_CELLULAR_ROAMING;
		return networkType;
	}
}
