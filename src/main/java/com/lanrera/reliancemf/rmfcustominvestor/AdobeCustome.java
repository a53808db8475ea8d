/*
 * Lets web pages in the app call native code through the feature binder under the name
 * "customfeature", covering Adobe analytics state tracking, the visitor ID, push registration, the
 * stored user ID and pending deep-link push payloads. Most methods build a Response with code 1
 * and pass it to the binder's onAsyncMethodResult along with the callback name and calling page.
 * trackAdobeState instead returns its Response, and several setters reply with nothing.
 * Registration takes the Firebase token and registers it through TorvariaUtil. On success it
 * stores the user key and a fresh-registration flag in preferences, and getLoggedUserIdAdobe needs
 * that flag before it returns the stored name. getCTAlink consumes the push held in
 * RMFCustomSingleton and clears it only once its JSON has been built.
 */
package com.lanrera.reliancemf.rmfcustominvestor;

import android.util.Log;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.quadaza.mowbly.android.feature.Argument;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.feature.Method;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.lanrera.reliancemf.app.InvestorAppAppliaction;
import com.lanrera.reliancemf.rmfcustominvestor.model.AdobePush;
import com.lanrera.reliancemf.rmfcustominvestor.util.Constants;
import com.lanrera.reliancemf.rmfcustominvestor.util.TorvariaUtil;
import com.lanrera.reliancemf.rmfcustominvestor.util.PrefUtil;
import com.lanrera.reliancemf.rmfcustominvestor.util.Utils;
import com.lanrera.reliancemf.services.NetworkClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.torvaria.android.v1.TorvariaAsyncRunner;
import com.torvaria.android.v1.TorvariaException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeCustome extends BaseFeature {
    /**
     * Passed to BaseFeature by the constructor as this feature's registered name.
     */
    public static final String NAME = "customfeature";

    /**
     * The last token and log text; each registration's listener keeps its own copies, so a later
     * registration cannot change them.
     */
    String token,data;

    /**
     * trackAdobeState uses these two to turn the incoming JSON object into a Map<String, String>
     * for Analytics.trackState. The anonymous TypeToken subclass keeps the generic map type that
     * erasure would otherwise lose.
     */
    private Gson gson = new Gson();
    private Type type = new TypeToken<Map<String, String>>(){}.getType();


    public AdobeCustome() {
        super(NAME);
    }

    /**
     * Replies at once with a fixed string and code 1.
     */
    @Method(async = true, callback = true)
    public void getCustomFeature(String callback) {
        final Response response = new Response();
        response.setCode(1);
        response.setResult("From the new custom feature");
        ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
    }

    @Method(args = @Argument(name="text", type=String.class), async = true, callback = true)
    public void getCustomToast(String text, String callback) {
        final PageActivity activity = ((FeatureBinder) binder).getActivity();

        // A Toast must be created and shown on the main thread, so the work is posted there. No
        // result is sent back through the callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // this code will be executed on the main thread
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }


    @Method(args = @Argument(name="text", type=String.class), async = true, callback = true)
    public void adobeRegisterAdobeCompaign(String userKey, String callback) {

        // A null or empty key skips registration entirely and only ships a failure log line. That
        // line uses the token field from an earlier call, or the text "null" if there was none.
        if (userKey != null && userKey.length() > 0) {
            final String token = FirebaseInstanceId.getInstance().getToken();
            // Kept in the field so that a later call with an empty key can still report the last
            // token seen.
            this.token = token;
            if (token != null) {
                // Registration runs asynchronously, so the listener methods run later. Each one
                // reads the final local token and userKey captured here.
                TorvariaUtil.asyncRegisterInTorvaria(token, userKey, InvestorAppAppliaction.getPageActivity(), new TorvariaAsyncRunner.RequestListener() {

                    @Override
                    public void onComplete(String response, Object state) {
                        // Both writes happen only on success. The flag is what allows
                        // getLoggedUserIdAdobe to return the stored name.
                        PrefUtil.storeLoggedinUserName(((FeatureBinder) binder).getActivity(), userKey);
                        PrefUtil.setAdobeFlagForFreshRegistration(((FeatureBinder) binder).getActivity(), true);

                        // Fields are concatenated with no separator between a value and the next
                        // label. For example, device "X", user "u1" and token "t" give
                        // "Registration Success--DeviceName|XUserid|u1Token|t".
                        String data="Registration Success--DeviceName|"+ Utils.getDeviceName() +
                                "Userid|"+ userKey +
                                "Token|"+ token;

                        // The log is enqueued with the shared log callback and is not awaited, so
                        // the feature's result does not depend on it.
                        NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME, data).enqueue(NetworkClient.getLogCallback());
                    }

                    @Override
                    public void onIOException(IOException e, Object state) {
                        Log.e("On adobe reg Complete", "IO exception");

                        String data = "Registration Failure--DeviceName|" + Utils.getDeviceName() +
                        "Userid|" + userKey +
                        "Token|" + token;

                        NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME, data).enqueue(NetworkClient.getLogCallback());
                    }

                    @Override
                    public void onTorvariaException(TorvariaException e, Object state) {

                        // A Torvaria error produces the same failure line as an IO error. Neither
                        // failure path touches preferences.
                        String data = "Registration Failure--DeviceName|" + Utils.getDeviceName() +
                        "Userid|" + userKey +
                        "Token|" + token;

                        NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME, data).enqueue(NetworkClient.getLogCallback());

                    }
                });
            } else {
                Log.e("registerInAdobe", "Token can not be null");

                // With no Firebase token, registration is not attempted. The failure line ends
                // with an empty token, and this writes the data field rather than a local.
                data = "Registration Failure--DeviceName|" + Utils.getDeviceName() +
                        "Userid|" + userKey +
                        "Token|";

                NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME, data).enqueue(NetworkClient.getLogCallback());
            }
        } else {
            Log.e("registerInAdobe", "userKey can not be null");

            data = "Registration Failure--DeviceName|" + Utils.getDeviceName() +
                "Userid|" +
                "Token|" + token;

            NetworkClient.Companion.create().sendLogs(Constants.APP_NAME, Constants.MODULE_NAME, data).enqueue(NetworkClient.getLogCallback());
        }
    }

    @Method(async = true, callback = true)
    public void getCTAlink(String callback) {
        // The CTA type decides which branch runs and is compared case-insensitively. Any type not
        // listed leaves the result null.
        AdobePush deepLinkParamObj =   RMFCustomSingleton.getInstance().getAdobePush();
        String result = null;

        // The SIP-related types forward ctaData unchanged under "data", together with the type
        // under "cta".
        if(deepLinkParamObj != null &&
                (  deepLinkParamObj.getCtaType().equalsIgnoreCase("AllAssetClass") ||
                        deepLinkParamObj.getCtaType().equalsIgnoreCase("FeaturesSIP") ||
                        deepLinkParamObj.getCtaType().equalsIgnoreCase("FeatureSIP")  ||
                        deepLinkParamObj.getCtaType().equalsIgnoreCase("BenefitsSIP") ||
                        deepLinkParamObj.getCtaType().equalsIgnoreCase("SIP")
                )){
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", deepLinkParamObj.getCtaData() );
                jsonObject.put("cta", deepLinkParamObj.getCtaType());

                result = jsonObject.toString();
                // The push is cleared only after the JSON has been built, so a failure leaves it
                // in place for another call.
                RMFCustomSingleton.getInstance().setAdobePush(null);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }else if(deepLinkParamObj != null && deepLinkParamObj.getCtaType().equalsIgnoreCase("AssetClass") ){
            try {

                JSONObject jsonObject = new JSONObject();
                HashMap<String, String> map = new HashMap<String, String>();
                String input = deepLinkParamObj.getCta();
                // The regex "&=?" splits at each "&" and swallows one "=" directly after it. For
                // example, "category=equity&x=1" becomes ["category=equity", "x=1"].
                String [] pair = input.split("&=?");
                for (int i=0; i<pair.length; i++) {
                    // Only the text between the first and second "=" is kept, so "a=b=c" maps a to
                    // "b". A piece with no "=" throws an index error, which the catch below
                    // absorbs, leaving the result null and the push uncleared.
                    map.put(pair[i].split("=")[0], pair[i].split("=")[1]);
                }

                // If "category" is absent, map.get returns null and org.json's put removes the
                // key, so the JSON carries only "cta".
                jsonObject.put("data", map.get("category"));
                jsonObject.put("cta", deepLinkParamObj.getCtaType());

                result = jsonObject.toString();
                RMFCustomSingleton.getInstance().setAdobePush(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(deepLinkParamObj != null && (deepLinkParamObj.getCtaType().equalsIgnoreCase("PurchaseJourney") )){
            try {

                JSONObject jsonObject = new JSONObject();
                HashMap<String, String> map = new HashMap<String, String>();
                String input = deepLinkParamObj.getCta();
                String [] pair = input.split("&=?");
                for (int i=0; i<pair.length; i++) {
                    map.put(pair[i].split("=")[0], pair[i].split("=")[1]);
                }

                jsonObject.put("schemeCategory", map.get("schemeCategory"));
                jsonObject.put("schemeName", map.get("schemeName"));
                jsonObject.put("schemeCode", map.get("schemeCode"));
                jsonObject.put("investmentType", map.get("investmentType"));
                jsonObject.put("cta", deepLinkParamObj.getCtaType());

                result = jsonObject.toString();
                RMFCustomSingleton.getInstance().setAdobePush(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(deepLinkParamObj != null && (deepLinkParamObj.getCtaType().equalsIgnoreCase("fundandperformance")  ||
                deepLinkParamObj.getCtaType().equalsIgnoreCase("nfo") )  ){
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("data", deepLinkParamObj.getCtaData() );
                jsonObject.put("cta", deepLinkParamObj.getCtaType());

                result = jsonObject.toString();
                RMFCustomSingleton.getInstance().setAdobePush(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The reply always has code 1, even when the result is null because no branch matched or
        // building the JSON failed.
        final Response response = new Response();
        response.setCode(1);
        response.setResult(result);
        ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
    }


    @Method(args = @Argument(name="userId", type=String.class), async = true, callback = true)
    public void setLoggedUserIdAdobe(String userId, String callback) {
        // This stores the name without setting the fresh-registration flag. getLoggedUserIdAdobe
        // returns it only if a successful registration has already set that flag.
        PrefUtil.storeLoggedinUserName(((FeatureBinder) binder).getActivity(), userId);
    }

    @Method(async = true, callback = true)
    public void getLoggedUserIdAdobe(String callback) {

        String adobeUserId = "";
        // Without the flag the reply is an empty string, not null.
        if (PrefUtil.getAdobeFlagForFreshRegistration(((FeatureBinder) binder).getActivity())) {
            adobeUserId = PrefUtil.getLoggedinUserName(((FeatureBinder) binder).getActivity());
        }

        final Response response = new Response();
        response.setCode(1);
        response.setResult(adobeUserId);
        ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
    }

    @Method(async = true, callback = true)
    public void clearAdobePref(String callback) {
        PrefUtil.clearAllPref(((FeatureBinder) binder).getActivity());
    }

    public void setUserIdentifier(String userIdentifier, String callback) {
       Config.setUserIdentifier(userIdentifier);
    }

    @Method(args = {@Argument(name = "state", type = String.class), @Argument(name = "data", type = JsonObject.class)}, async = true, callback = true)
    public Response trackAdobeState(String state, JsonObject data, String callback) {
        Response response = new Response();
        // With null data, trackState is not called and the Response goes back with no code or
        // result set.
        if(data!=null) {
            try {
                // Gson's string adapter turns numbers and booleans into strings, so
                // {"page":"home","n":1} becomes page="home" and n="1". A nested object or array
                // throws a JsonSyntaxException, which is a JsonParseException, and that yields
                // code 0 with the message.
                Analytics.trackState(state, gson.fromJson(data.toString(), type));
                response.setCode(1);

            } catch (JsonParseException e) {
                response.setError(e.getMessage());
                response.setCode(0);
            }
        }

        // Returned directly rather than sent through onAsyncMethodResult, unlike the other
        // replies.
        return response;
    }





    @Method(async = true, callback = true)
    public void getAdobeVisitorId(String callback) {
        String appVisitorId = InvestorAppAppliaction.getInstance().getAdobeVisitorId();
        Response response = new Response();
        response.setCode(1);

        JSONObject adobeId = new JSONObject();
        try {
            // A null visitor ID makes put remove the key, so the result becomes {}.
            adobeId.put("adobeId", appVisitorId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is a JSONObject itself, whereas getCTAlink sends a JSON string.
        response.setResult(adobeId);
        ((FeatureBinder) binder).onAsyncMethodResult(callback, response, getCallingPageName(), true);
    }
}
