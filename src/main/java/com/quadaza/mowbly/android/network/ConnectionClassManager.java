/*
 * Turns byte-count samples into kilobits per second, folds them into an exponential moving average
 * and maps that average to a quality class. Listeners hear only when the class changes, on the
 * thread that gave the sample, after the lock is released.
 */
package com.quadaza.mowbly.android.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a moving average of the measured download speed and tells its listeners when the
 * speed's quality class changes: POOR below 150 kbit/s, MODERATE below 550, GOOD below 2000,
 * EXCELLENT above.
 */
public class ConnectionClassManager {

	public interface ConnectionClassStateChangeListener {
		void onBandwidthStateChange(ConnectionQuality bandwidthState, double speed);
	}

	/**
	 * Weight of each new sample: from an average of 1000 kbit/s, a 3000 kbit/s sample gives 1000 ×
	 * 0.95 + 3000 × 0.05 = 1100.
	 */
	private static final double DECAY = 0.05;
	private static final long BYTES_TO_BITS = 8;
	private static final ConnectionClassManager instance = new ConnectionClassManager();

	private final List<ConnectionClassStateChangeListener> listeners = new ArrayList<ConnectionClassStateChangeListener>();
	/**
	 * -1 means no sample yet; getDownloadKBitsPerSecond returns it as is until the first sample
	 * arrives.
	 */
	private double average = -1;
	private ConnectionQuality current = ConnectionQuality.UNKNOWN;

	public static ConnectionClassManager getInstance() {
		return instance;
	}

	public synchronized void register(ConnectionClassStateChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Adds a sample of bytes read in timeInMs.
	 */
	public void addBandwidth(long bytes, long timeInMs) {
		// A zero time would divide by zero, and empty samples would only drag the average down.
		if (timeInMs == 0 || bytes <= 0) {
			return;
		}
		// Bytes per millisecond equal kilobytes per second, so 25000 bytes in 1000 ms give 25 × 8
		// = 200 kbit/s, which classify makes MODERATE.
		double kbps = bytes * 1.0 / timeInMs * BYTES_TO_BITS;
		List<ConnectionClassStateChangeListener> notify;
		ConnectionQuality quality;
		double speed;
		synchronized (this) {
			// The first sample after start or reset becomes the average outright.
			average = average < 0 ? kbps : average * (1 - DECAY) + kbps * DECAY;
			quality = classify(average);
			speed = average;
			if (quality == current) {
				return;
			}
			current = quality;
			// Listeners are called on a copy outside the lock, so one may register or call back
			// into the manager without deadlock or changing the list mid-loop.
			notify = new ArrayList<ConnectionClassStateChangeListener>(listeners);
		}
		for (ConnectionClassStateChangeListener listener : notify) {
			listener.onBandwidthStateChange(quality, speed);
		}
	}

	private static ConnectionQuality classify(double kbps) {
		if (kbps < 150) {
			return ConnectionQuality.POOR;
		} else if (kbps < 550) {
			return ConnectionQuality.MODERATE;
		} else if (kbps < 2000) {
			return ConnectionQuality.GOOD;
		}
		return ConnectionQuality.EXCELLENT;
	}

	/**
	 * Listeners stay registered. Because classify never returns UNKNOWN, the next sample starts a
	 * new average and always notifies.
	 */
	public synchronized void reset() {
		average = -1;
		current = ConnectionQuality.UNKNOWN;
	}

	public synchronized double getDownloadKBitsPerSecond() {
		return average;
	}

	public synchronized ConnectionQuality getCurrentBandwidthQuality() {
		return current;
	}
}
