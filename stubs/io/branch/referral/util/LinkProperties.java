// Stand-in for Branch (attribution and deep links, not served): a link's analytics and control parameters.
package io.branch.referral.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Branch, tags reach the link as one comma-joined "tags" value, and control parameters
 * share the same query map, so a control parameter named like a property replaces it.
 */
public class LinkProperties {

    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<String> tags = new ArrayList<String>();
    private final Map<String, String> controlParameters = new LinkedHashMap<String, String>();

    public LinkProperties setFeature(String feature) {
        properties.put("feature", feature);
        return this;
    }

    public LinkProperties setAlias(String alias) {
        properties.put("alias", alias);
        return this;
    }

    public LinkProperties setChannel(String channel) {
        properties.put("channel", channel);
        return this;
    }

    public LinkProperties setStage(String stage) {
        properties.put("stage", stage);
        return this;
    }

    public LinkProperties setCampaign(String campaign) {
        properties.put("campaign", campaign);
        return this;
    }

    public LinkProperties setDuration(int duration) {
        properties.put("duration", String.valueOf(duration));
        return this;
    }

    public LinkProperties addTag(String tag) {
        tags.add(tag);
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParameters.put(key, value);
        return this;
    }

    /** The properties, tags and control parameters as one query map. */
    public Map<String, String> toQuery() {
        Map<String, String> query = new LinkedHashMap<String, String>(properties);
        if (!tags.isEmpty()) {
            query.put("tags", String.join(",", tags));
        }
        query.putAll(controlParameters);
        return query;
    }
}
