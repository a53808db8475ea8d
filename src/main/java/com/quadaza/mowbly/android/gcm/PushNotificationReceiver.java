/*
 * Handles the app-internal push broadcast: it unpacks the GCM payload, parses the action code and
 * builds an InboxMessage that goes to the push notification manager. Custom messages (action 0)
 * for an anonymous account or an existing native account also raise a system notification. Its
 * optional image is loaded on a background task from a drawable, an app-data file or a URL. Any
 * other action takes the admin path, where action 1 removes the native accounts and deletes the
 * app data directory except lib, then calls the onWipeDataComplete hook.
 */
package com.quadaza.mowbly.android.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.enterprise.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle push notifications from GCM server. 
 * 
 * */
public class PushNotificationReceiver extends BroadcastReceiver {

	public final static int ACTION_CUSTOM = 0;
	public final static int ACTION_WIPE = 1;
	private int pushid = 1;
	@Override
	/**
	 * This method handle Push notification 
	 * */
	public void onReceive(final Context context, final Intent intent) {
		Bundle rawData = intent.getExtras();
		// The GCM extras arrive nested under "data".
		Bundle data = rawData.getBundle("data");
		performAction(context,data);
	}


	/**
	 * Each top-level value is stored as a string, so {"a":1,"x":{"y":2}} gives a="1" and
	 * x="{\"y\":2}". On malformed JSON the stack trace is printed and the bundle is returned as
	 * built so far.
	 */
	public static Bundle jsonToBundle(String text) {
		Bundle bundle = new Bundle();
		try {
			JSONObject json = new JSONObject(text);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();

				bundle.putString(key, json.getString(key));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bundle;
	}

	/**
	 * Handles the notification payload keys:
	 * a - action
	 * d - data
	 * id - inbox id
	 * s - space
	 * u - user name
	 */
	protected void performAction(Context context,Bundle data) {
		String action = data.getString("a");
		// A payload without an action is ignored; a non-numeric action makes parseInt throw
		// NumberFormatException.
		if (action == null) {
			return;
		}
		int actionId = Integer.parseInt(action);    	
		String accountName = null;

		// Any code other than 0 takes the admin branch, including 1 (wipe) and unknown codes.
		if (actionId == ACTION_CUSTOM) {
			accountName = data.getString("u");
			if (accountName == null) {
				accountName = EnterpriseMowbly.AnonymousName;
			}
			// Do not notify if the user account has been disconnected.
			if (!accountName.equals(EnterpriseMowbly.AnonymousName)) {
				Account account = EnterpriseMowbly.getUserAccountManager().getNativeAccountByName(accountName);      
				if (account == null) {
					return;
				} 
			}

			InboxMessage storemsg = new InboxMessage();
			// id, s and p must be numeric strings, since a missing one makes the parse throw; d,
			// t, m and imp may be null.
			storemsg.setId(Long.parseLong(data.getString("id")));
			storemsg.setAccountName(accountName);			
			storemsg.setAction(actionId);
			storemsg.setSpace(Integer.parseInt(data.getString("s")));
			storemsg.setPackId(Long.parseLong(data.getString("p")));
			storemsg.setData(data.getString("d"));
			storemsg.setTitle(data.getString("t"));
			storemsg.setMessage(data.getString("m"));
			storemsg.setImagePath(data.getString("imp"));
			// imt is optional; when it is absent, the image type is not set here.
			if(data.getString("imt") !=null)
				storemsg.setImageType(Integer.parseInt(data.getString("imt")));
			onCustomNotificationReceived(context,storemsg);
		}else{
			InboxMessage storemsg = new InboxMessage();
			storemsg.setId(Long.parseLong(data.getString("id")));     					
			storemsg.setAction(actionId);
			onAdminNotificationReceived(context,storemsg, data);
		}
	}


	protected void onAdminNotificationReceived(Context context, InboxMessage data, Bundle bdata) {

		// The manager receives the message before any wipe is started.
		EnterpriseMowbly.getPushNotificationManager().onReceive(data);

		if (data.getAction() == ACTION_WIPE) {
			new WipeDataAsyncTask(context, bdata).execute();
		}
	}
	protected void onCustomNotificationReceived(Context context, InboxMessage data){
		EnterpriseMowbly.getPushNotificationManager().onReceive(data);
		// The image loads in the background, and the notification is posted in onPostExecute
		// whether or not an image was decoded.
		new RetraiveImage(context,data).execute();
	}
	/**
	 * Removes the native accounts and deletes everything in the app
	 * data directory except the lib folder.
	 */
	protected void performWipeAction(Context context, Bundle data) {
		// Remove the Android Accounts
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = EnterpriseMowbly.getUserAccountManager().getNativeAccounts();
		if (accounts != null && accounts.length > 0) {
			for (int i = 0; i < accounts.length; i++) {
				// No callback or handler is passed, so the result of each removal is not checked
				// here.
				accountManager.removeAccount(accounts[i], null, null);
			}
		}

		// Now delete the shared prefs, caches, files, and databases
		File cache = context.getCacheDir();
		// Each top-level entry except lib is deleted recursively; the result of deleteDir is
		// ignored, so one failed entry does not stop the others.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Deletes depth-first because File.delete only removes empty directories, and stops at the
	 * first failure with false. A plain file goes straight to delete().
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * An empty hook, run on the main thread after the wipe task finishes.
	 */
	protected void onWipeDataComplete() {
	}

	/**
	 * Task that wipes the app data in the background.
	 *
	 */
	private class WipeDataAsyncTask extends AsyncTask<Void,Void,Void>{
		private Context context;
		private Bundle data;

		public WipeDataAsyncTask(Context context, Bundle data) {
			this.context = context;
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			performWipeAction(context, data);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onWipeDataComplete();
		}
	};

	/**
	 * Loads the message's image off the main thread, then shows the notification with it.
	 */
	private class RetraiveImage extends AsyncTask<Void,Void,Bitmap>{
		Context con;
		InboxMessage message;

		RetraiveImage(Context con,InboxMessage message){
			this.con = con;
			this.message = message;
		}

		@Override
		protected Bitmap doInBackground(final Void... params) {
			return getBitmap(message); 
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			showNotification(con,message,result);
		}
	}



	private void showNotification(Context context,InboxMessage message,Bitmap imagedata){
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		Uri default_alarm_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Tapping the notification opens the app's page activity with the fromNotification extra
		// set.
		Intent intent = new Intent(context, ((Mowbly) context.getApplicationContext()).getPageActivityClass());  
		intent.putExtra(EnterpriseMowbly.fromNotification, true);
		// Request code 0 and no flags are used, so every notification matches the same
		// PendingIntent, which always carries the same extra.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, intent,
				0);  
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.finalll);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.pushsmallicon)
		.setLargeIcon(icon)
		.setContentTitle(message.getTitle())
		.setContentText(message.getMessage())
		.setSound(default_alarm_sound)
		.setContentIntent(pendingIntent)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setAutoCancel(true);

