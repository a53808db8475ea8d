package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for every Branch callback, so one shared callbackId routes each reply.
 * Starting a new call before the previous callback arrives replaces the stored id.
 */
public class BranchSDKFeature extends BaseFeature implements Branch.BranchReferralInitListener,
        Branch.LogoutStatusListener, Branch.BranchReferralStateChangedListener,
        Branch.BranchLinkCreateListener, Branch.BranchLinkShareListener, Branch.BranchListResponseListener, BranchUniversalObject.RegisterViewStatusListener
{
    public static final String NAME = "branchsdk";
    private String callbackId = null;
    /**
     * Tells onInitFinished which call it answers: 1 after initSession, 2 after setIdentity, and 0
     * once a reply is sent.
     */
    private int state;
    /**
     * Set by initSession and also reassigned from the activity by most other methods. setDebug,
     * setIdentity and registerView refuse to run while it is null.
     */
    private Branch instance;
    /**
     * Last object built by createBranchUniversalObject. Link generation, the share sheet and
     * registerView reuse it until it is replaced.
     */
    private BranchUniversalObject branchObj;
    private JsonParser jsonParser = new JsonParser();

    public BranchSDKFeature() {
        super(NAME);
    }

    /**
     * @{summary Sets debug mode for branch sdk.
     */
    @Method(async = true,args = {
            @Argument(name = "debugstatus", type = boolean.class),
    })
    public Response setDebug(boolean status) {
        Response response;
        if (instance == null) {
            response = new Response();
            response.setError("Branch session not strated.");
            response.setCode(0);
        } else {
            // Only true changes anything. false still replies code 1.
            if (status) {
                instance.setDebug();
            }
            response = new Response();
            response.setCode(1);
        }
        return response;
    }

    /**
     * @{summary Initializes a branch session to automatically determine if a link was clicked from an iOS Universal link, an Android App link or app referring link.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{callback callback function containing the referring params}
     */
    @Method(async = true,callback = true, args = {

    })
    public Response initSession(String callback) {
        callbackId = callback;
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        // With no activity, state and instance keep their previous values.
        if(activity != null){
            state = 1;
            instance = Branch.getInstance(activity.getApplication());
            // The launching intent's data URI is passed so the link that opened the app is
            // considered.
            instance.initSession(this, activity.getIntent().getData(), activity);
        }
        // Null: onInitFinished sends the reply.
        return null;
    }

    /**
     * @{summary sets distinct id created by “mixpanel.get_distinct_id”.
     */
    @Method(async = false, args = {
            @Argument(name = "token", type = String.class)
    })
    public Response setMixpanelToken(String token) {
        // Uses the no-argument Branch.getInstance() rather than the instance field, and replies
        // code 1 straight away.
        Branch.getInstance().setRequestMetadata("$mixpanel_distinct_id", token);
        Response response = new Response();
        response.setCode(1);
        return response;
    }

    /**
     * @{summary Set an identity string for this user that can be later be used to recognize the user when they install and in events reporting.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{callback callback function called on success }
     * @{return error message object in case of failures.}
     */
    @Method(async = true,callback = true,args = {
            @Argument(name = "newIdentity", type = String.class),
    })
    public Response setIdentity(String newIdentity, String callback) {
        callbackId = callback;
        // Set even when the call is refused below, so the next onInitFinished is treated as the
        // identity reply.
        state = 2;
        Response response;
        if (instance == null) {
            response = new Response();
            response.setError("Branch session not strated.");
            response.setCode(0);
        } else {
            // This class is the listener, so Branch answers through onInitFinished.
            instance.setIdentity(newIdentity, this);
            response = null;
        }
        return response;
    }

    /**
     * @{summary Report a user-completed event.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{return error message object in case of failures.}
     */
    @Method(async = true, args = {
            @Argument(name = "action", type = String.class),
            @Argument(name = "metadata", type = JsonObject.class)
    })
    public Response userCompletedAction(String action, JsonObject metadata) {
        Response response = new Response();
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        try {
            // Null metadata sends the action alone. Otherwise the Gson object is reserialised into
            // the org.json JSONObject that Branch takes.
            if (metadata == null) {
                instance.userCompletedAction(action);
                response.setCode(1);
            } else {
                instance.userCompletedAction(action, new JSONObject(metadata.toString()));
                response.setCode(1);
            }
        } catch (JSONException e) {
            response.setCode(0);
            response.setError(e.getMessage());
        }
        return response;
    }

    /**
     * @{summary  Returns referral parameters associated with the first Branch used to open the app.
     * <div class='br'></div>
     *
     * @{return boolean false if no params found, else the referring params.}
     *
     */
    @Method(async = false, args = {

    })
    public Response getFirstReferringParams() {
        Response response = new Response();
        // Reassigning instance here means later calls find it non-null even if initSession never
        // ran.
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        JSONObject referrringParams = instance.getFirstReferringParams();
        // Both null and an empty object reply code 0 with result false.
        if(referrringParams == null || referrringParams.length() == 0){
            response.setCode(0);
            response.setResult(false);
        }else{
            response.setResult(referrringParams);
            response.setCode(1);
        }
        return response;
    }

    /**
     * @{summary Returns referral parameters associated with the most recent Branch open for the current session.
     * <div class='br'></div>
     *
     * @{return false if no referring params found, else the referring params.}
     *
     */
    @Method(async = false, args = {

    })
    public Response getLatestReferringParams() {
        Response response = new Response();
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        JSONObject referrringParams = instance.getLatestReferringParams();
        // Same rule as getFirstReferringParams: null or empty gives code 0 and false.
        if(referrringParams == null || referrringParams.length() == 0){
            response.setCode(0);
            response.setResult(false);
        }else{
            response.setResult(referrringParams);
            response.setCode(1);
        }
        return response;
    }

    /**
     * @{summary This method clears the identity of the current user from the Branch instance,if the Logout operation succeeds.
     * <div class='br'></div>
     *
     * @{Callback for receiving results from Branch for Logout-related operations.}
     *
     * @{return true , else error message}
     *
     */
    @Method(async = false, callback = true, args = {

    })
    public Response logout(String callback) {
        callbackId = callback;
        Response response = new Response();
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        // onLogoutFinished delivers the outcome to the stored callback.
        instance.logout(this);
        response = null;
        return response;
    }
    /**
     * @{summary Request the credit history from the server.
     * <div class='br'></div>
     *
     * @{ This class represents the callback for listing user credit history.}
     * @{return history array, else error message}
     *
     */
    @Method(async = false, callback = true, args = {

    })
    public Response getCreditHistory(String callback) {
        callbackId = callback;
        Response response;
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        // The history arrives in onReceivingResponse as a JSONArray.
        instance.getCreditHistory(this);
        response = null;
        return response;
    }

    /**
     * @{summary Loads the number of credits available for the "default" bucket
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{@return whether the credits changed, else error message}
     *
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "bucket", type = String.class)
    })
    public Response loadRewards(String bucket, String callback ) {
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        callbackId = callback;
        // onStateChanged delivers the outcome to the stored callback.
        instance.loadRewards(this);
        return null;
    }

    /**
     * @{summary Redeem the specified number of credits. If there are not enough credits in the user's account, the request will be ignored.
     * If no bucket is specified, the default bucket is chosen.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{@return whether the credits changed, else error message}
     *
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "value", type = int.class),
            @Argument(name = "bucket", type = String.class)
    })
    public Response redeemRewards(int value, String bucket, String callback ) {
        Response response = new Response();
        callbackId = callback;
        instance = Branch.getInstance(((FeatureBinder) binder).getActivity());
        // Without a bucket, the SDK's default bucket is used. Either way, onStateChanged replies.
        if (bucket == null) {
            instance.redeemRewards(value, this);
        } else {
            instance.redeemRewards(bucket, value, this);
        }
        return null;
    }


    /**
     * @{summary Define or update Branch Universal Object.
     * <div class='br'></div>
     *
     * @{@return the universal object as json}
     *
     */
    @Method(async = false, args = {
            @Argument(name = "options", type = JsonObject.class)
    })
    public Response createBranchUniversalObject(JsonObject options) {
        Response response = new Response();
        // Each call starts from a fresh object, so fields missing from options are not carried
        // over from the previous one.
        branchObj = new BranchUniversalObject();
        // Every key is optional, but each present value must be a JSON primitive that can be read
        // as a string.
        if (options.has("canonicalIdentifier"))
            branchObj.setCanonicalIdentifier(options.get("canonicalIdentifier").getAsString());
        if (options.has("canonicalUrl"))
            branchObj.setCanonicalUrl(options.get("canonicalUrl").getAsString());
        if (options.has("contentType"))
            branchObj.setContentType(options.get("contentType").getAsString());
        if (options.has("title"))
            branchObj.setTitle(options.get("title").getAsString());
        if (options.has("contentDescription"))
            branchObj.setContentDescription(options.get("contentDescription").getAsString());
        if (options.has("contentImageUrl"))
            branchObj.setContentImageUrl(options.get("contentImageUrl").getAsString());
        if (options.has("contentType"))
            branchObj.setContentType(options.get("contentType").getAsString());
        if(options.has("contentIndexingMode")){
            // Only the exact string "private" selects PRIVATE. Any other value, for example
            // "Private", gives PUBLIC.
            if(options.get("contentIndexingMode").getAsString().equals("private")){
                branchObj.setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE);
            }else{
                branchObj.setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
            }
        }
        if(options.has("contentMetadata")){
            // contentMetadata must be an object whose values are primitives. Each pair is added as
            // strings, e.g. {"price": 5} adds "price" -> "5".
            JsonObject contentMetaData = options.get("contentMetadata").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = contentMetaData.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String key = entry.getKey();
                String val = contentMetaData.get(key).getAsString();
                branchObj.addContentMetadata(key, val);
            }
        }
        response.setCode(1);
        response.setResult( branchObj.convertToJson());
        return response;
    }

    /**
     * @{summary Generates a vanity url based on the params provided.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{@return url}
     *
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "options", type = JsonObject.class),
            @Argument(name = "controlParams", type = JsonObject.class),
    })
    public Response generateShortUrl(JsonObject options, JsonObject controlParams, String callback) {
        Response response = new Response();
        callbackId = callback;
        try {
            PageActivity activity = ((FeatureBinder) binder).getActivity();
            Branch branch = Branch.getInstance(activity);
            // Built before branchObj is checked, so bad options or controlParams end the call
            // before any object is made.
            BranchLinkProperties LinkProperties = createLinkProperties(options, controlParams);
            // With no object defined yet, one is built from the same options map, which therefore
            // carries both object keys such as title and link keys such as channel.
            if (branchObj == null) {
                createBranchUniversalObject(options);
            }
            // onLinkCreate sends the URL or the error to the stored callback.
            branchObj.generateShortUrl(activity, LinkProperties, this);
            return null;

        } catch (JSONException ex) {
            response.setError(ex.getMessage());
            response.setCode(0);
            return response;
        }
    }

    /**
     * @{summary Show the share sheets.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     *
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "options", type = JsonObject.class),
            @Argument(name = "controlParams", type = JsonObject.class),
            @Argument(name = "strings", type = JsonObject.class)
    })
    public Response generateShortUrl(JsonObject options, JsonObject controlParams, JsonObject stringObj, String callback) {
        // Shares the name of the URL generator but takes a strings object; it shows the share
        // sheet instead.
        Response response = new Response();
        callbackId = callback;
        PageActivity activity = ((FeatureBinder) binder).getActivity();
        Branch branch = Branch.getInstance(activity);

        // strings must hold shareTitle, shareText, copyToClipboard, clipboardSuccess, more and
        // shareWith, each readable as a string.
        final ShareSheetStyle shareSheetStyle = new ShareSheetStyle(activity, stringObj.get("shareTitle").getAsString(), stringObj.get("shareText").getAsString())
                .setCopyUrlStyle(activity.getResources().getDrawable(android.R.drawable.ic_menu_send), stringObj.get("copyToClipboard").getAsString(), stringObj.get("clipboardSuccess").getAsString())
                .setMoreOptionStyle(activity.getResources().getDrawable(android.R.drawable.ic_menu_search), stringObj.get("more").getAsString())
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
                .setAsFullWidthStyle(true)
                .setSharingTitle(stringObj.get("shareWith").getAsString());

        try {
            final BranchLinkProperties LinkProperties = createLinkProperties(options, controlParams);
            if (branchObj == null) {
                createBranchUniversalObject(options);
            }
            // The share sheet is shown on the UI thread. This method returns null before it
            // appears.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The outer instance is the listener, so onLinkShareResponse sends the reply.
                    branchObj.showShareSheet(activity, LinkProperties, shareSheetStyle, BranchSDKFeature.this);
                }
            });
            return null;

        } catch (JSONException ex) {
            response.setError(ex.getMessage());
            response.setCode(0);
            return response;
        }
    }

    /**
     @{summary. *Registers a view using the current Universal Object instance.
     * <div class='br'></div>
     *
     * @{code async}
     * <div class='br'></div>
     *
     * @{@return whether the view was registered}
     *
     */
    @Method(async = true, callback = true, args = {
            @Argument(name = "instanceIdx", type = int.class),
    })
    public Response registerView(int instanceIdx, String callback) throws JSONException {
        Response response = new Response();;
        callbackId = callback;
        // branchObj must already exist from createBranchUniversalObject or a link call.
        if (instance == null ) {
            response.setError("Branch instance not set. Please call $m.initSession() first.");
            response.setCode(0);
            return response;
        }
        if (branchObj == null) {
            response.setError("Branch universal object not set. Please call $m.createBranchUniversalObject() first.");
            response.setCode(0);
            return response;
        }

        // onRegisterViewFinished sends the result to the stored callback.
        branchObj.registerView(this);
        return null;

    }

    /**
     * Notification that branch session is initSession in a sdk.
     *
     * @param referringParams						After initSession completes, this held the referringParams associated with this branch link.
     * @param error									If non-null, an error occurred during branch session initialisation.
     */
    @Override
    public void onInitFinished(JSONObject referringParams, BranchError error) {
        Response response = new Response();
        // With neither an error nor params, the Response goes out below with no code set.
        if (error != null) {
            response.setCode(0);
            response.setError(error.getMessage());
        } else if (referringParams != null) {
            try {
                switch (state) {
                    case 1:
                        // Only params with "+clicked_branch_link" set to true count as a Branch
                        // link. They are converted from org.json to Gson through their string
                        // form.
                        if (referringParams.has("+clicked_branch_link") && referringParams.getBoolean("+clicked_branch_link")) {
                            JsonObject argsMap = (JsonObject) jsonParser.parse(referringParams.toString());
                            response.setResult(argsMap);
                            // success
                            response.setCode(1);
                        } else {
                            response.setCode(0);
                            response.setError("Not a Branch link!");
                        }
                        break;
                    case 2:
                        if (error == null) {
                             // success
                            response.setCode(1);
                        } else {
                            response.setCode(0);
                            response.setError(error.getMessage());
                        }
                        break;
                    default:
                        response.setCode(0);
                        response.setError("'state' not found!");
                }
            } catch (JSONException ex) {
                response.setCode(0);
                response.setError(ex.getMessage());
            }
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        // Reset so that a later unexpected callback lands in the default case.
        state = 0;
        callbackId = null;
    }

    /**
     * Notification that logout has been completed by branch sdk.
     *
     * @param loggedOut						After Logout completes, this held the Logout.
     * @param error									If non-null, an error occurred during Logout.
     */
    @Override
    public void onLogoutFinished(boolean loggedOut, BranchError error) {
        Response response = new Response();
        if (error == null) {
             response.setResult(loggedOut);
             response.setCode(1);
        } else {
            // The error message goes in result, not in the error field. Callers tell the outcomes
            // apart by code alone.
            response.setResult(error.getMessage());
            response.setCode(0);
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        callbackId = null;
    }

    /*Branch sdk user info change.*/
    @Override
    public void onStateChanged(boolean changed, BranchError error) {
        Response response = new Response();
        if (error == null) {
             response.setResult(changed);
             response.setCode(1);
        } else {
            // Same convention as onLogoutFinished: code 0 with the message as result.
            response.setResult(error.getMessage());
            response.setCode(0);
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        callbackId = null;
    }

    /* Link creation delegate.*/
    @Override
    public void onLinkCreate(String url, BranchError error) {
        Response response = new Response();
        if (error == null) {
            response.setResult(url);
            response.setCode(1);
        } else {
            // Same convention: code 0 with the message as result.
            response.setResult (error.getMessage());
            response.setCode(0);
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        callbackId = null;
    }

    /**
     * Channel choice is not reported; only the final share response reaches the page.
     */
    @Override
    public void onChannelSelected(String channelName) {
    }

    @Override
    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
        Response response = new Response();
        if (error == null) {
            //open branch callback and send argdatamap.
            JsonObject argdatamap =new JsonObject();
            argdatamap.addProperty("sharedLink", sharedLink);
            argdatamap.addProperty("sharedChannel", sharedChannel);
            response.setResult(argdatamap);
            response.setCode(1);
        } else {
            response.setResult (error.getMessage());
            response.setCode(0);
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        callbackId = null;
    }

    /**
     * Opening and closing the dialog send nothing to the page.
     */
    @Override
    public void onShareLinkDialogLaunched() {

    }

    @Override
    public void onShareLinkDialogDismissed() {

    }

    /* Delivers the credit history array received from Branch, or the error message. */
    @Override
    public void onReceivingResponse(JSONArray array, BranchError error) {
        Response response = new Response();
        if (error == null) {
            response.setResult (array);
            response.setCode(1);
        } else {
            // Same convention: code 0 with the message as result.
            response.setResult (error.getMessage());
            response.setCode(0);
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        callbackId = null;
    }


    /*branch link properties view */
    static class BranchLinkProperties extends LinkProperties {
    }

    /**
     * created a BranchLinkProperties.
     *
     * @throws JSONException
     */
    private BranchLinkProperties createLinkProperties(JsonObject options, JsonObject controlData) throws JSONException {
        // Every options key is optional. controlData is required, and each of its values must be a
        // primitive read as a string.
        BranchLinkProperties LinkProperties = new BranchLinkProperties();
        if (options.has("feature"))
            LinkProperties.setFeature(options.get("feature").getAsString());
        if (options.has("alias"))
            LinkProperties.setAlias(options.get("alias").getAsString());
        if (options.has("channel"))
            LinkProperties.setChannel(options.get("channel").getAsString());
        if (options.has("stage"))
            LinkProperties.setStage(options.get("stage").getAsString());
        if (options.has("campaign"))
            LinkProperties.setCampaign(options.get("campaign").getAsString());
        // duration must be readable as an int.
        if (options.has("duration"))
            LinkProperties.setDuration(options.get("duration").getAsInt());
        if(options.has("tags")){
            JsonArray tags = options.get("tags").getAsJsonArray();
            if(tags != null){
                for(int i = 0 ; i < tags.size() ; i++)
                    LinkProperties.addTag(tags.get(i).getAsString());
            }
        }
        // Each control pair is added as strings, e.g. {"$deeplink_path": "x"} adds
        // "$deeplink_path" -> "x".
        Set<Map.Entry<String, JsonElement>> entrySet = controlData.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();
            String val = controlData.get(key).getAsString();
            LinkProperties.addControlParameter(key, val);
        }
        return LinkProperties;
    }


    /**
     * Notification that registering a view has finished.
     *
     * @param changed						Whether the view was registered.
     * @param error									If non-null, an error occurred while registering the view.
     */
    @Override
    public void onRegisterViewFinished(boolean changed, BranchError error) {
        Response response = new Response();
        if (error == null) {
            response.setResult(changed);
            response.setCode(1);
        } else {
            // Same convention: code 0 with the message as result.
            response.setResult(error.getMessage());
            response.setCode(0);
        }
        ((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, this.getCallingPageName());
        callbackId = null;
    }
};
