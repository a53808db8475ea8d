/*
 * Converts Pack objects to and from Gson JSON trees, serving as both the serializer and the
 * deserializer for the type. Both directions use the same key constants, so a pack written by
 * serialize can be read back by deserialize. The policy is nested as a JSON object and rebuilt
 * into an AndroidPackPolicy on read. A missing status falls back to Pack.STATUS_NEW.
 */
package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.android.policy.AndroidPackPolicy;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * PackAdapter to convert Pack object to JsonElement and vice versa
 */

public class PackAdapter implements JsonSerializer<Pack>, JsonDeserializer<Pack> {

    protected static final String TAG = "PackAdapter";
    protected static final Logger logger = Logger.getLogger();
    /**
     * JSON keys shared by both directions, so renaming one changes the format for reading and
     * writing at once.
     */
    private static final String PACK_ID = "_eid";
    private static final String APP_ID = "appid";
    private static final String PACK_NAME = "name";
    private static final String PACK_POLICY = "policy";
    private static final String PACK_STATUS = "status";
    private static final String PACK_SPACE = "space";
    private static final String PACK_HOME_URL = "homeUrl";
    private static final String PACK_ICON = "icon";
    private static final String PACK_CREATED_AT = "_createdon";
    private static final String PACK_MODIFIED_AT = "_modifiedon";
    private static final String PACK_SIZE = "size";
    
    @Override
    public Pack deserialize(JsonElement json,
                            Type typeOfT,
                            JsonDeserializationContext context)
            throws JsonParseException {
        // Throws if the element is not a JSON object. The keys appid, _eid, name, space, icon,
        // homeUrl, _createdon and _modifiedon must be present, because get returns null for a
        // missing key and the getAs call on that null then fails.
        final JsonObject packJsonObject = json.getAsJsonObject();
        final Pack pack = new Pack();
        pack.setAppId(packJsonObject.get(APP_ID).getAsLong());
        pack.setPackId(packJsonObject.get(PACK_ID).getAsLong());
        final String packName = packJsonObject.get(PACK_NAME).getAsString();
        // Drops only the last extension: "report.zip" becomes "report" and "a.b.c" becomes "a.b".
        // A name with no dot, or whose only dot is at index 0 such as ".cfg", is kept whole.
        final int packNameIndex = packName.lastIndexOf(".");
        pack.setName(packNameIndex > 0 ? packName.substring(0, packNameIndex) : packName);
        // The policy is optional. If it cannot be built, the error is logged and the pack is
        // returned without a policy instead of failing the whole read.
        if (packJsonObject.get(PACK_POLICY) != null) {
            try {
                final AndroidPackPolicy androidPackPolicy = new AndroidPackPolicy(packJsonObject.get(PACK_POLICY)
                        .getAsJsonObject().toString());
                pack.setPolicy(androidPackPolicy);
            } catch (PolicyBuildException e) {
                logger.error(TAG, "Error building pack policy for pack - " + pack + ". Reason - " + e.getLocalizedMessage());
            }
        }
        // A missing status becomes STATUS_NEW.
        pack.setStatus(packJsonObject.get(PACK_STATUS) != null ?
                packJsonObject.get(PACK_STATUS).getAsInt() : Pack.STATUS_NEW);
        pack.setSpace(packJsonObject.get(PACK_SPACE).getAsString());
        pack.setIcon(packJsonObject.get(PACK_ICON).getAsString());
        pack.setHomeUrl(packJsonObject.get(PACK_HOME_URL).getAsString());
        pack.setCreatedAt(packJsonObject.get(PACK_CREATED_AT).getAsLong());
        pack.setModifiedAt(packJsonObject.get(PACK_MODIFIED_AT).getAsLong());
        
        return pack;
    }

    @Override
    public JsonElement serialize(Pack src,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {
        final JsonObject packAsJsonObject = new JsonObject();
        packAsJsonObject.addProperty(APP_ID, src.getAppId());
        packAsJsonObject.addProperty(PACK_ID, src.getPackId());

        // The name is written as stored, so an extension removed on read is not restored:
        // "report.zip" read in is written out as "report".
        packAsJsonObject.addProperty(PACK_NAME, src.getName());
        packAsJsonObject.addProperty(PACK_ICON, src.getIcon());

        if (src.getPolicy() != null) {
            // The policy's JSON string is parsed back into a tree so that it nests as an object,
            // matching what deserialize expects, instead of being embedded as a quoted string.
            final JsonElement policyJsonObject = new JsonParser().parse(src.getPolicy().toJsonString());
            packAsJsonObject.add(PACK_POLICY, policyJsonObject);
        }

        packAsJsonObject.addProperty(PACK_HOME_URL, src.getHomeUrl());
        // Status is always written, so a later read never falls back to STATUS_NEW for a missing key.
        packAsJsonObject.addProperty(PACK_STATUS, src.getStatus());
        packAsJsonObject.addProperty(PACK_SPACE, src.getSpace());
        packAsJsonObject.addProperty(PACK_CREATED_AT, src.getCreatedAt());
        packAsJsonObject.addProperty(PACK_MODIFIED_AT, src.getModifiedAt());
        return packAsJsonObject;
    }
}
