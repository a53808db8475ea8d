/*
 * Wraps the calls the client makes to the configured enterprise server. Each public method builds
 * a POST or multipart Request against the service URL from EnterprisePreferenceService. Each
 * request is tagged with an action parameter and the company identifier, and most calls also send
 * the device id and client space. The method then reads the Response's status code and, where
 * needed, its JSON body. The device id and preference service are fixed at construction, but the
 * NetworkService must be set through setNetworkService before any method that calls
 * checkNetworkAvailability. SSL certificate failures are caught inside each method and logged;
 * only downloadAccountPack wraps and rethrows them.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.analytics.AnalyticsData;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.analytics.AndroidClientAnalytics;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.android.http.Response;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.OutboxMessage;
import com.quadaza.mowbly.android.util.MowblySSLCertificateException;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.ObligationEvent;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Keeps no state between calls except the fields set at construction and by setNetworkService, so
 * one instance can serve the same device for every request.
 */
public class ApiService {
	
	/**
	 * A 200 status is the only one whose body is read. Other statuses give a null, -1 or false
	 * result, or throw IOException, depending on the method.
	 */
	private static final int HTTP_RESPONSE_OK = 200;
	
	private static final String TAG = "ApiService";
	
	private static final Logger logger = Logger.getLogger();
	
	/**
	 * Form field names shared by the requests. PARAMETER_A carries the action string each method
	 * sets first, such as verifyuser or getpackzip, while the path it is sent to varies between
	 * wsvc, mobiledata and userservice.
	 */
	private static final String PARAMETER_SPACE		= "space";
	private static final String PARAMETER_USERNAME	= "uname";
	private static final String PARAMETER_PASSWORD	= "pwd";
	private static final String PARAMETER_IDENTIFIER = "identifier";
	private static final String PARAMETER_DEVICEID	= "deviceid";
	private static final String PARAMETER_A			= "a";

	
	/**
	 * Resolved once in the constructor and sent as deviceid with every request except createPin
	 * and resetPin.
	 */
	private String deviceId;
	private Context context;
	/**
	 * Null until setNetworkService is called. checkNetworkAvailability dereferences it, so any
	 * method that checks connectivity throws NullPointerException if it runs before the service is
	 * set.
	 */
	private NetworkService networkService;
	private EnterprisePreferenceService prefService;
	
