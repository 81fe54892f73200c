/*
 * Keeps the service's wifiOffByOperator flag in step with Wi-Fi state broadcasts. A disable the
 * service flagged beforehand is consumed, any other disable sets the flag, and an enable clears
 * it.
 */
package com.ixvozo.privacyfix.wifidnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.ixvozo.privacyfix.Logger;

/**
 * Tells a turn-off by the user from one by the service: only the former sets wifiOffByOperator.
 */
public class WifiStateReceiver extends BroadcastReceiver {

	private final DNTService service;

	public WifiStateReceiver(DNTService iService) {
		service = iService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other states, and UNKNOWN for a missing extra, are ignored.
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		if (state == WifiManager.WIFI_STATE_DISABLED) {
			if (service.disabledByUs) {
				// Cleared after one use, so only the next disable is excused.
				service.disabledByUs = false;
			} else {
				Logger.i("Wifi turned off by the operator");
				service.wifiOffByOperator = true;
			}
		} else if (state == WifiManager.WIFI_STATE_ENABLED) {
			service.wifiOffByOperator = false;
		}
	}
}
