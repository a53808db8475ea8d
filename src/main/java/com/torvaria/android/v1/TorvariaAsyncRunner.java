/*
 * Wraps each Torvaria call in a Call and runs it on a new thread named TorvariaAsyncRunner, so the
 * method returns at once. On success the listener gets onComplete with a null response and a null
 * state, otherwise the callback for the exception thrown. Each method starts its own thread, so
 * several calls can run at the same time and finish in any order.
 */
package com.torvaria.android.v1;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

/**
 * Runs Torvaria's calls on a thread of their own and reports each outcome to a RequestListener.
 */
public class TorvariaAsyncRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onTorvariaException(TorvariaException e, Object state);
	}

	/**
	 * Lets the worker catch the two checked exceptions the Torvaria calls throw, which
	 * Runnable.run cannot declare.
	 */
	private interface Call {
		void run() throws TorvariaException, IOException;
	}

	private final Torvaria torvaria;

	public TorvariaAsyncRunner(final Torvaria torvaria) {
		this.torvaria = torvaria;
	}

	public void registerDevice(final String registrationToken, final String userKey, final Map<String, Object> additionalParameters,
			final Context context, final RequestListener listener) {
		run(new Call() {
			@Override
			public void run() throws TorvariaException, IOException {
				torvaria.registerDevice(registrationToken, userKey, additionalParameters, context);
			}
		}, listener);
	}

	public void notifyReceive(final Integer mid, final String lid, final RequestListener listener) {
		run(new Call() {
			@Override
			public void run() throws TorvariaException, IOException {
				torvaria.notifyReceive(mid, lid);
			}
		}, listener);
	}

	public void notifyOpening(final Integer mid, final String lid, final RequestListener listener) {
		run(new Call() {
			@Override
			public void run() throws TorvariaException, IOException {
				torvaria.notifyOpening(mid, lid);
			}
		}, listener);
	}

	private void run(final Call call, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					call.run();
					// The listener runs on the worker thread, not the caller's, and a runtime
					// exception thrown here reaches no callback.
					listener.onComplete(null, null);
				} catch (TorvariaException e) {
					listener.onTorvariaException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}, "TorvariaAsyncRunner").start();
	}
}
