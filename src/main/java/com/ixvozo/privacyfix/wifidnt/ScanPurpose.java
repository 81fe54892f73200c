package com.ixvozo.privacyfix.wifidnt;

/**
 * What finishScan does with the networks a scan finds.
 */
public enum ScanPurpose {
	None, WifiDisableHere, WifiEnableHere
}
