package com.ixvozo.privacyfix.wifidnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's alarm: runs the periodic update and, the alarm being one-shot, sets it again.
 */
public class TimerReceiver extends BroadcastReceiver {

	private final DNTService service;

	public TimerReceiver(DNTService iService) {
		service = iService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.periodicUpdate();
		service.scheduleTimer();
	}
}
