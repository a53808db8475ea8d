/*
 * Gives page scripts access to push notifications through three calls: reading inbox messages for
 * an account, acknowledging inbox messages by id, and sending outbound messages built from short
 * JSON keys. Each call hands its work to EnterpriseMowbly's push notification manager and answers
 * with a Response whose code is 1. Acknowledging also removes the system notification whose id
 * equals each message id.
 */
package com.quadaza.mowbly.android.feature;

import android.app.NotificationManager;
import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.OutboxMessage;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class EnterprisePushNotificationFeature extends BaseFeature{

    public static final String NAME = "pushnotification";

    public EnterprisePushNotificationFeature() {
        super(NAME);
    }

    @Method(args = @Argument(name="accountName", type= String.class),async=true)
    public Response getInboxMessages(String accountName) {

        List<InboxMessage> msgs = EnterpriseMowbly.getPushNotificationManager().
                getInboxMessages(accountName);

        Response response = new Response();
        // Code 1 is set on every response from this class, with the inbox list as the result here.
        response.setCode(1);
        response.setResult(msgs);

        return response;

    }

    @Method(args = @Argument(name="ids", type= JsonArray.class),async=true)
    public Response acknowledgeInboxMessages(JsonArray ids) {

        Context context = ((FeatureBinder)binder).getActivity().getApplicationContext();

        int size = ids.size();
        long[] mids = new long[size];
        // Each id is cast to int to serve as the notification id, which keeps only the low 32
        // bits; id 5 cancels notification 5.
        for(int i = 0; i<size; i++) {
            JsonElement idJson = ids.get(i);
            // A non-numeric element throws here, after earlier ids have already been cancelled but
            // before any of them is acknowledged.
            long id = idJson.getAsLong();
            mids[i] = id;
            cancelNotification(context,(int)id);
        }

        // All ids are acknowledged in one call, only after every notification has been cancelled.
        EnterpriseMowbly.getPushNotificationManager().acknowledgeInboxMessages(mids);

        Response response = new Response();
        response.setCode(1);
        return response;

    }
    private static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }
    @Method(args = @Argument(name="notifications",type=JsonArray.class),async=true)
    public Response push(JsonArray notifications) {

        // Keys: u account name, a action (default 0), s space, p pack, us users, rs roles, d data,
        // t title, m message; u and s are required, and a missing one makes get return null and
        // throws, so messages already pushed from earlier elements stay sent.
        for(JsonElement el : notifications) {

            JsonObject pm = el.getAsJsonObject();

            OutboxMessage msg = new OutboxMessage();

            msg.setAccountName(pm.get("u").getAsString());

            int action = 0;
            JsonElement actionJson = pm.get("a");
            if(actionJson!=null)
                action= actionJson.getAsInt();

            msg.setAction(action);

            msg.setSpace(pm.get("s").getAsInt());

            JsonElement packItem = pm.get("p");

            // With no "p" key, the pack that the calling page belongs to is used; {"u":"x","s":1}
            // goes to the binder's own pack.
            String pack = (packItem!=null)?packItem.getAsString():((EnterpriseFeatureBinder)binder).getPack().getName();

            msg.setPackName(pack);

            JsonElement usersItem = pm.get("us");
            // Users, roles and data stay null when their keys are absent.
            msg.setUsers((usersItem!=null)?usersItem.getAsString():null);

            JsonElement rolesItem = pm.get("rs");
            msg.setRoles((rolesItem!=null)?rolesItem.getAsString():null);

            JsonElement dataItem = pm.get("d");
            msg.setData((dataItem!=null)?dataItem.getAsString():null);

            // The title defaults to the pack name
            String title = pack;
            JsonElement titleItem = pm.get("t");
            if(titleItem!=null)
                title =  titleItem.getAsString();

            msg.setTitle(title);

            String message = null;
            JsonElement messageItem = pm.get("m");
            if(messageItem!=null)
                message = messageItem.getAsString();

            msg.setMessage(message);

            // Each message is pushed as soon as it is built, not after the whole array has been
            // read.
            EnterpriseMowbly.getPushNotificationManager().push(msg);
        }
        Response response = new Response();
        response.setCode(1);
        return response;
    }

}
