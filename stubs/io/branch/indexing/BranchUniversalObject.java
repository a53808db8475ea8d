// Stand-in for Branch (attribution and deep links, not served): content to link to. With no Branch
// server, a link is a local deep link (branch://open?...) carrying the content id and the link's
// parameters, and the share sheet is Android's chooser.
package io.branch.indexing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

/**
 * Unlike Branch, no call here reaches a server, and each listener is called at once:
 * generateShortUrl passes the local link with no error. showShareSheet reports the dialog launched
 * and the link shared on channel "chooser" right after starting the chooser, before the user picks
 * anything, and never reports a dismissal or a chosen channel. registerView always reports
 * success.
 */
public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    public interface RegisterViewStatusListener {
        void onRegisterViewFinished(boolean registered, io.branch.referral.BranchError error);
    }

    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;

    public BranchUniversalObject setCanonicalIdentifier(String id) {
        fields.put("$canonical_identifier", id);
        return this;
    }

    public BranchUniversalObject setCanonicalUrl(String url) {
        fields.put("$canonical_url", url);
        return this;
    }

    public BranchUniversalObject setContentType(String type) {
        fields.put("$content_type", type);
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        fields.put("$og_title", title);
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        fields.put("$og_description", description);
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String url) {
        fields.put("$og_image_url", url);
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        indexMode = mode;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public JSONObject convertToJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                json.put(field.getKey(), field.getValue());
            }
            json.put("$publicly_indexable", indexMode == CONTENT_INDEX_MODE.PUBLIC);
            json.put("$metadata", new JSONObject(metadata));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private String getLink(LinkProperties properties) {
        Uri.Builder uri = new Uri.Builder().scheme("branch").authority("open");
        String id = fields.get("$canonical_identifier");
        if (id != null) {
            uri.appendQueryParameter("$canonical_identifier", id);
        }
        for (Map.Entry<String, String> entry : properties.toQuery().entrySet()) {
            uri.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uri.build().toString();
    }

    public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener listener) {
        listener.onLinkCreate(getLink(properties), null);
    }

    public void showShareSheet(Activity activity, LinkProperties properties, ShareSheetStyle style, Branch.BranchLinkShareListener listener) {
        String link = getLink(properties);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, style.getMessageTitle())
                .putExtra(Intent.EXTRA_TEXT, style.getMessageBody() + " " + link);
        activity.startActivity(Intent.createChooser(send, style.getSharingTitle()));
        listener.onShareLinkDialogLaunched();
        listener.onLinkShareResponse(link, "chooser", null);
    }

    public void registerView(RegisterViewStatusListener listener) {
        listener.onRegisterViewFinished(true, null);
    }
}
