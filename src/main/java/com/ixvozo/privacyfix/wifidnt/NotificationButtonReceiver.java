/*
 * Passes a tap on a notice's button to the service it was made with: an is_disable extra of true
 * starts a disable scan, and a false or missing one starts an enable scan.
 */
package com.ixvozo.privacyfix.wifidnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notice's button: "Wi-Fi off here" (is_disable) or "Wi-Fi on here".
 */
public class NotificationButtonReceiver extends BroadcastReceiver {

	private final DNTService service;

	public NotificationButtonReceiver(DNTService iService) {
		service = iService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("is_disable", false)) {
			service.startDisableScan();
		} else {
			service.startEnableScan();
		}
	}
}
