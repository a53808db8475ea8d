/*
 * Exposes Adobe Mobile SDK calls from Config, Analytics, Target, AudienceManager, Visitor and
 * Acquisition as feature methods whose @Method annotations declare argument names and types.
 * Methods that take JSON objects turn them into HashMaps through the shared gson and type fields,
 * call the SDK, and report through a Response with code 1 on success or code 0 plus an error
 * message. Methods marked callback = true start an SDK request and return null, then send their
 * Response from an SDK callback through the binder's onAsyncMethodResult with the callback id and
 * calling page name. The feature keeps no state of its own beyond the two converters.
 */
package com.quadaza.mowbly.android.feature;

import android.location.Location;
import android.net.Uri;

import com.adobe.mobile.Acquisition;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.AudienceManager;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.adobe.mobile.Target;
import com.adobe.mobile.Visitor;
import com.adobe.mobile.VisitorID;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This feature exposes a subset of the Adobe Mobile SDK
 */

public class MobiletrackFeature extends BaseFeature {

    /**
     * Basic JSON-Java conversion tool
     */
    private Gson gson = new Gson();

    /**
     * Basic reusable type information for
     * com.google.gson.Gson#fromJson(JsonElement, Type) required
     * for proper JSON to Java-Map conversion
     */
    private Type type  = new TypeToken<HashMap<String, Object>>(){}.getType();

    /**
     * Name of the feature: {@value}
     */
    public static final String NAME = "adobemobiletrack";

    /**
     * Constructor: registers this feature under the name {@value #NAME}
     */
    public MobiletrackFeature() {
		// The field initialisers for gson and type run right after this super call returns, so the
		// superclass constructor cannot use them yet.
		super(NAME);
    }

    /**
     * Returns the SDK version string from Config as the result; there is no failure branch, so any
     * response it returns has code 1.
     */
    @Method(args = {}, async = true)
    public Response getVersion() {
        Response response = new Response();
        String version = Config.getVersion();
        response.setCode(1);
        response.setResult(version);
        return response;
    }

