/*
 * Lets background scripts call native features with no page attached, and carries each
 * asynchronous feature result back into the background JavaScript service. A result is packed into
 * a message and handed to the service over a fresh binding, which is released as soon as that
 * message is handled.
 */
package com.quadaza.mowbly.android.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.Response;

public class BackgroundJSFeatureBinder extends FeatureBinder {

	public static String LogTag = BackgroundJSFeatureBinder.class.getSimpleName();
	
	private Context ctx;
	private BackgroundJSService mBackgroundJSService;
	boolean isBound = false;
	
	public BackgroundJSFeatureBinder(Context ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public String invoke(String feature, String method, String params, String callId, String baseUrl) {
		return super.invoke(feature, method, params, callId, baseUrl);
	}
	
	@Override
	public PageActivity getActivity() {
		// Returns null because no page activity backs the background scripts, so features reached
		// through this binder get no activity.
		return null;
	}
	
	@Override
	public void onAsyncMethodResult(final String callbackId, final Response response, final String baseUrl) {
		
		// BIND_AUTO_CREATE creates the service if needed, but its onBind ignores these extras, so
		// the result really travels in the message built on connection.
		Intent intent = new Intent(ctx, BackgroundJSService.class);
		intent.putExtra("a", BackgroundJSService.RESULT);
		intent.putExtra("response", getResponseString(response));
		intent.putExtra("callbackId", callbackId);
		ctx.bindService(intent, new ServiceConnection() {
					
					@Override
					public void onServiceDisconnected(ComponentName name) {
						Log.i(BackgroundJSFeatureBinder.LogTag, "BackgroundJS service disconnected.");
						isBound = false;
					}
					
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						Log.i(BackgroundJSFeatureBinder.LogTag, "BackgroundJS service connected.");
						// The cast holds because the service's onBind always returns its own
						// BackgroundJSBinder.
						BackgroundJSService.BackgroundJSBinder binder = (BackgroundJSService.BackgroundJSBinder) service;
						mBackgroundJSService = binder.getService();
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt("a", BackgroundJSService.RESULT);
						data.putString("response", getResponseString(response));
						data.putString("callbackId", callbackId);
						msg.setData(data);
						// The service's handler is called directly on the connection callback's
						// thread, not posted to a queue.
						mBackgroundJSService.handleMessage(msg);
						// One binding per result, released once it is delivered.
						ctx.unbindService(this);
					}
				}, Context.BIND_AUTO_CREATE);
	}

}
