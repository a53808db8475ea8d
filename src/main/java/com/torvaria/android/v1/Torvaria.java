package com.torvaria.android.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Torvaria push service's Android wrapper.
 * 
 */
public class Torvaria {

	/** Push service Android register JSSP */
	private static final String JSSP_REGISTER = "nms/mobile/1/registerAndroid.jssp";

	/** Push service Android's tracking URL */
	private static final String TRACKING_URL = "r/";

	/** Default timeout to the HTTP requests in milliseconds */
	private int requestTimeout = 30000;

	/** Torvaria push service's host */
	private String mMarketingHost;

	/** Torvaria push service's tracking host */
	private String mTrackingHost;

	/** Mobile App's integration key */
	private String mIntegrationKey;

	/** Push service Android's shared preferences prefix */
	private static final String ANDROID_SHARED_PREFERENCE_PREFIX = "Torvaria_Android_SDK_";

	/** Static instance of Torvaria */
	private static Torvaria instance = new Torvaria();

	/** Constructor, to force the use of the single instance pattern */
	private Torvaria() {

	}

	/**
	 * Returns the Torvaria push service's host.
	 * 
	 * @return String representing the host
	 */
	public synchronized String getMarketingHost() {
		return mMarketingHost;
	}

	/**
	 * Sets the Torvaria push service's host.
	 * 
	 * @param marketingHost parameter representing the host
	 */
	public synchronized void setMarketingHost(final String marketingHost) {
		mMarketingHost = marketingHost;
		if (mMarketingHost.endsWith("/") == false && mMarketingHost.endsWith("\\") == false) {
			mMarketingHost += "/";
		}
	}

	/**
	 * Returns the Torvaria push service's tracking host.
	 * 
	 * @return String representing the host
	 */
	public synchronized String getTrackingHost() {
		return mTrackingHost;
	}

	/**
	 * Sets the Torvaria push service's tracking host.
	 * 
	 * @param trackingHost String representing the host
	 */
	public synchronized void setTrackingHost(final String trackingHost) {
		mTrackingHost = trackingHost;
		// Same rule as the marketing host; track appends TRACKING_URL "r/" straight after this
		// value.
		if (mTrackingHost.endsWith("/") == false && mTrackingHost.endsWith("\\") == false) {
			mTrackingHost += "/";
		}
	}

	/**
	 * Returns the default integration key to be used when a new MobileApp needs to be registered by a device.
	 * 
	 * @return String representing the integration key.
	 */
	public synchronized String getIntegrationKey() {
		return mIntegrationKey;
	}

	/**
	 * Sets the default integration key to be used when a new MobileApp needs to be registered by a device.
	 * 
	 * @param integrationKey String representing the integration key
	 */
	public synchronized void setIntegrationKey(final String integrationKey) {
		mIntegrationKey = integrationKey;
	}

	/**
	 * Returns the default timeout to the HTTP requests in milliseconds default value is 30000 ms.
	 * 
	 * @return the requestTimeout.
	 */
	public int getRequestTimeout() {
		return requestTimeout;
	}

