package com.ixvozo.privacyfix;

import android.util.Log;

/**
 * The app's log: each message is formatted with String.format and written under one tag.
 */
public class Logger {

	static final String TAG = "PrivacyFix";

	public static void d(String iFormat, Object... iArgs) {
		Log.d(TAG, String.format(iFormat, iArgs));
	}

	public static void i(String iFormat, Object... iArgs) {
		Log.i(TAG, String.format(iFormat, iArgs));
	}

	public static void i(Throwable iError, String iFormat, Object... iArgs) {
		Log.i(TAG, String.format(iFormat, iArgs), iError);
	}
}
