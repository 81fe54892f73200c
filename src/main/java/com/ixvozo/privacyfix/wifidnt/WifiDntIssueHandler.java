/*
 * Keeps no state of its own besides its screen: isEnabled reads the stored preference each time,
 * and onAction flips it, starts or stops DNTService to match, then redraws the screen.
 */
package com.ixvozo.privacyfix.wifidnt;

import android.content.Intent;

import com.ixvozo.privacyfix.AppConfig;
import com.ixvozo.privacyfix.IssueHandler;
import com.ixvozo.privacyfix.Logger;

/**
 * Turns Wi-Fi DNT on or off: the stored preference, then the service to match.
 */
public class WifiDntIssueHandler implements IssueHandler {

	private final WifiDntActivity activity;

	public WifiDntIssueHandler(WifiDntActivity iActivity) {
		activity = iActivity;
	}

	@Override
	public boolean isEnabled() {
		return AppConfig.getInstance().isWifiDntEnabled();
	}

	@Override
	public void onAction() {
		boolean enable = !isEnabled();
		Logger.i("Turning wifi dnt %s from the screen", enable ? "on" : "off");
		AppConfig.getInstance().setWifiDntEnabled(enable);
		Intent service = new Intent(activity, DNTService.class);
		if (enable) {
			activity.startService(service);
		} else {
			activity.stopService(service);
		}
		// Comes last, so the label refreshScreen reads back through isEnabled is the value just
		// stored.
		activity.refreshScreen();
	}
}
