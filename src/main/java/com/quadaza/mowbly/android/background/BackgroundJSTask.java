package com.quadaza.mowbly.android.background;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.android.service.FileService;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Task class to operate on background tasks
 */
public class BackgroundJSTask extends EventListenerAttachable {
	
	public static String TAG = "BackgroundJS";
	/**
	 * Enum representing the run level of the task 
	 */
	public enum Level{
		CLIENT(0), PACK(1);
		
		@SuppressLint("UseSparseArrays") 
		private static final Map<Integer,Level> intToTypeMap = new HashMap<Integer, Level>();
		static {
			Level[] types = Level.values();
		    for (Level type : types) {
		    	intToTypeMap.put(type.value, type);
		    }
		}
		
		protected final int value;
		Level(int value) {
			this.value = value;
		}
		/**
		 * Convert int to level 
		 * @param i number
		 * @return {@link Level}
		 */
		public static Level fromInt(int i) {
			Level level = intToTypeMap.get(i);
			return level == null ? CLIENT : level;
		}
	}
	
	public enum Status{
		NOT_CREATED(-2), CANCELLED(-1), NEW(0), RUNNING(1), SCHEDULED(2);
		
		@SuppressLint("UseSparseArrays") 
		private static final Map<Integer,Status> intToTypeMap = new HashMap<Integer, Status>();
		static {
			for (Status type : Status.values()) {
				intToTypeMap.put(type.value, type);
			}
		}
		
		private final int value;
		
		Status(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		public static Status fromInt(int i) {
			Status status = intToTypeMap.get(i);
			return status == null ? NEW : status;
		}
	}
	
	/**
	 * Static map collection storing all tasks references</br>
	 * Key is the task name value is the referenced task object
	 */
	private static HashMap<String, BackgroundJSTask> mTasksMap = new HashMap<String, BackgroundJSTask>();
	/**
	 * File implementation for persistence between application restarts
	 */
	protected static String FILE = "bgtasks.json";
	
	public static String PROPERTY_NAME = "name";
	public static String PROPERTY_TASK = "task";
	public static String PROPERTY_INTERVAL = "interval";
	public static String PROPERTY_SYSTEM_SCRIPTS = "systemscripts";
	public static String PROPERTY_PACK_SCRIPTS = "packscripts";
	public static String PROPERTY_RUN_IN_BACKGROUND = "runinbackground";
	public static String PROPERTY_LEVEL = "level";
	public static String PROPERTY_IS_LONG_RUNNING = "islongrunning";
	public static String PROPERTY_REQUEST_CODE = "requestCode";
	public static String PROPERTY_LAST_EXECUTED = "lastexecuted";
	
	/**
	 * Named task
	 */
	private String mName;
	private int mRequestCode;
	/** 
	 * Interval for re-occurrence task 
	 */
	protected long mInterval = 0;
	/**
	 * Scripts needed to perform the task 
	 */
	protected ArrayList<String> mSystemScripts = new ArrayList<String>();
	protected ArrayList<String> mPackScripts = new ArrayList<String>();
	/**
	 * Level the task should run...client or pack 
	 */
	protected Level mLevel = Level.CLIENT;
	/** 
	 * Whether the task should run only in the background 
	 */
	protected boolean mRunOnlyInBackground = true;
	/**
	 * Whether the task is long running
	 */
	protected boolean mIsLongRunning = false;
	/**
	 * Last executed time
	 */
	protected long mLastExecutedAt = 0;
	/**
	 * Background task invoker this task is associated to
	 */
	private BackgroundJSInvoker mBackgroundJSInvoker;
	/**
	 * Task status
	 */
	private Status mStatus = Status.NEW;
	/**
	 * Request code count
	 */
	public static int RequestCode = 0;
	
	/**
	 * Constructor
	 * @param name String represent name of the task
	 */
	private BackgroundJSTask(String name) {
		mName = name;
		mRequestCode = RequestCode++;
	}
	
	/**
	 * Get an instance of BackgroundJSInvoker associated with this task
	 * @return {@link BackgroundJSInvoker}
	 */
	public BackgroundJSInvoker getBackgroundJSInvoker() {
		if(mBackgroundJSInvoker == null) {
			mBackgroundJSInvoker = new BackgroundJSInvoker();
			mBackgroundJSInvoker.setContext(Mowbly.applicationContext);
		}
		return mBackgroundJSInvoker;
	}
	
