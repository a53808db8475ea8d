// Stand-in for Branch (attribution and deep links, not served). It works on this device alone, with no
// Branch server: a session's referring parameters are the opening link's query parameters, identity
// and events are kept in memory, and no credits are ever granted.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Branch, every getInstance variant ignores its Context and lazily creates one shared
 * instance, setDebug does nothing, and each callback runs at once on the calling thread rather
 * than after a server reply. initSession always returns true and sets +clicked_branch_link to
 * whether a link was given. Request metadata and completed actions are only stored, an action's
 * metadata is dropped, and redeemRewards always fails with a BranchError naming the bucket.
 */
public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface LogoutStatusListener {
        void onLogoutFinished(boolean loggedOut, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public interface BranchLinkShareListener {
        void onShareLinkDialogLaunched();

        void onShareLinkDialogDismissed();

        void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error);

        void onChannelSelected(String channelName);
    }

    public interface BranchListResponseListener {
        void onReceivingResponse(JSONArray list, BranchError error);
    }

    private static Branch instance;

    private JSONObject firstReferringParams;
    private JSONObject latestReferringParams = new JSONObject();
    private String identity;
    private final Map<String, String> requestMetadata = new HashMap<String, String>();
    private final List<String> completedActions = new ArrayList<String>();

    public static synchronized Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public void setDebug() {
    }

    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        latestReferringParams = params;
        if (firstReferringParams == null) {
            firstReferringParams = params;
        }
        if (listener != null) {
            listener.onInitFinished(params, null);
        }
        return true;
    }

    public JSONObject getFirstReferringParams() {
        return firstReferringParams != null ? firstReferringParams : new JSONObject();
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    public void setRequestMetadata(String key, String value) {
        requestMetadata.put(key, value);
    }

    public void setIdentity(String userIdentity, BranchReferralInitListener listener) {
        identity = userIdentity;
        if (listener != null) {
            listener.onInitFinished(latestReferringParams, null);
        }
    }

    public void logout(LogoutStatusListener listener) {
        boolean loggedOut = identity != null;
        identity = null;
        if (listener != null) {
            listener.onLogoutFinished(loggedOut, null);
        }
    }

    public void userCompletedAction(String action) {
        completedActions.add(action);
    }

    public void userCompletedAction(String action, JSONObject metadata) {
        completedActions.add(action);
    }

    public void loadRewards(BranchReferralStateChangedListener listener) {
        listener.onStateChanged(false, null);
    }

    public void redeemRewards(int count, BranchReferralStateChangedListener listener) {
        redeemRewards("default", count, listener);
    }

    public void redeemRewards(String bucket, int count, BranchReferralStateChangedListener listener) {
        listener.onStateChanged(false, new BranchError("Not enough credits in bucket " + bucket));
    }

    public void getCreditHistory(BranchListResponseListener listener) {
        listener.onReceivingResponse(new JSONArray(), null);
    }
}
