package com.ixvozo.privacyfix.wifidnt;

import android.os.Binder;

/**
 * Hands a client that binds the service itself.
 */
public class LocalBinder extends Binder {

	private final DNTService service;

	public LocalBinder(DNTService iService) {
		service = iService;
	}

	public DNTService getService() {
		return service;
	}
}