	/**
	 * Gets the task by name
	 * @param name String represent name of the task
	 * @return {@link BackgroundJSTask}
	 */
	public static BackgroundJSTask getTask(String name){
		return mTasksMap.get(name);
	}
	
	/**
	 * Serialize tasks
	 */
	public static synchronized void serializeToFile() {
		String jsonString = Mowbly.getGson().toJson(mTasksMap).toString();
		FileService fileService = Mowbly.getFileService();
		File file = new File(fileService.getAppDir().getAbsolutePath() + "/" + FILE);
		try {
			fileService.write(file.getAbsolutePath(), jsonString, false);
		} catch (IOException e) {
			Log.w(TAG, "Error serializing tasks - " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * De-serialize tasks
	 */
	public static synchronized void deserializeFromFile() {
		FileService fileService = Mowbly.getFileService();
		File file = new File(fileService.getAppDir().getAbsolutePath() + "/" + FILE);
		if(file.exists()) {
			try {
				String jsonString = fileService.read(file.getAbsolutePath());
				Type type = new TypeToken<HashMap<String, BackgroundJSTask>>(){}.getType();
				mTasksMap = Mowbly.getGson().fromJson(jsonString, type);
			} catch (IOException e) {
				Log.w(TAG, "Error deserializing tasks - " + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Gets all tasks
	 * @return {@link HashMap}
	 */
	public static HashMap<String, BackgroundJSTask> getAllTasks(){
		return mTasksMap;
	}
	
	/**
	 * Gets the task with given name, creating it if it does not exist
	 * @param name String represent name of the task
	 * @return {@link BackgroundJSTask}
	 */
	public static BackgroundJSTask forName(String name) {
		BackgroundJSTask task = mTasksMap.get(name);
		if(task == null) {
			task = new BackgroundJSTask(name);
			mTasksMap.put(name, task);
		}
		return task;
	}
	
	/**
	 * Checks if the task is active
	 * @param name String represent name of the task
	 * @return true|false
	 */
	public static boolean isBackgroundJSTaskActive(String name) {
		Status status = getStatus(name);
		return status == Status.RUNNING || status == Status.SCHEDULED;
	}
	
	/**
	 * Checks if the task is running
	 * @param name String represent name of the task
	 * @return true|false
	 */
	public static boolean isBackgroundJSTaskRunning(String name) {
		boolean isRunning = false;
		BackgroundJSTask task = mTasksMap.get(name);
		if(task != null) {
			isRunning = getStatus(name) == Status.RUNNING;
		}
		return isRunning;
	}
	
	/**
	 * Get the current task status
	 * @param id String represent name of the task
	 * @return {@link Status}
	 */
	public static Status getStatus(String id) {
		Status status = Status.NOT_CREATED;
		BackgroundJSTask task = mTasksMap.get(id);
		if(task!= null) {
			status = task.mStatus;
		}
		return status;
	}
	
	/**
	 * Get request code of the task
	 * @return request code
	 */
	public int getRequestCode() {
		return mRequestCode;
	}
	
	/**
	 * Get name of the task
	 * @return String represent name of the task
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Get interval for re-occurring tasks
	 * @return interval
	 */
	public long getInterval() {
		return mInterval;
	}
	
	/**
	 * Set the interval for re-occurring task
	 * @param interval
	 * @return this instance
	 */
	public BackgroundJSTask setInterval(long interval) {
		mInterval = interval;
		return this;
	}

	/**
	 * Get the system scripts needed for the task
	 * @return {@link ArrayList} of scripts
	 */
	public ArrayList<String> getSystemScripts() {
		return mSystemScripts;
	}

	/**
	 * Set the system scripts needed for the task
	 * @param scripts {@link ArrayList} of scripts
	 * @return this instance
	 */
	public BackgroundJSTask setSystemScripts(ArrayList<String> scripts) {
		mSystemScripts = scripts;
		return this;
	}
	
	/**
	 * Get the pack scripts needed for the task
	 * @return {@link ArrayList} of scripts
	 */
	public ArrayList<String> getPackScripts() {
		return mPackScripts;
	}
	
	/**
	 * Set the pack scripts needed for the task
	 * @param scripts {@link ArrayList} of scripts
	 * @return this instance
	 */
	public BackgroundJSTask setPackScripts(ArrayList<String> scripts) {
		mPackScripts = scripts;
		return this;
	}
	
	/**
	 * Get the run level of the task
	 * @return {@link Level}
	 */
	public Level getLevel() {
		return mLevel;
	}
	
	/**
	 * Set the run level of the task
	 * @param level {@link Level}
	 * @return this instance
	 */
	public BackgroundJSTask setLevel(Level level) {
		mLevel = level;
		return this;
	}
	
	/**
	 * Get last executed time
	 * @return last executed time
	 */
	public long getLastExecutedAt() {
		return mLastExecutedAt;
	}
	
	/**
	 * Set last executed time
	 * @param lea last executed time
	 * @return this instance
	 */
	public BackgroundJSTask setLastExecutedAt(long lea) {
		mLastExecutedAt = lea;
		return this;
	}
	
	/**
	 * Indicates whether task should run in background
	 * @return true|false
	 */
	public boolean shouldRunOnlyInBackground() {
		return mRunOnlyInBackground;
	}
	
	/**
	 * Set flag to run task in background
	 * @param runOnlyInBackground set <i>true</i> for running in background
	 * @return this instance
	 */
	public BackgroundJSTask setRunOnlyInBackground(boolean runOnlyInBackground) {
		mRunOnlyInBackground = runOnlyInBackground;
		return this;
	}
	
	/**
	 * Indicates whether task is long running
	 * @return true|false
	 */
	public boolean isLongRunning() {
		return mIsLongRunning;
	}
	
	/**
	 * Set flag indicate the task is long running
	 * @param isLongRunning set <i>true</i> for long running task
	 * @return this instance
	 */
	public BackgroundJSTask setIsLongRunning(boolean isLongRunning) {
		mIsLongRunning = isLongRunning;
		return this;
	}
	
	/**
	 * Get the status of the task
	 * @return {@link Status}
	 */
	public Status getStatus() {
		return mStatus;
	}
	
	/**
	 * Set the status of this task
	 * @param status {@link Status}
	 */
	public void setStatus(Status status) {
		mStatus = status;
		publishStatusChange();
	}
	
	/**
	 * Publish task status change
	 */
	public void publishStatusChange() {
		for(BackgroundJSTaskListener listener : (ArrayList<BackgroundJSTaskListener>) (ArrayList) getAttachedListeners()) {
			listener.publishStatusChange();
		}
	}
	
	public void publishProgress(String data) {
		for(BackgroundJSTaskListener listener : (ArrayList<BackgroundJSTaskListener>) (ArrayList) getAttachedListeners()) {
			listener.publishProgress(data);
		}
	}
	
	/**
	 * Get all active tasks
	 * @return {@link BackgroundJSTask} objects
	 */
	public static HashMap<String, BackgroundJSTask> getActiveTasks() {
		return mTasksMap;
	}
	
	/**
	 * Get tasks for given page
	 * @return names of the tasks
	 */
	public static ArrayList<String> getTasksForPage(String pageId) {
		ArrayList<String> tasksForPage = new ArrayList<String>();
		for (BackgroundJSTask backgroundJSTask : mTasksMap.values()) {
			for(BackgroundJSTaskListener listener : (ArrayList<BackgroundJSTaskListener>) (ArrayList) backgroundJSTask.getAttachedListeners()) {
				if(listener.getPageName().equals(pageId)) {
					tasksForPage.add(backgroundJSTask.mName);
				}
			}
		}
		return tasksForPage;
	}
	
	/**
	 * Invoke a JS script
	 * @param script script to be invoked
	 */
	public void invokeScript(String script) {
		if(mStatus == Status.RUNNING) {
			getBackgroundJSInvoker().loadScript(script);
		}
	}
	
	/****************************************
	 **********  Background tasks ***********
	 ****************************************/
	
	/**
	 * Schedules the current task for background execution
	 * @return this instance
	 */
	public BackgroundJSTask schedule() {
		long triggerTime = Calendar.getInstance().getTimeInMillis() + mInterval;
		return schedule(triggerTime);
	}
	
	/**
	 * Schedules the current task for background execution
	 * @param triggerTime trigger time
	 * @return this instance
	 */
	@SuppressLint("NewApi")
	public BackgroundJSTask schedule(long triggerTime) {
		if(mStatus != Status.RUNNING) {
			Context mContext = Mowbly.applicationContext;
			setStatus(Status.SCHEDULED);
			Intent intent = new Intent(mContext, BackgroundTaskAlarmReceiver.class);
			intent.putExtra(PROPERTY_NAME, mName);
			intent.putExtra(PROPERTY_TASK, Mowbly.getGson().toJson(this).toString());
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			if(mInterval == 0) {
				run();
			} else if(mInterval == AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
		    	alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			} else if(mInterval == AlarmManager.INTERVAL_HALF_HOUR) {
		    	alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_HALF_HOUR, PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			} else if(mInterval == AlarmManager.INTERVAL_HOUR) {
		    	alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_HOUR, PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			} else if(mInterval == AlarmManager.INTERVAL_HALF_DAY) {
		    	alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_HALF_DAY, PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			} else if(mInterval == AlarmManager.INTERVAL_DAY) {
		    	alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			} else {
		    	alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, mInterval, PendingIntent.getBroadcast(mContext, mRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			}
		}
		return this;
	}
	
	/**
	 * Execute the task immediately
	 * @return this instance
	 */
	public BackgroundJSTask run() {
		Context mContext = Mowbly.applicationContext;
		if(shouldRunOnlyInBackground()) {
			if(mStatus != Status.NEW) {
				if(!Mowbly.isAppVisible()) {
					mLastExecutedAt = Calendar.getInstance().getTimeInMillis();
					Intent intent = new Intent(mContext, BackgroundJSService.class);
					intent.putExtra("a", BackgroundJSService.INVOKE);
					intent.putExtra(PROPERTY_NAME, mName);
					intent.putExtra(PROPERTY_TASK, Mowbly.getGson().toJson(this).toString());
					serializeToFile();
					mContext.startService(intent);
				}
			} else {
				mLastExecutedAt = Calendar.getInstance().getTimeInMillis();
				Intent intent = new Intent(mContext, BackgroundJSService.class);
				intent.putExtra("a", BackgroundJSService.INVOKE);
				intent.putExtra(PROPERTY_NAME, mName);
				intent.putExtra(PROPERTY_TASK, Mowbly.getGson().toJson(this).toString());
				serializeToFile();
				mContext.startService(intent);
			}
		} else {
			mLastExecutedAt = Calendar.getInstance().getTimeInMillis();
			Intent intent = new Intent(mContext, BackgroundJSService.class);
			intent.putExtra("a", BackgroundJSService.INVOKE);
			intent.putExtra(PROPERTY_NAME, mName);
			intent.putExtra(PROPERTY_TASK, Mowbly.getGson().toJson(this).toString());
			serializeToFile();
			mContext.startService(intent);
		}
		return this;
	}
	
	/**
	 * Stops the current task
	 * @param destroy flag indicating if the task should also be removed from task collection
	 */
	public void stop(boolean destroy) {
		boolean doCleanUp = false;
		if(destroy) {
			doCleanUp =  true;
		} else {
			if(!mIsLongRunning) {
				doCleanUp = true;
			} else if(mIsLongRunning) {
				mStatus = Status.SCHEDULED;
			}
		}
		if(doCleanUp) {
			this.getBackgroundJSInvoker().shutDown();
			mTasksMap.remove(mName);
		}
	}
	
	/**
	 * Cancels the task execution
	 */
	public void cancel() {
		// Stopped first, so a long running task does not go back to SCHEDULED, and its alarm is
		// cancelled with it.
		stop(false);
		setStatus(Status.CANCELLED);
		Context mContext = Mowbly.applicationContext;
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getBroadcast(mContext, mRequestCode, new Intent(mContext, BackgroundTaskAlarmReceiver.class), 0));
	}
}
