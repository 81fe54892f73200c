package com.ixvozo.privacyfix.wifidnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Scan results end a ban or unban scan, or a peek: a peek that finds nothing to act on turns
 * Wi-Fi back off.
 */
public class ScanResultsReceiver extends BroadcastReceiver {

	private final DNTService service;

	public ScanResultsReceiver(DNTService iService) {
		service = iService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.releaseWifiLock();
		if (service.scanPurpose != ScanPurpose.None) {
			service.finishScan();
		} else if (service.peeking) {
			service.peeking = false;
			if (!service.handleScanResults(service.wifiManager.getScanResults())) {
				service.disableWifi();
			}
		}
	}
}
