package com.ixvozo.privacyfix.wifidnt.notification;

/**
 * The button a notice carries, if any.
 */
public enum NotificationAction {
	None, DisableWifi, EnableWifi
}
