/*
 * Turns FCM data messages that carry both a body and a message id into notifications that open
 * InvestorAppCustomEnterpriseActivity, and reports their receipt to Torvaria. It first tries to
 * download an image for a big-picture notification, and falls back to a big-text one if the image
 * can't be fetched. Both paths put the delivery id, message id, link and link type on the intent
 * as extras, so TorvariaUtil.notifyOpening can read them back. The static counters are shared by
 * every message the process handles. Other messages are only logged.
 */
package com.lanrera.reliancemf.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.lanrera.reliancemf.InvestorAppCustomEnterpriseActivity;
import com.lanrera.reliancemf.R;
import com.lanrera.reliancemf.rmfcustominvestor.util.Constants;
import com.lanrera.reliancemf.rmfcustominvestor.util.TorvariaUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Shows FCM data messages from the campaign system as notifications and reports their receipt to
 * Torvaria.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Advanced before each notification, so the first id is 201. Being static, it starts again at
     * 200 when the process restarts.
     */
    private static int notificationId = 200;
    /**
     * Advanced alongside notificationId, so each PendingIntent gets its own request code (21, 22,
     * ...) and an earlier notification's extras are not reused.
     */
    private static int requestCode = 20;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Map<String,String> payload=remoteMessage.getData();
        Log.e("payload data",payload.toString());
        // A missing key gives null. Only body and messageId are checked below; did, title, link
        // and dldType are passed on even when null.
        final String messageId=payload.get("_mId");
        final String did=payload.get("_dId");
        final String title=payload.get("title");
        final String body=payload.get("msg");
        final String link=payload.get("dld");
        final String dldType = payload.get("dldtype");
        String imageLink=payload.get("img");
        if (imageLink==null){
            // Every message without an img key gets this default, so a big-picture notification is
            // attempted for each qualifying message.
            imageLink="https://campaign.example/res/prodweb/0d10840f09a56e00365d6c8edc820f11.jpg";
        }

        // A message lacking either value shows nothing and reports nothing; it only reaches the
        // logging below.
        if (body != null&&messageId!=null) {

            // Receipt is reported before the image download. A non-numeric messageId throws here
            // and stops the notification from being shown.
            TorvariaUtil.notidfyTorvaria(messageId,did);
            if (imageLink!=null) {
                // The download runs on the thread that called onMessageReceived. A failed
                // connection or an undecodable stream gives null, and the plain notification is
                // shown instead.
                Bitmap bitmap = getBitmapFromURL(imageLink);
                if (bitmap != null)
                    sendAdobeBigPictureStyleNotification(bitmap, title, body, messageId, did, link, dldType);
                else {
                    sendNotification(body, messageId, did, title, link, dldType);
                }
            }
            else{
                sendNotification(body, messageId, did, title, link, dldType);
            }

        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only logs; no further work is done with the data payload.
            handleNow();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload is only logged here; nothing is shown from it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }



    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody,String messageId,String did,String title,String ctaLink,String ctaType) {

        Log.e("deliveryId-service", String.valueOf(did));
        Log.e("messageId-service", messageId);
        notificationId++;
        requestCode++;

        // The extras use the Constants keys that TorvariaUtil.notifyOpening reads. The link is
        // always added, even when null, but dldtype only when present.
        Intent intent = new Intent(this, InvestorAppCustomEnterpriseActivity.class);
        intent.putExtra(Constants.ADOBE_PUSH_DELIVERYID, did);
        intent.putExtra(Constants.ADOBE_PUSH_MESSAGEID, messageId);
        intent.putExtra(Constants.ADOBE_PUSH_CTALINK, ctaLink);
        if (ctaType !=null)
        intent.putExtra(Constants.ADOBE_PUSH_DIDTYPE, ctaType);
        // NEW_TASK with CLEAR_TASK starts the activity in a fresh task and discards any activities
        // already in it. The big-picture path leaves out CLEAR_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once, and the new request code keeps it
        // apart from the intents of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap bmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId="RMF";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.rmfpushicon)
                .setLargeIcon(bmp)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                ;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android O. Creating an existing channel id again does not
        // make a duplicate, so this runs for every notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId,  NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }
    /**
     * Builds a notification with a fixed title, the channel Test and no push extras, so
     * notifyOpening would find nothing to report for it.
     */
    private void sendNotification(String messageBody) {
        notificationId++;
        requestCode++;
        Intent intent = new Intent(this, InvestorAppCustomEnterpriseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId="Test";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.rmfpushicon)
                        .setContentTitle("RMF")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }
    /**
     * Builds the intent and pending intent as sendNotification does, then leaves styling, channel
     * creation and posting to showBigNotification with an RMF-channel builder.
     */
    private void sendAdobeBigPictureStyleNotification(Bitmap bitmap,String title,String text,String messageId,String did,String ctaLink,String ctaType){
        notificationId++;
        requestCode++;
        String channelId="RMF";
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this,channelId);

        Intent resultIntent = new Intent(this, InvestorAppCustomEnterpriseActivity.class);
        resultIntent.putExtra(Constants.ADOBE_PUSH_DELIVERYID,did);
        resultIntent.putExtra(Constants.ADOBE_PUSH_MESSAGEID,messageId);
        resultIntent.putExtra(Constants.ADOBE_PUSH_CTALINK,ctaLink);
        if (ctaType !=null)
        resultIntent.putExtra(Constants.ADOBE_PUSH_DIDTYPE,ctaType);
        // Without CLEAR_TASK the existing task is kept. CLEAR_TOP closes activities above a
        // running instance of the target activity, which then receives this intent.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,requestCode,
                resultIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri uri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        showBigNotification(this, bitmap,mBuilder, R.drawable.rmfpushicon, title, text, resultPendingIntent, uri);



    }


    public void showBigNotification(Context context,Bitmap bitmap,NotificationCompat.Builder mBuilder,int icon,String title,String message,PendingIntent resultPendingIntent,Uri alarmSound){
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // The message may contain HTML. Only its plain text becomes the expanded summary, while
        // the collapsed content text uses the message unchanged.
        Spanned spanned=Html.fromHtml(message);
        bigPictureStyle.setSummaryText(spanned.toString());
        bigPictureStyle.bigPicture(bitmap);

        // setWhen(0) sets the notification's timestamp to zero rather than to the time it is
        // posted.
        Notification notification = mBuilder.setSmallIcon(icon).setTicker(title)
                .setWhen(0).setAutoCancel(true)
                .setContentTitle(title).setContentIntent(resultPendingIntent)
                .setSound(alarmSound).setStyle(bigPictureStyle)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon))
                .setContentText(message)

                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder's channel must exist from Android O, as in sendNotification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(new NotificationChannel(notification.getChannelId(), notification.getChannelId(), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The id is fixed at 1, so each big-picture notification replaces the previous one. The
        // notificationId advanced by the caller is not used on this path.
        notificationManager.notify(1, notification);
    }

    /**
     * Opens a connection to the URL and decodes the whole response body into a bitmap. An
     * IOException gives null, and decodeStream also returns null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream input = connection.getInputStream();

            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }


}
