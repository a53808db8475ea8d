/*
 * Lets pages manage background JavaScript tasks by name: query their state, attach or detach
 * per-page progress listeners, publish progress, and schedule, run, cancel or stop tasks. Most
 * methods look a task up through BackgroundJSTask's static lookup and answer code 1, or code 0
 * with a not found error. Stopping goes through BackgroundJSService: the feature binds to the
 * service, sends a destroy message once connected, then unbinds.
 */
package com.quadaza.mowbly.android.feature;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.background.BackgroundJSService;
import com.quadaza.mowbly.android.background.BackgroundJSTask;
import com.quadaza.mowbly.android.background.BackgroundJSTaskListener;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;

public class BackgroundJSFeature extends BaseFeature {
	
	public static final String TAG = "BackgroundJSFeature";	
	public static final String NAME = "backgroundjs";
	
	private static final Logger logger = Logger.getLogger();	
	/**
	 * Set only inside the service connection callback in stop; it holds the service returned by
	 * the binder.
	 */
	private BackgroundJSService mBackgroundJSService;
	
	public BackgroundJSFeature() {
		super(NAME);
	}
	
	/**
	 * The answer is carried in the code, 1 if the task is active and 0 if not; no result is set.
	 */
	@Method(args = {
			@Argument(name="taskName", type = String.class)
	}, async=true)	
	public Response isActive(final String taskName){		
		Response r = new Response();		
		r.setCode(BackgroundJSTask.isBackgroundJSTaskActive(taskName) ? 1 : 0);
		return r;
	}
	
	/**
	 * Same encoding as isActive, but for the running state.
	 */
	@Method(args = {
			@Argument(name="taskName", type = String.class)
	}, async=true)	
	public Response isRunning(String taskName){		
		Response r = new Response();
		r.setCode(BackgroundJSTask.isBackgroundJSTaskRunning(taskName) ? 1 : 0);
		return r;
	}
	
	/**
	 * Checks that the task exists before asking for its status by name.
	 */
	@Method(args = {
			@Argument(name="taskName", type = String.class)
	}, async=true)	
	public Response getStatus(String taskName){		
		Response r = new Response();
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName); 
		if(task == null) {
			r.setCode(0);
			r.setError("Task " + taskName + " not found.");
		} else {
			r.setCode(1);
			r.setResult(BackgroundJSTask.getStatus(taskName));
		}
		return r;
	}
	
	@Method(args = {
			@Argument(name="taskName", type = String.class),
			@Argument(name="pageName", type = String.class)
	}, async=true)	
	public Response subscribe(String taskName , String pageName){		
		Response r = new Response();
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName); 
		if(task != null) {
			r.setCode(1);			
			task.attachListener(new BackgroundJSTaskListener(task, pageName));
		} else {
			r.setCode(0);
			r.setError("Task " + taskName + " not found.");			
		}		
		return r;
	}
	
	@Method(args = {
			@Argument(name="taskName", type = String.class),
			@Argument(name="pageName", type = String.class)
	}, async=true)	
	public Response unsubscribe(String taskName , String pageName){		
		Response r = new Response();
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if(task != null) {
			r.setCode(1);			
			// Every attached listener is cast to BackgroundJSTaskListener. The loop stops at the
			// first one whose page name matches, so one call detaches at most one listener.
			for(EventListener el: task.getAttachedListeners()) {
				BackgroundJSTaskListener listener = (BackgroundJSTaskListener) el;				
				if(listener.getPageName().equals(pageName)) {
					task.detachListener(listener);
					break;
				}
			}			
		} else {
			r.setCode(0);
			r.setError("Task " + taskName + " not found.");		
		}	
		return r;
	}
	
	@Method(args = {
			@Argument(name="taskName", type = String.class),
			@Argument(name="message", type = JsonObject.class)
	}, async=true)	
	public Response publishProgress(String taskName , JsonObject message){		
		Response r = new Response();
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName); 
		if(task == null) {
			r.setCode(0);
			r.setError("Task " + taskName + " not found.");
		} else {
			r.setCode(1);
			// The JSON message is passed on in its string form.
			task.publishProgress(message.toString());
		}
		return r;
	}
	
	@Method(args = {
			@Argument(name="task", type = JsonObject.class)
	}, async=true)	
	public Response schedule(JsonObject t){
		logger.debug(TAG, "Background JS task schedule requested: "+t.get(BackgroundJSTask.PROPERTY_NAME).getAsString());
		Response r = new Response();
		BackgroundJSTask task = Mowbly.getGson().fromJson(t, BackgroundJSTask.class);
		task.schedule();		
		r.setCode(1);
		return r;
	}
	
	@Method(args = {
			@Argument(name="task", type = JsonObject.class)
	}, async=true)	
	public Response run(JsonObject t){
		logger.debug(TAG, "Background JS task run requested: "+t.get(BackgroundJSTask.PROPERTY_NAME).getAsString()); 
		Response r = new Response();
		BackgroundJSTask task = Mowbly.getGson().fromJson(t, BackgroundJSTask.class);
		task.run();		
		r.setCode(1);			
		return r;
	}
	
	@Method(args = {
			@Argument(name="taskName", type = String.class)
	}, async=true)	
	public Response cancel(String taskName){
		Response r = new Response();
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if(task == null) {
			r.setCode(0);
			r.setError("Task " + taskName + " not found.");
		} else {
			r.setCode(1);
			task.cancel();
		}		
		return r;		
	}
	
	@Method(args = {
			@Argument(name="taskName", type = String.class)
	}, async=true)	
	public Response stop(String taskName){
		Response r = new Response();
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName); 
		if(task == null) {
			r.setCode(0);
			r.setError("Task " + taskName + " not found.");
		} else {
			r.setCode(1);
			// The application context is used both to bind here and to unbind inside the callback.
			final Context appContext = Mowbly.applicationContext;
			Intent mIntent; 
			ServiceConnection mConnection; 
			mIntent = new Intent(appContext,BackgroundJSService.class);
			// The task name and the a value go into the intent and again into the message bundle
			// sent after connecting.
			mIntent.putExtra("a", -1);
			mIntent.putExtra(BackgroundJSTask.PROPERTY_NAME, taskName);
			mConnection = new ServiceConnection(){
			    	@Override
			        public void onServiceDisconnected(ComponentName name) {
			    		Log.i(TAG,"BackgroundJS service disconnected.");
			        }
			    	@Override
			        public void onServiceConnected(ComponentName name, IBinder service) {
			    		Log.i(TAG,"BackgroundJS service connected.");
			            // Cast the IBinder to get the BackgroundJSService instance
			            BackgroundJSService.BackgroundJSBinder binder = (BackgroundJSService.BackgroundJSBinder) service;
			            mBackgroundJSService = binder.getService();
			            Message msg = new Message();
			            Bundle bundle = new Bundle();
			            bundle.putInt("a", -1);
						bundle.putBoolean("destroy", true);
						bundle.putString(BackgroundJSTask.PROPERTY_NAME, taskName);
						msg.setData(bundle);
			            mBackgroundJSService.handleMessage(msg);
			            appContext.unbindService(this);
			        }
			};
			appContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
		// Code 1 is returned as soon as binding is requested; the stop happens later, when the
		// service connects.
		return r;
	}
	
	@Method(args = {
			@Argument(name="pageName", type = String.class)
	}, async=true)
	public Response getTasks(String pageName) {
		Response r = new Response();
		r.setCode(1);
		r.setResult(BackgroundJSTask.getTasksForPage(pageName));		
		return  r;
	}	
}
