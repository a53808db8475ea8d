/*
 * Runs background tasks in an Android service that dispatches each request by its "a" code: INVOKE
 * loads a task's system and pack scripts into its invoker, RESULT feeds an asynchronous feature
 * response to the task's callback, and any other code stops the task and then the service. Start
 * intents are handled at once in onStartCommand, while bound clients pass messages through
 * handleMessage, which creates the handler on demand. The handler holds the service weakly, and
 * the service is not recreated after being killed.
 */
package com.quadaza.mowbly.android.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Service class for BackgroundJS feature
 */
public class BackgroundJSService extends Service {
	
	public static String LogTag = "BackgroundJSService";
	private final IBinder mBackgroundJSBinder = new BackgroundJSBinder();
	private BackgroundJSTask mBackgroundJSTask;
	private BackgroundJSHandler mBackgroundJSHandler;
	/**
	 * STOP is -1, but any code other than INVOKE or RESULT takes the stop path.
	 */
	public static final int STOP = -1, INVOKE = 0, RESULT = 1;
	
	/**
	 * Handler class
	 */
	public static class BackgroundJSHandler extends Handler {
		private WeakReference<BackgroundJSService> backgroundJSService = null;
		public BackgroundJSHandler(BackgroundJSService service) {
			backgroundJSService = new WeakReference<BackgroundJSService>(service);
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle args = msg.getData();
			// The task named in the message, else the one the service was started for.
			String name = args.getString(BackgroundJSTask.PROPERTY_NAME);
			BackgroundJSTask backgroundJSTask = name != null ? BackgroundJSTask.getTask(name) : backgroundJSService.get().mBackgroundJSTask;
			// A service made by a result's binding alone has no task: the result is dropped.
			if (backgroundJSTask == null) {
				return;
			}
			// Every message, a stop included, first marks the task RUNNING and notifies its
			// listeners.
			backgroundJSTask.setStatus(BackgroundJSTask.Status.RUNNING);
			if(args.getInt("a") == INVOKE) {
				backgroundJSTask.getBackgroundJSInvoker().loadSystemScripts(backgroundJSTask.getSystemScripts());
				backgroundJSTask.getBackgroundJSInvoker().loadPackScripts(backgroundJSTask.getPackScripts());
			} else if(args.getInt("a") == RESULT) {
				String response = args.getString("response");
				String callbackId = args.getString("callbackId");
				backgroundJSTask.getBackgroundJSInvoker().onResponse(response, callbackId);
			} else {
				// A missing destroy extra reads as false, which keeps a long running task as
				// SCHEDULED instead of removing it.
				backgroundJSTask.stop(args.getBoolean("destroy"));
				backgroundJSService.get().stopSelf();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Remembered so later messages without a task name, such as delivered results, reach this
		// task.
		mBackgroundJSTask = BackgroundJSTask.getTask(intent.getStringExtra(BackgroundJSTask.PROPERTY_NAME));
		mBackgroundJSHandler = new BackgroundJSHandler(this);
		Message msg = new Message();
		msg.setData(intent.getExtras());
		// Runs synchronously on the main thread rather than through the handler's message queue.
		mBackgroundJSHandler.handleMessage(msg);
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// it is killed.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBackgroundJSBinder;
	}
	
	/**
	 * Get the task associated with the service
	 * @return {@link BackgroundJSTask}
	 */
	public BackgroundJSTask getBackgroundJSTask() {
		return mBackgroundJSTask;
	}
	
	public void handleMessage(Message msg) {
		if (mBackgroundJSHandler == null) {
			// A service created only by a binding never ran onStartCommand, so it has no handler
			// yet.
			mBackgroundJSHandler = new BackgroundJSHandler(this);
		}
		mBackgroundJSHandler.handleMessage(msg);
	}
	
	/**
	 * Class used for the client Binder.
	 */
	public class BackgroundJSBinder extends Binder {
		/**
		 * Get the service
		 * @return {@link BackgroundJSService}
		 */
		public BackgroundJSService getService() {
			return BackgroundJSService.this;
		}
	}
}
