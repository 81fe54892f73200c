/*
 * Whatever broadcast arrives, reads the wifi do-not-track preference from the app configuration
 * and starts DNTService only when that preference is on; when it is off, nothing is started.
 */
package com.ixvozo.privacyfix.wifidnt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvozo.privacyfix.Logger;
import com.ixvozo.privacyfix.AppConfig;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isEnabled = AppConfig.getInstance().isWifiDntEnabled();
		Logger.d("BootupReceiver.onReceive invoked, wifi dnt preference: %s", isEnabled);
		if (isEnabled) {
			Logger.i("Turning on wifi dnt from preference at bootup ##1.2");
			context.startService(new Intent(context, DNTService.class));
		}
	}
}