		// The big-picture style is used only when an image was decoded; otherwise the notification
		// is text only.
		if(imagedata != null){
			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(imagedata);	
			mBuilder.setStyle(bigPictureStyle);
		}
		// The long id is truncated to int, so 4294967297 becomes 1, and a later message with the
		// same int replaces the earlier notification.
		notificationManager.notify((int) message.getId(), mBuilder.build());
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Bitmap getBitmap(InboxMessage message){
		try{
			Bitmap bitmapImage = null;
			// Type 1 names a drawable, with the text from the last dot on removed, so "a.b.png"
			// looks up "a.b".
			if(message.getImageType() == 1){
				String imagePath = message.getImagePath();
				String bitmapPath = imagePath;
				if(imagePath.indexOf(".")>0){
					bitmapPath = imagePath.substring(0,imagePath.lastIndexOf("."));
				}
				int bitmapResourceId = Mowbly.getPageActivity().getResources().getIdentifier(bitmapPath, "drawable", PageActivity.packageName);
				bitmapImage = BitmapFactory.decodeResource(Mowbly.getPageActivity().getResources(),bitmapResourceId);

			}else if(message.getImageType() == 2){
				// Type 2 is a file path, resolved under the app directory when it starts with "/".
				String imagePath = getAbsoluteUrl(message);
				bitmapImage = BitmapFactory.decodeFile(imagePath);
			}else if(message.getImageType() == 3){
				// Type 3 downloads the image from the URL in imp on the task's worker thread.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				URL url = new URL(message.getImagePath());
				bitmapImage = BitmapFactory.decodeStream((InputStream)url.getContent());
			}
			return bitmapImage;
		}catch(MalformedURLException ex){
			ex.printStackTrace();
		}catch(IOException ex ){
			ex.printStackTrace();
		}catch(NullPointerException ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * A path starting with "/" is placed under <appDir>/<account>/<space>, so "/img/a.png" for
	 * account "u1" becomes "<appDir>/u1/<space>/img/a.png". Any other path is returned unchanged.
	 */
	private String getAbsoluteUrl(InboxMessage message) {
		String imagePath = message.getImagePath();
		if(imagePath.startsWith("/")){
			String rootDir = Mowbly.getFileService().getAppDir().getAbsolutePath();
			String spaceName = Mowbly.getPageActivity().getResources().getString(R.string.space);
			imagePath = rootDir + "/"+message.getAccountName() +"/"+ spaceName + imagePath;
		}
		return imagePath;
	}
}
