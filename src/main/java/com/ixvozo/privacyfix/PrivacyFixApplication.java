package com.ixvozo.privacyfix;

import android.app.Application;

/**
 * Makes the app's configuration before any activity, service or receiver runs.
 */
public class PrivacyFixApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			AppConfig.init(this);
		} catch (Exception e) {
			Logger.i(e, "Unable to read the app's configuration");
		}
	}
}
