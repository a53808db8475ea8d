/*
 * Hosts one Rhino JavaScript context and scope per task, into which it loads system scripts from
 * the app directory, pack scripts from files or HTTP URLs, and ad-hoc script strings. setContext
 * must be called first: it builds the feature binder, exposes it to scripts as FeatureBinder,
 * removes runCommand and Packages from the scope, loads the core library scripts and fires the
 * page-load hook. Results of invocations and asynchronous feature responses go back into
 * JavaScript through the callback client's onreceive, keyed by callback id. Loading and evaluation
 * failures are logged, not thrown.
 */
package com.quadaza.mowbly.android.background;

import android.content.Context;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class BackgroundJSInvoker {

	public static String LogTag = "BackgroundJS";
	private org.mozilla.javascript.Context cx;
	private Scriptable scope;
	private Context ctx;
	
	/**
	 * Set Context
	 * @param context {@link Context}
	 */
	public void setContext(Context context) {
		this.ctx = context;
		// The binder must exist before init, since init publishes it into the script scope.
		init(getBackgroundJSFeatureBinder());
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	    shutDown();
    }
	
	public void init(BackgroundJSFeatureBinder backgroundJSFeatureBinder) {
		// Context.enter ties cx to the calling thread, and every later evaluation goes through cx.
		cx = org.mozilla.javascript.Context.enter();
    	// Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
    	// Android cannot load.
    	cx.setOptimizationLevel(-1);
		scope = cx.initStandardObjects();
		Object wrappedOut = org.mozilla.javascript.Context.javaToJS(backgroundJSFeatureBinder, scope);
		ScriptableObject.putProperty(scope, "FeatureBinder", wrappedOut);
		// Removes the shell command runner and direct Java package access from the scope before
		// any library or app script runs.
		String preScript = "runCommand = null;\ndelete runCommand;\nPackages = null\n;delete Packages;\n";
		cx.evaluateString(scope, preScript, "backgroundjs:", 1, null);
		ArrayList<String> systemScripts = new ArrayList<String>();
		systemScripts.add("/libs/mowbly/js/window.js");
		systemScripts.add("/libs/mowbly/js/json2.js");
		systemScripts.add("/libs/mowbly/js/date.js");
		systemScripts.add("/libs/mowbly/js/observable.js");
		systemScripts.add("/libs/mowbly/js/background.js");
		systemScripts.add("/libs/mowbly/js/mowbly.js");
		// Each path is prefixed with /system and loaded in list order into the one shared scope.
		loadSystemScripts(systemScripts);
		try {
			JsonObject preferences = new JsonObject();
			preferences.addProperty("pageName", "sync-background");
			preferences.addProperty("network", Mowbly.getNetworkService().isConnected());
			preferences.add("preferences", Mowbly.getPreferenceService().getMowblyPreferences());
			preferences.addProperty("data", "{}");
	    	// The preferences JSON is spliced in as a literal argument, so the hook receives an
	    	// object; its data member is the string "{}", not an object.
	    	cx.evaluateString(scope, "__mowbly__._onPageLoad.call(__mowbly__, " + preferences.toString() + ")", "_onPageLoad", 1, null);
		} catch(Exception ex) {
			Log.e(LogTag, "Error initializing mowbly : " + ex.getLocalizedMessage());
		}
	}
	
	protected void shutDown() {
		try {
			org.mozilla.javascript.Context.exit();
		} catch(Exception ex) {
			Log.e(LogTag, "Error closing JS context : " + ex.getLocalizedMessage());
		}
	}
	
	private void loadRemoteJSFile(String url) {
		try {
			URL jsFileURL = new URL(url);
	        URLConnection connection = jsFileURL.openConnection();
	        connection.setConnectTimeout(60000);
	        connection.setReadTimeout(60000);
	        InputStreamReader reader = new InputStreamReader(connection.getInputStream());
	        // Connect and read each wait up to 60 seconds; a timeout, network error or script
	        // error ends in the log entry below.
	        cx.evaluateReader(scope, reader, url +":", 1, null);
		} catch(Exception ex) {
			Log.e(LogTag, "Error loading remote JS : " + url + "\n" + ex.getLocalizedMessage());
		}
	}
	
	private void loadJSFile(String path) {
		try {
			String url = getAbsoluteUrl(path);
	        FileInputStream inputStream = new FileInputStream(url.startsWith("file://") ? url.substring("file://".length()) : url);
	        InputStreamReader reader = new InputStreamReader(inputStream);
	        cx.evaluateReader(scope, reader, path + ":", 1, null);
		} catch(Exception ex) {
			Log.e(LogTag, "Error loading JS : " + path + "\n" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}
	
	public void loadSystemScripts(ArrayList<String> scripts) {
		for(int index = 0; index < scripts.size(); index++) {
			String script = "/system" + scripts.get(index);
			loadJSFile(script);
		}
	}
	
    private boolean isExternalUrl(String url) {
    	// Local means an absolute path, or a URL starting with file and ending in js; anything
    	// else, such as an http URL or a relative name, is returned unchanged.
    	return !url.startsWith("/") && !(url.startsWith("file") && url.endsWith("js"));
    }
    
    public String getAbsoluteUrl(String url) {
    	if(isExternalUrl(url)) {
    		return url;
    	}
		return url.startsWith("/") ? "file://" + Mowbly.getFileService().getAppDir().getAbsolutePath() + url : url;
	}
	
	public void loadPackScripts(ArrayList<String> packScripts) {
		for(int index = 0; index < packScripts.size(); index++) {
			String script = packScripts.get(index);
			// Any name starting with http, https included, is fetched over the network; other
			// names are read from the backgroudjs folder of the app directory.
			if(script.startsWith("http")) {
				loadRemoteJSFile(script);
			} else {
				loadJSFile("/backgroudjs/" + script);
			}
		}
	}
	
	public void loadScript(String script) {
		try {
        	cx.evaluateString(scope, script, "invoke:", 1, null);
		} catch(Exception ex) {
			Log.e(LogTag, "Error loading JS : " + ex.getLocalizedMessage());
			ex.printStackTrace();
		}		
	}
	
	public void onResponse(final String response, String callbackId) {
		if(callbackId != null) {
			try {
	            // The callback id is quoted as a JavaScript string, but response is inserted as
	            // raw script text, so it must already be a valid expression such as JSON.
	            String render = "__mowbly__.__CallbackClient.onreceive.call(__mowbly__.__CallbackClient, '" + callbackId + "', " + response + ")";
	        	cx.evaluateString(scope, render, "onreceive", 1, null);
			} catch(Exception ex) {
				Log.e(LogTag, "Error loading JS : " + ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
	}
	
	public void invoke(String onLoad, String command, String object, String callbackId) {
		Object result = null;
		try {
			// onLoad runs first so the command can use whatever it defines.
			result = cx.evaluateString(scope, onLoad, "invoke:", 1, null);
			if(command != null) {
	            String render;
	            if(object != null) {
		            // With object "a" and command "b" the script is a.b.call(a), running b with
		            // this set to a; without an object it is b().
		            render = object + "." + command + ".call(" + object + ")";
	            } else {
		            render = command + "()";
	            }
	        	result = cx.evaluateString(scope, render, command, 1, null);
			} 
			Log.d(LogTag, "Result - " + result);
		} catch(Exception ex) {
			// The error goes to the callback as a JavaScript string.
			result = new JsonPrimitive(String.valueOf(ex.getLocalizedMessage())).toString();
			Log.e(LogTag, "Error executing JS : " + ex.getLocalizedMessage());
		}
		// The result string becomes raw script text in the callback; a null callbackId means no
		// callback is made.
		onResponse(result.toString(), callbackId);
	}
	
	/**
	 * Get a FeatureBinder instance
	 * @return BackgroundJSFeatureBinder
	 */
	private BackgroundJSFeatureBinder getBackgroundJSFeatureBinder() {
		BackgroundJSFeatureBinder binder = new BackgroundJSFeatureBinder(ctx);
		// The binder offers only the features registered for background scripts.
		binder.bind(Mowbly.getBackgroundJSFeatures());
		return binder;
	}
}