	/**
	 * Sets the default timeout to the HTTP requests in milliseconds.
	 * 
	 * @param requestTimeout The requestTimeout to set.
	 */
	public void setRequestTimeout(final int requestTimeout) {
		// Zero or negative values are stored, but httpPostSendData then keeps the connection's own
		// connect timeout. Only connecting is bounded; reading the response is not.
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the default instance of Torvaria.
	 * 
	 * @return Torvaria on which is possible to access all the public methods of the API of Torvaria push service
	 */
	public static Torvaria getInstance() {
		return instance;
	}

	/**
	 * Generates a unique Device Id.
	 * 
	 * @param context parameter representing the application context
	 * @return String the unique device id
	 */
	private String getUniqueDeviceId(final Context context) {
		// The "" prefix turns a null ANDROID_ID into the text "null", so hashCode can always be
		// called.
		final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Both halves come from the same sign-extended 32-bit hash: a hash of 0x12345678 gives
		// "00000000-1234-5678-0000-000012345678". The same ANDROID_ID always yields the same id.
		final UUID uuid = new UUID(androidId.hashCode(), androidId.hashCode());
		return uuid.toString();
	}

	/**
	 * Sends an HTTP POST to the push server with the information provided by {@code params} and the resource {@code resource}.
	 * 
	 * @param params the {@link Map}<{@link String}, {@link String}> which contains the POST parameters that will be passed to the push server
	 * @param resource the {@link String} representing the resource in the service. The resource must exist in the push service configuration
	 * @throws TorvariaException parameter representing an error on the service.
	 * @throws IOException in the case of I/O errors
	 */
	protected void httpPostSendData(final Map<String, String> params, final String resource) throws TorvariaException, IOException {

		// Local copies for thread safety
		final String marketingHost = getMarketingHost();
		final String integrationKey = getIntegrationKey();

		try {
			// Host and key are checked before any URL is built, so each gets its own error code
			// rather than a malformed-URL code.
			if (marketingHost == null) {
				throw new TorvariaException(20);
			}

			if (integrationKey == null) {
				throw new TorvariaException(23);
			}

			final URL url = new URL(marketingHost + resource);
			final StringBuilder data = new StringBuilder("");
			String key;
			String value;
			// Form body: only values are URL-encoded as UTF-8; a null value is sent empty. Keys go
			// in raw. Order follows HashMap iteration and is not fixed.
			for (final Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
				key = iterator.next();
				if (data.length() > 0) {
					data.append("&");
				}
				data.append(key + "=");
				value = params.get(key);
				data.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));

			}

			final HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Language", "UTF-8");
			// Only a positive value is applied.
			if (getRequestTimeout() > 0) {
				con.setConnectTimeout(getRequestTimeout());
			}
			con.setDoOutput(true);

			// The writer uses the platform default charset. This is harmless because the encoded
			// body is plain ASCII.
			final OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			wr.write(data.toString());
			wr.flush();
			wr.close();

			// Only HTTP 200 reads the body. Any other status becomes code 7 with the server's
			// status message.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				// Only the first line of the response is inspected.
				String result = reader.readLine();
				reader.close();
				con.disconnect();

				// No line gives code 8, and "Error=<n>" rethrows the server's n. Anything other
				// than "Success" (any case) gives code 6. Non-integer text after "Error=" raises
				// NumberFormatException instead.
				if (result == null) {
					throw new TorvariaException(8);
				} else if (result.startsWith("Error=")) {
					// Let's extract the error code
					int errorCode = Integer.valueOf(result.substring("Error=".length()));
					throw new TorvariaException(errorCode);
				} else if (!result.equalsIgnoreCase("Success")) {
					throw new TorvariaException(6);
				}
			} else {
				throw new TorvariaException(7, con.getResponseMessage());
			}

		} catch (MalformedURLException murle) {
			// A bad host string surfaces as code 24; other IOExceptions pass through unchanged.
			throw new TorvariaException(24);
		}
	}

	/**
	 * Checks if the provided registrationToken, userKey and additionalParameters were already registered in this device to the same integration key.
	 * 
	 * If the registrationToken or userKey variables are a reference to null, then they are not checked against the
	 * shared settings.
	 * 
	 * @param registrationToken representing the token that will be used by the push server.
	 * @param userKey representing the user key in the service.
	 * @param additionalParameters hash code of the serialized additional properties for the service.
	 * @param context parameter representing the application context.
	 * @return true if already registered.
	 */
	private boolean hasBeenRegistered(final String registrationToken, final String userKey, final int additionalParameters, final Context context) {

		String oldRegistrationToken = null;
		String oldUserKey = null;
		int oldAdditionalParameters = 0;

		// Local copies for thread safety
		final String integrationKey = mIntegrationKey;
		// In case no integration key was provided
		if (integrationKey == null) {
			return false;
		}

		// The preferences file is named after the integration key, so each key keeps its own
		// registration record. Switching keys forces a new registration.
		final SharedPreferences settings = context.getSharedPreferences(integrationKey, Context.MODE_PRIVATE);

		try {

			// A null token or user key is not compared, so it matches whatever is stored.
			if (registrationToken != null) {
				oldRegistrationToken = settings.getString(ANDROID_SHARED_PREFERENCE_PREFIX + "registrationToken", null);
				if (!registrationToken.equals(oldRegistrationToken)) {
					return false;
				}
			}

			if (userKey != null) {
				oldUserKey = settings.getString(ANDROID_SHARED_PREFERENCE_PREFIX + "userKey", null);
				if (!userKey.equals(oldUserKey)) {
					return false;
				}
			}

			// Additional parameters are compared only by the hash of their serialized text; the
			// stored default is 0.
			oldAdditionalParameters = settings.getInt(ANDROID_SHARED_PREFERENCE_PREFIX + "additionalParameters", 0);
			if (additionalParameters != oldAdditionalParameters) {
				return false;
			}

		} catch (Exception ex) {
			// Any failure reading stored values, such as a key holding another type, counts as not
			// registered, so the POST is sent again.
			return false;
		}

		return true;
	}

	/**
	 * Sends a registration call to the push server.
	 * 
	 * @param registrationToken representing the token that will be used by the push server.
	 * @param userKey representing the user key in the service.
	 * @param additionalParameters map which contains any additional properties that should be configured in the service.
	 * @param context parameter representing the application context.
	 * @throws TorvariaException parameter representing an error on the service.
	 * @throws IOException in the case of I/O errors
	 */
	public void registerDevice(final String registrationToken, final String userKey, final Map<String, Object> additionalParameters, final Context context) throws TorvariaException, IOException {

		// Serializing additional parameters
		String serializedAdditionalProperties = MapSerializer.serializeMap(additionalParameters != null ? additionalParameters : new HashMap<String, Object>());
		// A null map is serialized as an empty one, so there is always a hash to compare and
		// store.
		int serializedAdditionalPropertiesHashCode = serializedAdditionalProperties.hashCode();

		// Local copies for thread safety
		final String integrationKey = mIntegrationKey;

		// In case no integration key was provided
		if (integrationKey == null) {
			// Without an integration key, registration is skipped silently: no request and no
			// exception.
			return;
		}

		// Check if was not already been registered. Skips the POST
		if (hasBeenRegistered(registrationToken, userKey, serializedAdditionalPropertiesHashCode, context)) {
			return;
		}

		final Map<String, String> params = new HashMap<String, String>();
		params.put("registrationToken", registrationToken);
		params.put("mobileAppUuid", integrationKey);
		params.put("userKey", userKey);
		// Carries the id derived from ANDROID_ID by getUniqueDeviceId.
		params.put("deviceImei", getUniqueDeviceId(context));
		params.put("deviceName", android.os.Build.DEVICE);
		params.put("deviceModel", android.os.Build.MODEL);
		params.put("deviceBrand", android.os.Build.BRAND);
		params.put("deviceManufacturer", android.os.Build.MANUFACTURER);
		params.put("osName", "android");
		params.put("osVersion", android.os.Build.VERSION.RELEASE);
		// A localized display name such as "English (United States)", not a locale code.
		params.put("osLanguage", context.getResources().getConfiguration().locale.getDisplayName());
		params.put("additionalParams", serializedAdditionalProperties);
		// Preferences are written only if this returns without throwing. A failed POST keeps the
		// old record, so the next call retries.
		this.httpPostSendData(params, JSSP_REGISTER);

		final SharedPreferences.Editor editor = context.getSharedPreferences(integrationKey, Context.MODE_PRIVATE).edit();
		if (registrationToken != null) {
			editor.putString(ANDROID_SHARED_PREFERENCE_PREFIX + "registrationToken", registrationToken);
		}
		if (userKey != null) {
			editor.putString(ANDROID_SHARED_PREFERENCE_PREFIX + "userKey", userKey);
		}
		if (serializedAdditionalProperties != null) {
			editor.putInt(ANDROID_SHARED_PREFERENCE_PREFIX + "additionalParameters", serializedAdditionalPropertiesHashCode);
		}
		// commit writes synchronously on the calling thread.
		editor.commit();

	}

	/**
	 * To be called when a message is opened by the user.
	 * 
	 * @param mid message id
	 * @param lid
	 * @throws TorvariaException
	 * @throws IOException in the case of I/O errors
	 */
	public void notifyOpening(final Integer mid, final String lid) throws TorvariaException, IOException {
		track(mid, lid, 2);
	}

	/**
	 * To be called when a message is received by the device.
	 * 
	 * @param mid message id
	 * @param lid
	 * @throws TorvariaException
	 * @throws IOException in the case of I/O errors
	 */
	public void notifyReceive(final Integer mid, final String lid) throws TorvariaException, IOException {
		track(mid, lid, 1);
	}

	/**
	 * Tracks a message opening/reception by a device
	 * 
	 * @param mid message id
	 * @param lid
	 * @param eventType tracking event type (1 for reception, 2 for opening)
	 * @throws TorvariaException
	 * @throws IOException in the case of I/O errors
	 */

	private void track(final Integer mid, final String lid, final Integer eventType) throws TorvariaException, IOException {
		// In case no tracking host was provided
		if (mTrackingHost == null) {
			// A missing tracking host throws here, unlike registerDevice, which returns silently
			// without a key.
			throw new TorvariaException(21);
		}
		String url = getTrackingHost() + TRACKING_URL + "?id=h" + Integer.toHexString(mid) + "," + lid + "," + eventType;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setRequestMethod("GET");
			// Reading the response code forces the request out. The status is not checked, so any
			// HTTP reply counts as done.
			urlConnection.getResponseCode();
			urlConnection.disconnect();
		} catch (MalformedURLException e) {
			throw new TorvariaException(24);
		}
	}
}
