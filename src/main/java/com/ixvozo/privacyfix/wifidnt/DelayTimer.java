package com.ixvozo.privacyfix.wifidnt;

import android.os.SystemClock;

import com.ixvozo.privacyfix.Logger;

/**
 * Tells when a delay has passed since it was started. Starting a running timer leaves it running.
 */
public class DelayTimer {

	private final long delay;
	private final String name;
	private long startTime = -1;

	public DelayTimer(long iDelay, String iName) {
		delay = iDelay;
		name = iName;
	}

	void start() {
		if (startTime < 0) {
			startTime = SystemClock.elapsedRealtime();
			Logger.d("DelayTimer %s started", name);
		}
	}

	boolean isElapsed() {
		return startTime >= 0 && SystemClock.elapsedRealtime() - startTime >= delay;
	}

	void reset() {
		startTime = -1;
	}
}