	/**
	 * Reads the device identifier and the preference service once. The service URL, company
	 * identifier and client space are still fetched from prefService inside each method, so a
	 * change to those preferences applies to the next request.
	 */
	public ApiService(Context context) {
		this.context = context;
		deviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
		// The cast requires EnterpriseMowbly's preference service to be an
		// EnterprisePreferenceService; otherwise construction fails with ClassCastException.
		prefService = (EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService();
	}
	
	public void setNetworkService(NetworkService service) {
		this.networkService = service;
	}
	
	/**
	 * Fails before any request is built, so an offline device reaches the caller as the same
	 * IOException type as a transport failure.
	 */
	private void checkNetworkAvailability() throws IOException {
		if (!networkService.isConnected()) {
			throw new IOException("No Network");
		}
	}
	
	/**
	 * Sends the credentials with the verifyuser action and a JSON snapshot of client analytics,
	 * and returns the whole JSON body on a 200. The body's own code field is not inspected here,
	 * so the caller must read it to learn whether the login succeeded. Returns null for any other
	 * status or after a logged certificate failure.
	 */
	public JsonObject authenticate(final String username, final String password) throws IOException {
		JsonObject result = null;
		checkNetworkAvailability();
	
		// Built before the request because it is sent as the client field.
		String clientAnalyticsJson = new AndroidClientAnalytics(context).toJsonString();

		try {
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "verifyuser")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam("client", clientAnalyticsJson)
					.execute();

			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				// Gson's getAsJsonObject throws IllegalStateException if the body is not a JSON
				// object, so a 200 with an array or a primitive escapes as an unchecked exception.
				result = element.getAsJsonObject();
			}
		} catch (MowblySSLCertificateException ce){
			// The exception is logged with its localized message and swallowed, so result keeps
			// its null value and the caller cannot tell a certificate failure apart from a non-200
			// reply.
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Follows the same flow as authenticate with the changepassword action. The old password goes
	 * in the pwd field that other calls use for authentication, and the new one goes in npwd.
	 */
	public JsonObject changePassword(final String username, final String oldPassword, final String newPassword) throws IOException {
		JsonObject result = null;
		checkNetworkAvailability();
		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "changepassword")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, oldPassword)
					.addParam("npwd", newPassword)
					.execute();
	
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				result = element.getAsJsonObject();
			}
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Fetches the packs for an account. On a 200 whose code is 103, the data array becomes a
	 * Vector of Pack, but only when account equals the user account manager's active account;
	 * otherwise the result stays null. Any other code throws AuthenticationException carrying the
	 * server's msg. The annotation covers the unchecked cast of Gson's result.
	 */
	@SuppressWarnings("unchecked")
	public Vector<Pack> getAvailablePacksForAccount(UserAccount account) throws IOException, AuthenticationException {
		Vector<Pack> result = null;
		checkNetworkAvailability();
		try {
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "packsbyuser")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam(PARAMETER_USERNAME, account.getUsername())
					.addParam(PARAMETER_PASSWORD, account.getPassword())
					.execute();
			
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				JsonObject jsonObject = element.getAsJsonObject();			
				// The code field must be present; a body without it fails with
				// NullPointerException on getAsInt.
				int code = jsonObject.get("code").getAsInt();
	
				if (code == 103) {
					// Drops the list whenever the account is not the active one at the moment the
					// reply is handled, so packs fetched for one user are never handed back while
					// another is active.
					if(account.equals(EnterpriseMowbly.getUserAccountManager().getActiveAccount())){
						// The anonymous TypeToken subclass keeps the generic element type, so Gson
						// builds Pack objects rather than generic maps.
						Type type = new TypeToken<Vector<Pack>>() {}.getType();
						result = (Vector<Pack>) EnterpriseMowbly.getGson().fromJson(jsonObject.get("data"), type);
					}
				} else {
					String message = jsonObject.get("msg").getAsString();
					throw new AuthenticationException(code, message);
				}
			}
			
			// Example: code 103 with an empty data array gives a vector of size 0, which becomes
			// null here, so callers see null both for no packs and for no usable answer.
			if(result != null && result.size() ==0){
				result = null;
			}
			
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Streams a pack zip into out. A 200 with a Content-Type containing zip is written as is. A
	 * 200 with any other type is parsed as a JSON error and thrown as AuthenticationException with
	 * its code and msg. Any other status throws IOException.
	 */
	public void downloadAccountPack(UserAccount account, Pack pack, OutputStream out) throws IOException, AuthenticationException, MowblySSLCertificateException {
		checkNetworkAvailability();
		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "getpackzip")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("pid", pack.getPackId())
					.addParam(PARAMETER_USERNAME, account.getUsername())
					.addParam(PARAMETER_PASSWORD, account.getPassword())
					.execute();
	
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				String type = resultStream.getHeaders().get("Content-Type");
				// A missing header becomes empty, so contains returns false and the body is
				// handled by the JSON error branch instead of failing on null.
				if (type == null) {
					type = "";
				}
				if (type.contains("zip")) {
					// File is downloaded successfully
					resultStream.writeTo(out);
				} else {
					JsonElement element = resultStream.getResult();
					JsonObject jsonObject = element.getAsJsonObject();
					int code = jsonObject.get("code").getAsInt();
					String message = jsonObject.get("msg").getAsString();
					throw new AuthenticationException(code, message);
				}
			} else {
				throw new IOException("Server returned " + resultStream.getStatusCode());
			}
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
			// Unlike the other methods, a certificate failure is rethrown after logging, so
			// callers of a download can react to it separately.
			throw new MowblySSLCertificateException(ce);
		}
	}

	/**
	 * Downloads the library named by the library_system_version string resource, sending the
	 * system's current version and build. Returns 0 only after a zip has been written to out and
	 * the System object has been updated from the response headers.
	 */
	public int downloadSystem(com.quadaza.mowbly.system.System mobilySystem, OutputStream out) throws IOException {
		checkNetworkAvailability();
		String systemVersion = context.getResources().getString(R.string.library_system_version);
		
		// Stays -1 for a non-200 status, a non-zip body or a logged certificate failure.
		int result = -1;
		try{
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "library")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("name", systemVersion)
					.addParam("version", mobilySystem.getVersion())
					.addParam("build", mobilySystem.getBuild())
					.execute();
	
			if (response.getStatusCode() == HTTP_RESPONSE_OK) {
				String type = response.getHeaders().get("Content-Type");
				// A 200 without a zip Content-Type is not parsed for an error message here; the
				// method simply returns -1.
				if (type != null && type.contains("zip")) {
	
					response.writeTo(out);
	
					String downloadedVersion = "";
					long downloadedBuild = 0;
					long modifiedOn = 0;
	
					HashMap<String, String> headers = response.getHeaders();
	
					// Unparsable headers leave the remaining values at their defaults.
					try {
						downloadedVersion = headers.get("Mowbly-version");
						// The parses run in order, so a bad build header also skips the
						// modified-on value. For example, with Mowbly-build set to "x" the version
						// is kept, but build and modifiedOn stay 0. A missing header passes null
						// to parseLong, which also throws NumberFormatException. A missing
						// Mowbly-version leaves downloadedVersion null rather than empty.
						downloadedBuild = Long.parseLong(headers.get("Mowbly-build"));
						modifiedOn = Long.parseLong(headers.get("Mowbly-_modifiedon"));
					} catch (NumberFormatException e) {
	
					}
	
					// Update the last updated timestamp on download.
					mobilySystem.setUpdatedOn(modifiedOn);
					mobilySystem.setDownloadedVersion(downloadedVersion);
					mobilySystem.setDownloadedBuild(downloadedBuild);
					result = 0;
				}
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Requests the client policy, passing metadata's updated-at value as _lastdate, and skips the
	 * connectivity check. On code 103 it records the server's current_time on metadata and returns
	 * the policy object as a JSON string. Code 455, any other unlisted code, a missing code or a
	 * non-200 status return null. Code 410 throws IOException.
	 */
	public String getClientPolicy(String version, ClientPolicyMetadata metadata) throws IOException {
		String result = null;
		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "getclientpolicy")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("_lastdate", metadata.getUpdatedAt())
					.execute();
	
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				JsonObject elementObject = element.getAsJsonObject();
	
				if (elementObject.get("code") != null) {
					int code = elementObject.get("code").getAsInt();
					if (code == 103) {
						// Get the policy data.
						JsonObject policy = elementObject.get("policy")
								.getAsJsonObject();
						// The download time is set only in the 103 case, so any other reply leaves
						// metadata's previous download time unchanged.
						metadata.setDownloadedAt(elementObject.get("current_time").getAsLong());
						// The policy is returned as text, so a caller that needs JSON must parse
						// it again.
						result = policy.toString();
					} else if (code == 455) {
						// Nothing to do.
					} else if (code == 410) {
						throw new IOException("Server Error");
					}
				}
			}
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Serializes an obligation event to JSON and posts it as field o with the receiveobligations
	 * action. The response is not read, so only connectivity, transport and certificate problems
	 * are noticed; certificate problems are only logged.
	 */
	public void sendObligation(ObligationEvent obligation) throws IOException {
		checkNetworkAvailability();
		try {
			Constraint constraint = obligation.getConstraint();
			Account account = obligation.getAccount();
			Pack pack = obligation.getPack();
	
			// Create a Obligation json object
			String constraintName = (constraint != null) ? constraint.getName() : "";
			JsonObject jsonObject = new JsonObject();
			// The policy must be non-null here. A missing constraint, by contrast, is already
			// turned into an empty name above.
			jsonObject.addProperty("policy", obligation.getPolicy().getName());
			jsonObject.addProperty("constraint", constraintName);
			jsonObject.addProperty("tag", obligation.getTag());
			jsonObject.addProperty("message", obligation.getMessage());
			jsonObject.addProperty("description", obligation.getDescription());
			jsonObject.addProperty("timestamp", obligation.getTimestamp());
	
			// Account, pack and space fields are added only for an obligation tied to a pack.
			// Without a pack, no account is reported at all; a pack with no account is reported
			// under EnterpriseMowbly.AnonymousName.
			if (!(pack == null)) {
				String accountUsername;
				if (account == null) {
					accountUsername = EnterpriseMowbly.AnonymousName;
				} else {
					accountUsername = account.getUsername();
				}
				jsonObject.addProperty("account", accountUsername);
				jsonObject.addProperty("packId", pack.getPackId());
				jsonObject.addProperty("packName", pack.getName());
				jsonObject.addProperty("space", prefService.getClientSpace());
			}
	
			// Send the json object to server
			Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata").setMethod(Request.POST)
					.addParam(PARAMETER_A, "receiveobligations")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("o", jsonObject.toString())
					.execute();
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
	}

	/**
	 * Uploads the analytics JSON as a single text/plain multipart part. The action, device id,
	 * space and identifier are passed with a "GET" third argument instead of going into that part.
	 * The response is not inspected.
	 */
	public void pushAnalytics(AnalyticsData analytics) throws IOException {
		checkNetworkAvailability();
		try {
			String json = analytics.toJsonString();
			MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
			MediaType mediaType = MediaType.parse("text/plain");
			RequestBody data = RequestBody.create(mediaType, json);
			requestBuilder.addPart(data);

			Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata").setMethod(Request.MULTIPART)
					.addParam(PARAMETER_A, "receiveanalytics", "GET")
					.addParam(PARAMETER_DEVICEID, deviceId, "GET")
					.addParam(PARAMETER_SPACE, prefService.getClientSpace(), "GET")
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier(), "GET")
					.setEntity(requestBuilder)
					.execute();
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
	}

	/**
	 * Unregisters this device from the account's user. A null account fails immediately with
	 * NullPointerException, before the connectivity check. The check sits inside the try, but the
	 * try only catches the certificate exception, so its IOException still reaches the caller. The
	 * response is not read.
	 */
	public void removeUserDevice(Account account) throws IOException {

		if (account == null) {
			throw new NullPointerException("account username cannot be null");
		}

		if (account != null) {
			try{
				checkNetworkAvailability();
				String password = account.getPassword();
				String username = account.getUsername();
				Request request = Request.fromUrl(prefService.getServiceUrl());
				request.setPath("/mobiledata");
				request.setMethod(Request.POST);
				request.addParam(PARAMETER_A, "removedevicefromuser");
				request.addParam(PARAMETER_DEVICEID, deviceId);
				request.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier());
				request.addParam(PARAMETER_SPACE, prefService.getClientSpace());
				request.addParam(PARAMETER_USERNAME, username);
				request.addParam(PARAMETER_PASSWORD, password);
				request.execute();
			} catch (MowblySSLCertificateException ce){
				logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
			}
		}
	}

	/**
	 * Uploads a log zip as an application/octet-stream multipart part. Returns true only when the
	 * status is 200 and the JSON body has code 103. A missing code, any other code, a non-200
	 * status or a logged certificate failure all give false.
	 */
	public boolean pushLogs(File zipFile) throws IOException {
		checkNetworkAvailability();
		boolean result = false;
		try{
			MultipartBody.Builder requestBuilder  = new MultipartBody.Builder();
			MediaType mediaType = MediaType.parse("application/octet-stream");
			// OkHttp's RequestBody built from a File reads the file only when the body is written,
			// so the file must still exist while execute runs.
			RequestBody data = RequestBody.create(mediaType, zipFile);
			requestBuilder.addPart(data);

			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata").setMethod(Request.MULTIPART)
					.addParam(PARAMETER_A, "receivelogs", "GET")
					.addParam(PARAMETER_DEVICEID, deviceId, "GET")
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier(), "GET")
					.addParam(PARAMETER_SPACE, prefService.getClientSpace(), "GET")
					.setEntity(requestBuilder)
					.execute();

			if(response.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonObject res = response.getResult().getAsJsonObject();
				if(res.get("code") != null) {
					result = res.get("code").getAsInt() == 103;
				}  
			} 
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Registers the push registration id together with the client analytics snapshot, without a
	 * connectivity check. Any non-200 status becomes an IOException. A certificate failure is only
	 * logged, and the method returns normally.
	 */
	public void sendPushNotificationRegistrationId(String registrationId) throws IOException {
		String clientAnalyticsJson = new AndroidClientAnalytics(context).toJsonString();
		try{
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata")
					.setMethod(Request.POST)
					.addParam(PARAMETER_A, "registerdevice")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("client", clientAnalyticsJson)
					.addParam("registrationid", registrationId)
					.execute();

			int statusCode = response.getStatusCode();
			if (statusCode != HTTP_RESPONSE_OK) {
				throw new IOException("Server returned " + statusCode);
			}
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
	}

	/**
	 * Acknowledges inbox messages by sending their ids as a JSON array; for example, ids 5 and 9
	 * become the ids field [5,9]. An empty list still sends []. A null list throws
	 * NullPointerException before any request is made. A non-200 status throws IOException.
	 */
	public void sendAccountInboxMessagesAcknowledgement(UserAccount account, List<InboxMessage> messages) throws IOException {
		JsonArray jsonArray = new JsonArray();
		for (InboxMessage message : messages) {
			jsonArray.add(new JsonPrimitive(message.getId()));
		}
		try{
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata")
					.setMethod(Request.POST)
					.addParam(PARAMETER_A, "pushnotificationsacknowledgement")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("ids", jsonArray.toString())
					.addParam(PARAMETER_USERNAME, account.getUsername())
					.addParam(PARAMETER_PASSWORD, account.getPassword())
					.execute();

			int statusCode = response.getStatusCode();
			if (statusCode != HTTP_RESPONSE_OK) {
				throw new IOException("Server returned " + statusCode);
			}
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
	}

	/**
	 * Packs every outbox message into one notifications array sent in a single request. The keys
	 * u, a, s, d, t and m are the same ones getAccountNotifications reads back, while users and
	 * roles travel as us and rs. A non-200 status throws IOException.
	 */
	public void syncAccountOutboxMessages(UserAccount account, List<OutboxMessage> messages) throws IOException {
		JsonArray notifications = new JsonArray();
		for (OutboxMessage message : messages) {
			JsonObject object = new JsonObject();
			object.addProperty("u", message.getAccountName());
			object.addProperty("a", message.getAction());
			object.addProperty("s", message.getSpace());
			object.addProperty("p", message.getPackName());
			object.addProperty("d", message.getData());
			object.addProperty("us", message.getUsers());
			object.addProperty("rs", message.getRoles());
			object.addProperty("t", message.getTitle());
			object.addProperty("m", message.getMessage());
			notifications.add(object);
		}
		try{
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata")
					.setMethod(Request.POST)
					.addParam(PARAMETER_A, "userpushnotification")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("notifications", notifications.toString())
					.addParam(PARAMETER_USERNAME, account.getUsername())
					.addParam(PARAMETER_PASSWORD, account.getPassword())
					.execute();

			int statusCode = response.getStatusCode();
			if (statusCode != HTTP_RESPONSE_OK) {
				throw new IOException("Server returned " + statusCode);
			}
		} catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
	}

	/**
	 * Fetches the account's notifications as InboxMessage objects and throws IOException on a
	 * non-200 status. On a 200 it returns a filled list for code 103, an empty list when the body
	 * has no code field, and null for any other code or a logged certificate failure.
	 */
	public List<InboxMessage> getAccountNotifications(UserAccount account) throws IOException {
		List<InboxMessage> messages = null;
		try{
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/mobiledata")
					.setMethod(Request.POST)
					.addParam(PARAMETER_A, "getnotificationsbyusername")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("username", account.getUsername())
					.addParam(PARAMETER_USERNAME, account.getUsername())
					.addParam(PARAMETER_PASSWORD, account.getPassword())
					.execute();

			int statusCode = response.getStatusCode();
			if (statusCode != HTTP_RESPONSE_OK) {
				throw new IOException("Server returned " + statusCode);
			}
			
			// The list is created before the code check, which is why a body without a code yields
			// an empty list rather than null.
			messages = new ArrayList<InboxMessage>();
			JsonObject object = response.getResult().getAsJsonObject();
			if (object.get("code") != null) {
				int code = object.get("code").getAsInt();
				if (code == 103) {
					JsonArray notifications = object.get("data").getAsJsonArray();
					for (JsonElement element : notifications) {
						JsonObject notification = element.getAsJsonObject();
						// Create message and add it to list.
						InboxMessage message = new InboxMessage();
						// id and a are read with no JsonNull check, so the server must always send
						// them with values. The other fields map JSON null to an empty string or
						// 0; for example, "u":null gives the account name "". A key that is absent
						// altogether makes get return Java null rather than JsonNull, and the
						// following getAs call throws.
						message.setId(notification.get("id").getAsLong());
						message.setAction(notification.get("a").getAsInt());
						JsonElement u = notification.get("u");
						message.setAccountName((u instanceof JsonNull) ? "" : u.getAsString());
						JsonElement s = notification.get("s");
						message.setSpace((s instanceof JsonNull) ? 0 : s.getAsInt());
						JsonElement p = notification.get("p");
						message.setPackId((p instanceof JsonNull) ? 0 : p.getAsLong());
						JsonElement d = notification.get("d");
						message.setData((d instanceof JsonNull) ? "" : d.getAsString());
						JsonElement t = notification.get("t");
						message.setTitle((t instanceof JsonNull) ? "" : t.getAsString());
						JsonElement m = notification.get("m");
						message.setMessage((m instanceof JsonNull) ? "" : m.getAsString());
						messages.add(message);
					}
				} else {
					messages = null;
				}
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
			// Ensures null is returned after a certificate failure even if the list had already
			// been created.
			messages = null;
		}
		return messages;
	}
	
	/**
	 * Posts a PIN check with the attempt count to the userservice path. It sends no client space
	 * and makes no connectivity check. Returns the raw JSON body on a 200, or null otherwise;
	 * interpreting the body's code is left to the caller.
	 */
	public JsonObject verifyPin(final String username, final String password, final String pin, final int attemptCount) throws IOException {
		JsonObject result = null;

		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/userservice").setMethod(Request.POST)
					.addParam(PARAMETER_A, "verifypin")
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam("pin", pin)
					.addParam("attemptcount", attemptCount)
					.execute();

			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				result = element.getAsJsonObject();
			} else {
				result = null;
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Sends the PIN with a fixed status of 3. The body is returned only for codes 103, 529 and 0.
	 * Code 410 throws IOException, and a missing code, any other code or a non-200 status return
	 * null.
	 */
	public JsonObject synchronizePin(final String username, final String password, final String pin) throws IOException {
		JsonObject result = null;

		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/userservice").setMethod(Request.POST)
					.addParam(PARAMETER_A, "synchronizepin")
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam("pin", pin)
					.addParam("status", 3)
					.execute();

			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				JsonObject elementObject = element.getAsJsonObject();

				if (elementObject.get("code") != null) {
					int code = elementObject.get("code").getAsInt();
					if (code == 103) {
						result = elementObject;
					}else if (code == 529) {
						result = elementObject;
					} else if (code == 0) {
						result = elementObject;
					} else if (code == 410) {
						throw new IOException("Server Error");
					}
				}
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Follows the same shape as authenticate using the synchronizeuser action, but without the
	 * client analytics field. Returns the raw body on a 200, or null otherwise.
	 */
	public JsonObject synchronizeUser(final String username, final String password) throws IOException {
		JsonObject result = null;
		checkNetworkAvailability();
		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc").setMethod(Request.POST)
					.addParam(PARAMETER_A, "synchronizeuser")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.execute();
	
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				result = element.getAsJsonObject();
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Creates a PIN on the userservice path. Unlike verifyPin, it sends the client space but not
	 * the device id. Returns the raw body on a 200, or null otherwise. The pin comes first in the
	 * argument list, before the credentials, so callers must not swap it with username.
	 */
	public JsonObject createPin(final String pin, final String username, final String password) throws IOException {
		JsonObject result = null;
		checkNetworkAvailability();
		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/userservice").setMethod(Request.POST)
					.addParam(PARAMETER_A, "createpin")
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("pin", pin)
					.execute();
	
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				result = element.getAsJsonObject();
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}
	
	/**
	 * Works like createPin but sends the new PIN in the newpin field. The pin-first argument order
	 * applies here as well.
	 */
	public JsonObject resetPin(final String newpin, final String username, final String password) throws IOException {
		JsonObject result = null;
		checkNetworkAvailability();
		try{
			Response resultStream = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/userservice").setMethod(Request.POST)
					.addParam(PARAMETER_A, "resetpin")
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("newpin", newpin)
					.execute();
	
			if (resultStream.getStatusCode() == HTTP_RESPONSE_OK) {
				JsonElement element = resultStream.getResult();
				result = element.getAsJsonObject();
			}
		}catch (MowblySSLCertificateException ce){
			logger.error(TAG,"Could not authorize connection to server. "+ce.getLocalizedMessage());
		}
		return result;
	}
}
