/*
 * Counts callers of startSampling and stopSampling. The first start spins up a background thread
 * that reads the total received bytes every SAMPLE_TIME ms, and the last stop ends it. Each sample
 * passes the bytes and milliseconds since the previous one to ConnectionClassManager.
 */
package com.quadaza.mowbly.android.network;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * While sampling, reads the device's received byte count about once a second and gives each
 * step to the ConnectionClassManager.
 */
public class DeviceBandwidthSampler {

	private static final long SAMPLE_TIME = 1000;
	private static final DeviceBandwidthSampler instance = new DeviceBandwidthSampler();

	private HandlerThread thread;
	private Handler handler;
	private long lastBytes = -1;
	private long lastTime;
	private int samplingCounter = 0;

	public static DeviceBandwidthSampler getInstance() {
		return instance;
	}

	public synchronized void startSampling() {
		// Only the first of several nested starts creates the thread; later ones just raise the
		// count.
		if (samplingCounter++ == 0) {
			thread = new HandlerThread("DeviceBandwidthSampler");
			thread.start();
			handler = new Handler(thread.getLooper());
			// The first run then records a baseline without sending a sample.
			lastBytes = -1;
			handler.post(sample);
		}
	}

	public synchronized void stopSampling() {
		// Extra stops past zero are ignored. The pending delayed run is swapped for an immediate
		// one that sends the last partial interval. quitSafely lets that run finish before the
		// looper ends, and it does not reschedule because the count is zero.
		if (samplingCounter > 0 && --samplingCounter == 0) {
			handler.removeCallbacks(sample);
			handler.post(sample);
			thread.quitSafely();
		}
	}

	private final Runnable sample = new Runnable() {
		@Override
		public void run() {
			long bytes = TrafficStats.getTotalRxBytes();
			long now = SystemClock.elapsedRealtime();
			// UNSUPPORTED is -1, so storing it as lastBytes also keeps the next run from sending a
			// sample.
			if (bytes != TrafficStats.UNSUPPORTED && lastBytes >= 0) {
				ConnectionClassManager.getInstance().addBandwidth(bytes - lastBytes, now - lastTime);
			}
			lastBytes = bytes;
			lastTime = now;
			synchronized (DeviceBandwidthSampler.this) {
				if (samplingCounter > 0) {
					handler.postDelayed(this, SAMPLE_TIME);
				}
			}
		}
	};
}