    /**
     * Translates the SDK's privacy enum into a readable label; these labels are not the numeric
     * codes setPrivacyStatus accepts, so reading back gives text such as "Opted In", not 1.
     */
    @Method(args = {}, async = true)
    public Response getPrivacyStatus() {
        String result;
        Response response = new Response();
        MobilePrivacyStatus status = Config.getPrivacyStatus();
        switch (status) {
            case MOBILE_PRIVACY_STATUS_OPT_IN:
                result = "Opted In";
                break;
            case MOBILE_PRIVACY_STATUS_OPT_OUT:
                result = "Opted Out";
                break;
            case MOBILE_PRIVACY_STATUS_UNKNOWN:
                result = "Opt Unknown";
                break;
            // Reached only by an enum constant not listed above; the code is still 1, with this
            // text as the result.
            default:
                result = "Privacy Status was an unknown value";
                break;
        }
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Accepts numeric codes where 1 opts in, 2 opts out and 3 sets unknown; e.g. 2 calls Config
     * with OPT_OUT and returns the matching message.
     */
    @Method(args = {@Argument(name = "privacystatus", type = int.class)}, async = true)
    public Response setPrivacyStatus(int privacyStatus) {
        Response response = new Response();

        switch (privacyStatus){
            case 1:
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                response.setResult("Privacy status set to opted in");
                response.setCode(1);
                break;
            case 2:
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                response.setResult("Privacy status set to opted out");
                response.setCode(1);
                break;
            case 3:
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
                response.setResult("Privacy status set to unknown");
                response.setCode(1);
                break;
            // Any other number, such as 0 or 4, leaves the SDK setting untouched and returns code
            // 0, so callers can tell nothing changed.
            default:
                response.setCode(0);
                response.setError("Privacy Status was an unknown value");
                break;
        }
        return response;
    }

    /**
     * Passes the BigDecimal from Config through as the result with no conversion or rounding.
     */
    @Method(args = {}, async = true)
    public Response getLifetimeValue() {
        Response response = new Response();
        BigDecimal result = Config.getLifetimeValue();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Returns the SDK's user identifier string as the result, with code 1 even when the value is
     * null.
     */
    @Method(args = {}, async = true)
    public Response getUserIdentifier() {
        Response response = new Response();
        String result = Config.getUserIdentifier();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Sets no result; code 1 only means the value was handed to Config, which this method does not
     * read back.
     */
    @Method(args = {@Argument(name = "userid", type = String.class)}, async = true)
    public Response setUserIdentifier(String newUserIdentifier) {
        Response response = new Response();
        Config.setUserIdentifier(newUserIdentifier);
        response.setCode(1);
        return response;
    }

    /**
     * Same pattern as setUserIdentifier: the push identifier goes straight to Config and no result
     * is set.
     */
    @Method(args = {@Argument(name = "pushid", type = String.class)}, async = true)
    public Response setPushIdentifier(String pushIdentifier) {
        Response response = new Response();
        Config.setPushIdentifier(pushIdentifier);
        response.setCode(1);
        return response;
    }

    /**
     * The boolean from Config is returned as the result; setDebugLogging below is the method that
     * changes it.
     */
    @Method(args = {}, async = true)
    public Response getDebugLogging() {
        Response response = new Response();
        boolean result = Config.getDebugLogging();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Enables or disables debug logging of the SDK
     * @param debug_status true or false
     */
    @Method(args = {@Argument(name = "debugstatus", type = boolean.class)}, async = true)
    public Response setDebugLogging(boolean debug_status) {
        Response response = new Response();
        Config.setDebugLogging(debug_status);
        response.setCode(1);
        return response;
    }

    /**
     * Tracks application state
     * @param state String representation of state
     * @param data JSON data
     */

    @Method(args = {
            @Argument(name = "state", type = String.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true)
    public Response trackState(String state, JsonObject data) {

        // Code 1 is set once the SDK call returns; a JsonParseException from converting data gives
        // code 0 with Gson's message, and any other exception is not caught here.
        Response response = new Response();

        try {
            // Gson turns the object into a map keyed by the JSON names, and null data into a null
            // map, so the state is tracked alone. With Object as the value type, JSON numbers come
            // back as Double (e.g. {"count": 3} gives 3.0) and nested objects come back as maps.
            Analytics.trackState(state, (HashMap) gson.fromJson(data, type));
            response.setCode(1);
        }
        catch(JsonParseException jpe) {
            response.setError(jpe.getMessage());
            response.setCode(0);
        }
        return response;
    }

    /**
     * Follows trackState's conversion and error handling, but reports the first argument to
     * Analytics as an action rather than a state.
     */
    @Method(args = {
            @Argument(name = "state", type = String.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true)
    public Response trackAction(String action, JsonObject data) {
        Response response = new Response();
        // As in trackState, null data tracks the action alone.
        try {
            Analytics.trackAction(action, (HashMap)gson.fromJson(data, type));
            response.setCode(1);
        }
        catch(JsonParseException jpe) {
            response.setError(jpe.getMessage());
            response.setCode(0);
        }
        return response;
    }

    /**
     * Coordinates arrive as text such as "48.85" and become doubles here; data is optional context
     * for the location.
     */
    @Method(args = {
            @Argument(name = "latitude", type = String.class),
            @Argument(name = "longtitude", type = String.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true)
    public Response trackLocation(String latitude, String longitude, JsonObject data) {
        Response response = new Response();
        // The string given to Location is only its provider label; only latitude and longitude are
        // filled in before tracking.
        Location loc = new Location("New Location");
        // Stays null unless conversion succeeds; with null data it remains null and the location
        // is tracked without context.
        HashMap map = null;
        try {
            // Both coordinates are parsed before any SDK call, so a value such as "12,5" throws
            // NumberFormatException, returns code 0 with its message and tracks nothing.
            loc.setLatitude(Double.parseDouble(latitude));
            loc.setLongitude(Double.parseDouble(longitude));
            map = (HashMap)gson.fromJson(data, type);
        } catch(JsonParseException jpe) {
            response.setError(jpe.getMessage());
            response.setCode(0);
            return response;
        } catch (NumberFormatException e){
            response.setError(e.getMessage());
            response.setCode(0);
            return response;
        }

        // Reached only when both coordinates parsed and data converted; the code is set before the
        // SDK call, which does not alter it.
        response.setCode(1);
        Analytics.trackLocation(loc, map);
        return response;
    }

    /**
     * uuid, major and minor are passed to the SDK as the strings received; only proxInt is
     * checked, and data is optional context.
     */
    @Method(args = {
            @Argument(name = "uuid", type = String.class),
            @Argument(name = "major", type = String.class),
            @Argument(name = "minor",  type = String.class),
            @Argument(name = "proxInt",  type = int.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true)
    public Response trackBeacon(String uuid, String major, String minor, final int proxInt, JsonObject data) {
        Response response = new Response();

        try {
            // Converted first, so a JsonParseException returns code 0 before any beacon is
            // tracked.
            HashMap map = (HashMap)gson.fromJson(data, type);

            // proxInt indexes the SDK's BEACON_PROXIMITY constants in declaration order; a value
            // outside 0 to length minus one, e.g. -1 or length itself, falls back to the first
            // constant instead of failing, and the code is still 1.
            if (proxInt < 0 || proxInt >= Analytics.BEACON_PROXIMITY.values().length) {
                Analytics.trackBeacon(uuid, major, minor, Analytics.BEACON_PROXIMITY.values()[0], map);
            }else{
                Analytics.trackBeacon(uuid, major, minor, Analytics.BEACON_PROXIMITY.values()[proxInt], map);
            }
            response.setCode(1);
        }
        catch(JsonParseException jpe) {
            response.setError(jpe.getMessage());
            response.setCode(0);
        } catch (NumberFormatException e){
            response.setError(e.getMessage());
            response.setCode(0);
        }
        return response;
    }

    /**
     * Clears the SDK's current beacon; there is no failure branch, so the response has code 1.
     */
    @Method(args = {}, async = true)
    public Response trackingClearCurrentBeacon() {
        Response response = new Response();
        response.setCode(1);
        Analytics.clearBeacon();
        return response;
    }

    /**
     * The int argument is the increase amount and data adds optional context.
     */
    @Method(args = {
            @Argument(name = "timeValue", type = int.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true)
    public Response trackLifetimeValueIncrease(int time, JsonObject data) {

        Response response = new Response();
        try {
            HashMap map = null;
            // Only whole numbers reach here, so the BigDecimal has scale 0; e.g. 25 becomes 25,
            // and negative values pass through unchanged.
            BigDecimal bigDec = new BigDecimal(time);
            // Null data skips Gson and leaves map null, so only the amount is tracked.
            if(data != null)
            {
                map = (HashMap)gson.fromJson(data, type);
            }

            // Code 1 is set before the SDK call; if that call threw an unchecked exception the
            // method would leave without returning this response.
            response.setCode(1);
            Analytics.trackLifetimeValueIncrease(bigDec, map);
        }
        catch (JsonParseException jpe) {
            response.setCode(0);
            response.setError(jpe.getMessage());
        } catch (NumberFormatException ne){
            response.setCode(0);
            response.setError(ne.getMessage());
        }
        return response;
    }

    /**
     * Starts a timed action under the given name; trackTimedActionUpdate,
     * trackingTimedActionExists and trackTimedActionEnd below refer to it by that same name.
     */
    @Method(args = {
            @Argument(name = "action", type = String.class),
            @Argument(name = "data", type = JsonObject.class)
    }, async = true)
    public Response trackTimedActionStart(String action, JsonObject data) {
        Response response = new Response();
        try {
            Analytics.trackTimedActionStart(action, (HashMap)gson.fromJson(data, type));
            response.setCode(1);
        }
        catch (JsonParseException jpe) {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }
        return response;
    }

    /**
     * Adds context data to the timed action with this name, using the same conversion and error
     * handling as the start method.
     */
    @Method(args = {
            @Argument(name = "action", type = String.class),
            @Argument(name = "data", type = JsonObject.class)
    }, async = true)
    public Response trackTimedActionUpdate(String action, JsonObject data) {
        Response response = new Response();
        try {
            Analytics.trackTimedActionUpdate(action, (HashMap)gson.fromJson(data, type));
            response.setCode(1);
        }
        catch (JsonParseException jpe) {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }
        return response;
    }

    /**
     * Returns the SDK's boolean for this action name as the result; no JSON is involved, so there
     * is no failure branch and the code is 1.
     */
    @Method(args = {
            @Argument(name = "action", type = String.class)
    }, async = true)
    public Response trackingTimedActionExists(String action) {

        Response response = new Response();
        boolean result = Analytics.trackingTimedActionExists(action);
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Passes null as the SDK's second argument, so no callback is given; the caller gets code 1
     * and no result, and cannot send context data here.
     */
    @Method(args = {
            @Argument(name = "action", type = String.class)
    }, async = true)
    public Response trackTimedActionEnd(String action) {

        Response response = new Response();
        Analytics.trackTimedActionEnd(action, null);
        response.setCode(1);
        return response;
    }

    /**
     * Asks the SDK to clear its hit queue; code 1 is set once that call returns.
     */
    @Method(args = {}, async = true)
    public Response trackingClearQueue() {

        Response response = new Response();
        Analytics.clearQueue();
        response.setCode(1);
        return response;
    }

    /**
     * The queue size comes back as a long and is set as the result unchanged.
     */
    @Method(args = {}, async = true)
    public Response trackingGetQueueSize() {

        Response response = new Response();
        long result = Analytics.getQueueSize();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    @Method(args = {}, async = true)
    public Response trackingSendQueuedHits() {

        Response response = new Response();
        Analytics.sendQueuedHits();
        response.setCode(1);
        // This text is fixed and set as soon as sendQueuedHits returns; it is not built from any
        // delivery result.
        response.setResult("Analytics: sent all hits in queue.");
        return response;
    }

    /**
     * A convenience method that sends mbox request.
     * @param name of mbox
     * @param defaultContent for mbox
     * @param data Parameters dictionary
     */

    @Method(args = {
            @Argument(name = "name", type = String.class),
            @Argument(name = "defaultContent", type = String.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true, callback = true)
    public Response targetLoadRequest(String name, String defaultContent, JsonObject data, final String callback) {
        // Code 1 is set only inside the callback, which sends the response when the SDK has
        // invoked it; only a parse failure is returned at once.
        final Response res = new Response();
        try{
            // No null check here: null data gives a null parameter map, which createRequest
            // receives as is.
            HashMap hParam = gson.fromJson(data, type);
            // createRequest builds the mbox request from name, default content and parameters;
            // loadRequest then starts it and later invokes the callback below.
            Target.loadRequest(Target.createRequest(name, defaultContent, hParam), new Target.TargetCallback<String>() {
                @Override
                public void call(String location) {
                    // res is shared with this callback by capture, which is why it is final; the
                    // same object is what the caller finally receives.
                    res.setCode(1);
                    ((FeatureBinder) binder).onAsyncMethodResult(callback, res, getCallingPageName());
                }
            });
            // Returning null instead of res leaves delivery to the callback; only the
            // parse-failure path below returns a response directly.
            return null;
        } catch (JsonParseException jpe){
            res.setCode(0);
            res.setError(jpe.getMessage());
        }
        return res;
    }

    /**
     * A convenience method that sends order confirm mbox request.
     * @param name of mbox
     * @param orderID for mbox
     * @param orderTotal for mbox
     * @param productPurchased for mbox
     * @param data Parameters dictionary
     */

    @Method(args = {
            @Argument(name = "name", type = String.class),
            @Argument(name = "orderID", type = String.class),
            @Argument(name = "orderTotal", type = String.class),
            @Argument(name = "productPurchaseID", type = String.class),
            @Argument(name = "defaultContent", type = String.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true, callback = true)
    public Response targetLoadOrderConfirmRequest(String name, String orderID, String orderTotal, String productPurchased, String defaultContent, JsonObject data, final String callback) {
        // As in targetLoadRequest, the callback sets code 1 and sends the response.
        final Response res = new Response();
        try{
            HashMap hParam = gson.fromJson(data, type);
            // orderID, orderTotal and productPurchased go to createOrderConfirmRequest as the
            // strings received; orderTotal is not parsed as a number here.
            Target.loadRequest(Target.createOrderConfirmRequest(name, orderID, orderTotal, productPurchased, hParam), new Target.TargetCallback<String>() {
                @Override
                public void call(String location) {
                    res.setCode(1);
                    ((FeatureBinder) binder).onAsyncMethodResult(callback, res, getCallingPageName());
                }
            });
            // As in targetLoadRequest, null here means the response is sent later from the
            // callback.
            return null;
        } catch (JsonParseException jpe){
            res.setCode(0);
            res.setError(jpe.getMessage());
        }
        return res;
    }

    /**
     * Asks Target to clear its cookies and returns fixed text as the result; nothing here reports
     * whether any cookies existed.
     */
    @Method(args = {}, async = true)
    public Response targetClearCookies() {
        Response response = new Response();

        Target.clearCookies();

        response.setCode(1);
        response.setResult("Target: cleared cookies");
        return response;
    }

    /**
     * Forwards the app id and converted context map to Acquisition; null data reaches the SDK as a
     * null map.
     */
    @Method(args = {
            @Argument(name = "appId", type = String.class),
            @Argument(name = "data",  type = JsonObject.class)
    }, async = true)
    public Response acquisitionCampaignStartForApp(String appID, JsonObject data) {
        Response response = new Response();
        try
        {
            HashMap hParam = gson.fromJson(data, type);
            Acquisition.campaignStartForApp(appID, hParam);
            response.setCode(1);
        }
        catch (JsonParseException jpe)
        {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }
        return response;
    }

    @Method(args = {}, async = true)
    public Response audienceGetVisitorProfile() {
        Response response = new Response();
        try {
            HashMap<String, Object> hProfile = AudienceManager.getVisitorProfile();
            // Code 1 is set before conversion; the catch below overwrites it with 0 if parsing the
            // serialised text throws JsonParseException.
            response.setCode(1);
            // Serialising the profile map and parsing the text back gives a JSON tree rather than
            // a Java map, e.g. a map holding key a with value 1 becomes {"a":1}.
            String json = gson.toJson(hProfile);
            JsonElement element = new JsonParser().parse(json);
            JsonObject jsonObj = element.getAsJsonObject();
            response.setResult(jsonObj);
        }
        catch (JsonParseException jpe)
        {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }
        return response;
    }

    /**
     * Returns the SDK's dpuuid string as the result, with code 1 even when it is null.
     */
    @Method(args = {}, async = true)
    public Response audienceGetDpuuid() {
        Response response = new Response();
        String result = AudienceManager.getDpuuid();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Returns the SDK's dpid string as the result, with code 1 even when it is null.
     */
    @Method(args = {}, async = true)
    public Response audienceGetDpid() {
        Response response = new Response();
        String result = AudienceManager.getDpid();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Hands both strings to AudienceManager in one call and sets no result; audienceGetDpid and
     * audienceGetDpuuid above report the SDK's values one at a time.
     */
    @Method(args = {
        @Argument(name = "dpid", type = String.class),
        @Argument(name = "dpuuid", type = String.class)
    }, async = true)
    public Response audienceSetDpidAndDpuuid(String dpid, String dpuuid) {
        Response response = new Response();
        AudienceManager.setDpidAndDpuuid(dpid, dpuuid);
        response.setCode(1);
        return response;
    }

    /**
     * Overloads the two-string method of the same name with a single JSON argument, sends the
     * converted map through signalWithData and delivers the resulting profile through the callback
     * id.
     */
    @Method(args = {
        @Argument(name = "data", type = JsonObject.class)
    }, async = true, callback = true)
    public Response audienceSetDpidAndDpuuid(JsonObject data, final String callback) {
        final Response res = new Response();
        try{

            // Null data gives a null map, so signalWithData receives null as its data.
            HashMap hParam = gson.fromJson(data, type);
            // The profile delivered to this callback is round-tripped through JSON into a
            // JsonObject and sent, with code 1, as the response.
            AudienceManager.AudienceManagerCallback<Map<String,Object>> amc = new AudienceManager.AudienceManagerCallback<Map<String, Object>>() {
                @Override
                public void call(Map<String, Object> profile) {
                    // Uses the shared gson field inside the callback; one Gson instance may be
                    // used from several threads.
                    String json = gson.toJson(profile);
                    JsonElement element = new JsonParser().parse(json);
                    JsonObject jsonObj = element.getAsJsonObject();
                    res.setResult(jsonObj);
                    res.setCode(1);
                    ((FeatureBinder) binder).onAsyncMethodResult(callback, res, getCallingPageName());
                }
            };
            // The callback is built first and handed over with the data; the method then returns
            // null, so the response goes out only from the callback.
            AudienceManager.signalWithData(hParam, amc);
            return null;
        } catch (JsonParseException jpe){
            res.setCode(0);
            res.setError(jpe.getMessage());
        }
        return res;
    }

    /**
     * Resets AudienceManager and returns fixed text; code 1 does not depend on anything the reset
     * reports.
     */
    @Method(args = {}, async = true)
    public Response audienceReset() {
        Response response = new Response();
        AudienceManager.reset();
        response.setCode(1);
        response.setResult("Audience manager reset");
        return response;
    }

    /**
     * The Marketing Cloud id string from Visitor is the result, possibly null, with code 1.
     */
    @Method(args = {}, async = true)
    public Response visitorGetMarketingCloudId() {
        Response response = new Response();
        String result = Visitor.getMarketingCloudId();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    @Method(args = {
            @Argument(name = "data", type = JsonObject.class)
    }, async = true)
    public Response visitorSyncIdentifiers(JsonObject data) {
        Response response = new Response();
        try
        {
            HashMap identifiers = null;
            // Null data skips Gson and leaves identifiers null; the null map is still passed to
            // syncIdentifiers.
            if(data != null){
                identifiers = gson.fromJson(data, type);
            }

            Visitor.syncIdentifiers(identifiers);
            response.setCode(1);
        }
        catch (JsonParseException jpe)
        {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }
        return response;
    }

    @Method(args = {
            @Argument(name = "data", type = JsonObject.class)
    }, async = true)
    public Response collectPII(JsonObject data) {
        Response response = new Response();
        try
        {
            // All keys and values in data are handed to Config.collectPII as one map; null data
            // gives a null map.
            HashMap identifiers = gson.fromJson(data, type);
            Config.collectPII(identifiers);
            response.setCode(1);
        }
        catch (JsonParseException jpe)
        {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }
        return response;
    }

    /**
     * profile, order and parameters are separate optional JSON objects; each is converted on its
     * own before the request is sent.
     */
    @Method(args = {
            @Argument(name = "name", type = String.class),
            @Argument(name = "defaultContent", type = String.class),
            @Argument(name = "profile", type = JsonObject.class),
            @Argument(name = "order", type = JsonObject.class),
            @Argument(name = "mbox", type = JsonObject.class)
    }, async = true, callback = true)
    public Response targetLoadRequestWithName(String mbox, String defaultContent, JsonObject profile, JsonObject order, JsonObject parameters, final String callback) {
        final Response res = new Response();

        try {
            HashMap<String, Object> hProfile = null;
            HashMap hOrder = null;
            HashMap hParameters = null;
            // Each part stays null when absent, so the SDK receives null for any part not
            // supplied; e.g. passing only order leaves profile and parameters null.
            if(profile != null){
                hProfile = gson.fromJson(profile, type);
            }

            if(order != null){
                hOrder = gson.fromJson(order, type);
            }

            if(parameters != null){
                hParameters = gson.fromJson(parameters, type);
            }
            // The callback stores the content string it receives as the result and sends the
            // response, so code 1 and the result arrive together.
            Target.loadRequest(mbox, defaultContent, hProfile, hOrder, hParameters, new Target.TargetCallback<String>() {
                @Override
                public void call(String location) {
                    res.setCode(1);
                    res.setResult(location);
                    ((FeatureBinder) binder).onAsyncMethodResult(callback, res, getCallingPageName());
                }
            });
            // As in the other Target methods, returning null leaves the reply to the callback.
            return null;

        } catch (JsonParseException jpe){
            res.setCode(0);
            res.setError(jpe.getMessage());
        }
        return res;

    }

    /**
     * Same as targetLoadRequestWithName, with a fourth optional JSON object passed to the SDK
     * after the parameters map.
     */
    @Method(args = {
            @Argument(name = "name", type = String.class),
            @Argument(name = "defaultContent", type = String.class),
            @Argument(name = "profile", type = JsonObject.class),
            @Argument(name = "order", type = JsonObject.class),
            @Argument(name = "mbox", type = JsonObject.class),
            @Argument(name = "request", type = JsonObject.class)
    }, async = true, callback = true)
    public Response targetLoadRequestWithNameWithLocationParameters(String mbox, String defaultContent, JsonObject profile, JsonObject order, JsonObject parameters, JsonObject locationParameters, final String callback) {
        final Response res = new Response();

        try {
            HashMap<String, Object> hProfile = null;
            HashMap hOrder = null;
            HashMap hParameters = null;
            HashMap hRequest = null;
            if(profile != null){
                hProfile = gson.fromJson(profile, type);
            }

            if(order != null){
                hOrder = gson.fromJson(order, type);
            }

            if(parameters != null){
                hParameters = gson.fromJson(parameters, type);
            }

            // locationParameters is converted like the other parts and stays null when absent.
            if(locationParameters != null){
                hRequest = gson.fromJson(locationParameters, type);
            }

            Target.loadRequest(mbox, defaultContent, hProfile, hOrder, hParameters, hRequest, new Target.TargetCallback<String>() {
                @Override
                public void call(String location) {
                    // Code and the received string are set together before the response is sent
                    // through the binder.
                    res.setCode(1);
                    res.setResult(location);
                    ((FeatureBinder) binder).onAsyncMethodResult(callback, res, getCallingPageName());
                }
            });
            return null;

        } catch (JsonParseException jpe){
            res.setCode(0);
            res.setError(jpe.getMessage());
        }
        return res;

    }

    /**
     * Target's session id string is returned as the result with code 1.
     */
    @Method(args = {}, async = true)
    public Response targetSessionID() {
        Response response = new Response();
        String result = Target.getSessionID();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Returns the string from Target.getPcID unchanged, with code 1 even when it is null.
     */
    @Method(args = {}, async = true)
    public Response targetPcID() {
        Response response = new Response();
        String result = Target.getPcID();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Stores the third-party id through Target; targetGetThirdPartyID below returns the SDK's
     * current value.
     */
    @Method(args = {
            @Argument(name = "thirdPartyID", type = String.class)
    }, async = true)
    public Response targetSetThirdPartyID(String id) {
        Response response = new Response();
        Target.setThirdPartyID(id);
        response.setCode(1);
        return response;
    }

    @Method(args = {}, async = true)
    public Response targetGetThirdPartyID() {
        Response response = new Response();
        String result = Target.getThirdPartyID();
        response.setCode(1);
        response.setResult(result);
        return response;
    }

    /**
     * Takes the authentication state as a small int and maps it to the VisitorID enum before
     * syncing one typed identifier.
     */
    @Method(args = {
            @Argument(name = "identifierType", type = String.class),
            @Argument(name = "identifier", type = String.class),
            @Argument(name = "authenticationStateVal", type = int.class)
    }, async = true)
    public Response visitorSyncIdentifierWithType(String identifierType, String identifier, int authenticationStateVal) {
        Response response = new Response();

        // Only 0, 1 and 2 are accepted; e.g. 3 or -1 returns code 0 with an error before anything
        // reaches Visitor.
        if (authenticationStateVal < 0 || authenticationStateVal > 2) {
            response.setCode(0);
            response.setError("Invalid Authentication State.");
            return response;
        }

        // This initial value is always replaced by the switch for the values that pass the check
        // above; it lets Java treat the variable as definitely assigned.
        VisitorID.VisitorIDAuthenticationState authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_UNKNOWN;

        // 0 maps to unknown, 1 to authenticated and 2 to logged out; e.g. 1 syncs the identifier
        // as authenticated.
        switch (authenticationStateVal) {
            case 0:
                authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_UNKNOWN;
                break;
            case 1:
                authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_AUTHENTICATED;
                break;
            case 2:
                authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_LOGGED_OUT;
                break;
        }

        Visitor.syncIdentifier( identifierType, identifier, authenticationState);

        response.setCode(1);
        return response;
    }

    /**
     * Syncs a map of identifiers under one authentication state, using the same 0, 1 and 2 codes
     * as visitorSyncIdentifierWithType.
     */
    @Method(args = {
            @Argument(name = "authenticationStateVal", type = int.class),
            @Argument(name = "identifiers", type = JsonObject.class)
    }, async = true)
    public Response visitorSyncIdentifiersWithAuthenticationState(int authenticationStateVal, JsonObject identifiers) {
        Response response = new Response();

        VisitorID.VisitorIDAuthenticationState authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_UNKNOWN;

        try {
            HashMap hMap = null;
            if(identifiers != null){
                hMap = gson.fromJson(identifiers, type);
            }

            // There is no range check here: any value other than 1 or 2, e.g. 5, keeps the UNKNOWN
            // default from above and still returns code 1.
            switch (authenticationStateVal) {
                case 0:
                    authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_UNKNOWN;
                    break;
                case 1:
                    authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_AUTHENTICATED;
                    break;
                case 2:
                    authenticationState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_LOGGED_OUT;
                    break;
            }

            // Null identifiers pass through as a null map together with the chosen state.
            Visitor.syncIdentifiers(hMap,authenticationState);
            response.setCode(1);
        } catch (JsonParseException jpe) {
            response.setCode(0);
            response.setError(jpe.getMessage());
        }

        return response;
    }

    @Method(args = {}, async = true)
    public Response visitorGetIDs() {
        Response response = new Response();
        response.setCode(1);
        // The helper may return null when the SDK has no identifiers, or an array with one error
        // object; the code stays 1 either way, so callers must inspect the result.
        response.setResult(visitorGetIDsJsonArray());

        return response;
    }

    /**
     * Builds a JSON array of the visitor identifiers for <code>visitorGetIDs()</code>.
     * @return the identifiers as JSON objects, null if there are none,
     * or an array holding a single error object if reading them failed
     */
    private JsonArray visitorGetIDsJsonArray() {
        JsonArray result = null;

        // Raw list of per-identifier maps, serialised to JSON below.
        ArrayList ids = new ArrayList();
        try {
            // The SDK list is cast to ArrayList; if this or any later step throws, the catch below
            // replaces the result.
            ArrayList<VisitorID> visitorIds = (ArrayList<VisitorID>) Visitor.getIdentifiers();

            String idType = "";
            String idValue = "";

            // A null or empty list skips the loop and leaves result null rather than an empty
            // array.
            if (visitorIds != null && visitorIds.size() > 0) {
                for (VisitorID visitorId : visitorIds) {
                    Map hMap = new HashMap();

                    // Reset for each identifier so a null field does not carry over the previous
                    // identifier's value.
                    idType = "";
                    idValue = "";

                    // Null type or id become empty strings, so every entry has both keys.
                    if (visitorId.idType != null) {
                        idType = visitorId.idType;
                    }

                    hMap.put("idType", idType);


                    if (visitorId.id != null) {
                        idValue = visitorId.id;
                    }

                    hMap.put("id", idValue);
                    // The state is stored as its enum toString text; a null state makes this
                    // throw, which the catch turns into the error array.
                    hMap.put("authenticationState", visitorId.authenticationState.toString());

                    ids.add(hMap);
                }

                // The list of maps is serialised and parsed back into a JsonArray, one object per
                // identifier with idType, id and authenticationState keys in any order.
                JsonElement element = new JsonParser().parse(gson.toJson(ids));
                result = element.getAsJsonArray();
            }
        } catch (Exception ex) {
            // Any exception discards a partly built result and yields a one-element array holding
            // {"error": message}; a null message is stored as JSON null by addProperty.
            result = new JsonArray();
            JsonObject obj = new JsonObject();
            obj.addProperty("error", ex.getMessage());
            result.add(obj);
        }

        return result;
    }

    /**
     * Appends Adobe visitor info to the passed in Url.
     *
     * @param url the destination URL
     *
     * @return The passed in Url with the visitor info added as url parameters
     */
    @Method(args = {
            @Argument(name = "urlToAppend", type = String.class)
    }, async = true)
    public Response visitorAppendToURL(String url) {
        Response response = new Response();
        // The URL goes to the SDK unchanged and its returned string is the result; nothing here
        // parses or checks it.
        String result = Visitor.appendToURL(url);
        response.setCode(1);
        response.setResult(result);

        return response;
    }

    @Method(args = {
            @Argument(name = "deepLinkURL", type = String.class)
    }, async = true)
    public Response trackAdobeDeepLink(String deepLinkURL) {
        Response response = new Response();
        // Uri.parse does not validate, so malformed text still yields a Uri passed to Config; the
        // fixed success text below does not depend on what Config does.
        Uri deepLinkURI = Uri.parse(deepLinkURL);
        Config.trackAdobeDeepLink(deepLinkURI);
        response.setCode(1);
        response.setResult("track Adobe Link successful!");
        return response;
    }
}
