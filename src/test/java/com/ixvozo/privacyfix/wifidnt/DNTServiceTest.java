/*
 * Drives DNTService through the broadcasts, alarm firings and location updates it listens for.
 * Each test checks the effects on Wi-Fi, on the list of remembered networks, on its wifi lock and
 * on the notice posted under id 1. Every test starts with the network location provider on and
 * reporting home, and with one configured network named home. Time moves only when a test idles
 * the main looper, so timers see exactly the time each test adds.
 */
package com.ixvozo.privacyfix.wifidnt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvozo.privacyfix.AppConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The service as onCreate joins it, with Robolectric's Wi-Fi, connectivity, location, alarm and
 * notification services as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DNTServiceTest {

	/**
	 * The service's own broadcast actions are its class name followed by a suffix, as the
	 * registration test spells them out.
	 */
	static final String PREFIX = "com.ixvozo.privacyfix.wifidnt.DNTService.";

	Application app = RuntimeEnvironment.getApplication();
	WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The expected notice titles and texts come from the same config section, so the tests follow
	 * changes to its wording.
	 */
	Map<String, String> strings = AppConfig.getInstance().getStrings("pcWifiDnt");
	Location home = at(48.85, 2.35);

	@Before
	public void setUp() {
		// Set before any test builds the service;
		// wifiOffWithoutNetworkLocationShowsTheNoNetworkNotice turns the provider off again to
		// test the other case.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, home);
		wifi.addNetwork(config("home"));
	}

	static Location at(double iLatitude, double iLongitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(iLatitude);
		location.setLongitude(iLongitude);
		return location;
	}

	static WifiConfiguration config(String iSsid) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration holds an SSID in double quotes, so the name is wrapped to match.
		config.SSID = "\"" + iSsid + "\"";
		return config;
	}

	/**
	 * Fakes a live connection: Wi-Fi on, connection info with the given name, BSSID and an RSSI of
	 * -50, and a connected TYPE_WIFI network info, so WifiManager and ConnectivityManager agree.
	 */
	void connect(String iSsid, String iBssid) {
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(iSsid);
		shadowOf(info).setBSSID(iBssid);
		shadowOf(info).setRssi(-50);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Takes names and BSSIDs in pairs: scanFinds("home", "aa:bb", "cafe", "cc:dd") gives two
	 * results, and an odd last argument is dropped by the integer division.
	 */
	void scanFinds(String... iSsidBssids) {
		ScanResult[] results = new ScanResult[iSsidBssids.length / 2];
		for (int i = 0; i < results.length; i++) {
			results[i] = ShadowScanResult.newInstance(iSsidBssids[2 * i], iSsidBssids[2 * i + 1], "", -50, 2412);
		}
		shadowOf(wifi).setScanResults(Arrays.asList(results));
	}

	/**
	 * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
	 * test reads their effects.
	 */
	void send(Intent iIntent) {
		app.sendBroadcast(iIntent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void wifiState(int iState) {
		send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, iState));
	}

	/**
	 * Idling for iAfter moves SystemClock.elapsedRealtime, which DelayTimer reads, and then the
	 * next scheduled alarm is fired and whatever it posted is run.
	 */
	void fireAlarm(Duration iAfter) {
		shadowOf(Looper.getMainLooper()).idleFor(iAfter);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	DNTService start() {
		return Robolectric.buildService(DNTService.class).create().get();
	}

	/**
	 * Null once the notice has been cancelled, as the stop test expects.
	 */
	Notification notice() {
		return shadowOf(notices).getNotification(1);
	}

	void assertNotice(String iTitleKey, String iContent) {
		assertEquals(strings.get(iTitleKey), notice().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(iContent, notice().extras.getString(Notification.EXTRA_TEXT));
	}

	/** The service's location requests, on whichever provider the shadow picked for its criteria. */
	List<ShadowLocationManager.RoboLocationRequest> locationRequests() {
		List<ShadowLocationManager.RoboLocationRequest> requests = new ArrayList<ShadowLocationManager.RoboLocationRequest>();
		for (String provider : locations.getAllProviders()) {
			requests.addAll(shadowOf(locations).getLegacyLocationRequests(provider));
		}
		return requests;
	}

	/**
	 * Nothing starts while the preference has its false default; after setting it, the same boot
	 * broadcast must start DNTService. setPackage keeps the broadcast to this app.
	 */
	@Test
	public void bootStartsTheServiceOnlyWhenThePreferenceIsOn() {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		assertNull(shadowOf(app).getNextStartedService());
		AppConfig.getInstance().setWifiDntEnabled(true);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		assertEquals(DNTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startRegistersEverythingAndStopRemovesIt() {
		// The service's timer and notice-button actions, and the system's Wi-Fi state and scan
		// results actions.
		String[] actions = { PREFIX + "timer", PREFIX + "notification_button", WifiManager.WIFI_STATE_CHANGED_ACTION,
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION };
		ServiceController<DNTService> controller = Robolectric.buildService(DNTService.class).create();
		for (String action : actions) {
			assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
		}
		// The alarm is due 120000 ms, two minutes, after creation.
		assertEquals(120000L, alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());
		assertEquals(1, locationRequests().size());
		assertNotNull(notice());

		// destroy must undo each registration: the receivers, the alarm, the location request and
		// the notice.
		controller.destroy();
		for (String action : actions) {
			assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
		}
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(locationRequests().isEmpty());
		assertNull(notice());
	}

	@Test
	public void boundClientSwitchesTheLocationRate() {
		DNTService service = start();
		// 300000 ms, five minutes, while no screen is in front; setInForeground(true) lowers it to
		// 10000 ms, ten seconds, and false restores it.
		assertEquals(300000L, locationRequests().get(0).getIntervalMillis());
		DNTService bound = ((LocalBinder) service.onBind(new Intent(app, DNTService.class))).getService();
		bound.setInForeground(true);
		assertEquals(10000L, locationRequests().get(0).getIntervalMillis());
		bound.setInForeground(false);
		assertEquals(300000L, locationRequests().get(0).getIntervalMillis());

		Location there = at(48.86, 2.36);
		// Pushed through every provider, since the one the service listens on is the shadow's
		// choice.
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).simulateLocation(provider, there);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(there.getLatitude(), service.lastLocation.getLatitude(), 1e-9);
	}

	@Test
	public void connectedNetworkIsRememberedHere() {
		connect("home", "aa:bb");
		DNTService service = start();
		WifiNetwork found = service.findNetwork("home", "aa:bb");
		assertEquals(home.getLatitude(), found.latitude, 1e-9);
		assertEquals(home.getLongitude(), found.longitude, 1e-9);
		assertNotice("authloc_title_not_connected", "\"home\"");
	}

	@Test
	public void weakWifiForFiveMinutesIsTurnedOff() {
		wifi.setWifiEnabled(true);
		start();
		// The clock advances add up: after two minutes Wi-Fi is still on, and after three more,
		// five since start, the firing turns it off.
		fireAlarm(Duration.ofMinutes(2));
		assertTrue(wifi.isWifiEnabled());
		fireAlarm(Duration.ofMinutes(3));
		assertFalse(wifi.isWifiEnabled());
		assertNotice("unauthloc_title_ics", strings.get("unauthloc_content_ics"));
		// the alarm is one-shot, so each firing sets it again
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void wifiOffPeeksNearARememberedNetworkOrAfterFifteenMinutes() {
		wifi.setWifiEnabled(false);
		DNTService service = start();
		assertFalse(wifi.isWifiEnabled());
		assertNotice("unauthloc_title_ics", strings.get("unauthloc_content_ics"));
		// Fourteen minutes keep Wi-Fi off; the firing at fifteen minutes starts a peek, which
		// turns Wi-Fi on.
		fireAlarm(Duration.ofMinutes(14));
		assertFalse(wifi.isWifiEnabled());
		fireAlarm(Duration.ofMinutes(1));
		assertTrue(service.peeking);
		assertTrue(wifi.isWifiEnabled());

		wifi.setWifiEnabled(false);
		service.peeking = false;
		// With home remembered at the current location, a peek is expected after only two more
		// minutes.
		service.authorizeNetwork("home", "aa:bb");
		fireAlarm(Duration.ofMinutes(2));
		assertTrue(service.peeking);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void wifiOffWithoutNetworkLocationShowsTheNoNetworkNotice() {
		wifi.setWifiEnabled(false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		assertNotice("no_network_notify_title", strings.get("no_network_notify_text"));
		assertNull(notice().actions);
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void peekResultsKeepWifiOnOnlyNearAnUnbannedKnownNetwork() {
		wifi.setWifiEnabled(false);
		DNTService service = start();
		service.authorizeNetwork("home", "aa:bb");
		scanFinds("home", "aa:bb");

		// ScanResultsReceiver clears peeking and keeps Wi-Fi on only when handleScanResults
		// returns true; otherwise it calls disableWifi.
		service.startPeek();
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertFalse(service.peeking);
		assertTrue(wifi.isWifiEnabled());

		// Banning the same entry leaves the next peek with nothing to use, so Wi-Fi goes off.
		service.findNetwork("home", "aa:bb").banned = true;
		service.startPeek();
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertFalse(wifi.isWifiEnabled());

		// a network that Android knows and the list does not is remembered on first sight
		wifi.addNetwork(config("cafe"));
		scanFinds("cafe", "cc:dd");
		service.startPeek();
		send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertNotNull(service.findNetwork("cafe", "cc:dd"));
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void onlyATurnOffByTheUserLeavesWifiOffWithTheOperatorNotice() {
		wifi.setWifiEnabled(false);
		DNTService service = start();
		service.authorizeNetwork("home", "aa:bb");
		service.disableWifi();
		// Coming right after disableWifi, this broadcast is not counted as the user's; the second
		// one finds disabledByUs already cleared.
		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertFalse(service.isWifiOffByOperator());

		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertTrue(service.isWifiOffByOperator());
		// Even with home remembered here, a user's turn-off holds: the next firing neither peeks
		// nor turns Wi-Fi on.
		fireAlarm(Duration.ofMinutes(2));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(service.peeking);
		assertNotice("wifioffoperator_title", strings.get("wifioffoperator_content"));
	}

	@Test
	public void noticeButtonsBanAndUnbanTheNetworksHere() throws Exception {
		connect("home", "aa:bb");
		DNTService service = start();
		scanFinds("home", "aa:bb");
		// While connected, the notice's one button carries is_disable=true. Sending it runs
		// NotificationButtonReceiver's disable scan, which, with home in the results, must ban
		// home, turn Wi-Fi off and release the scan's lock.
		Notification.Action button = notice().actions[0];
		assertTrue(shadowOf(button.actionIntent).getSavedIntent().getBooleanExtra("is_disable", false));
		button.actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.findNetwork("home", "aa:bb").banned);
		assertFalse(wifi.isWifiEnabled());
		assertFalse(service.wifiLock.isHeld());

		// The operator notice's button is expected to be the opposite one; its scan lifts the ban
		// and turns Wi-Fi back on.
		service.showWifiOffByOperatorNotice();
		button = notice().actions[0];
		// The default of true makes the check fail when the extra is missing, and not only when it
		// is true.
		assertFalse(shadowOf(button.actionIntent).getSavedIntent().getBooleanExtra("is_disable", true));
		button.actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.findNetwork("home", "aa:bb").banned);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void aScanLockIsReleasedWhenReplacedOrWhenTheServiceStops() {
		// With startScan failing, no results arrive to release the lock, so only a second scan or
		// destroy can release it.
		shadowOf(wifi).setStartScanSucceeds(false);
		ServiceController<DNTService> controller = Robolectric.buildService(DNTService.class).create();
		controller.get().startDisableScan();
		WifiManager.WifiLock first = controller.get().wifiLock;
		controller.get().startDisableScan();
		assertFalse(first.isHeld());
		controller.destroy();
		assertFalse(controller.get().wifiLock.isHeld());
	}

	@Test
	public void anIdenticalNoticeIsNotPostedTwice() {
		DNTService service = start();
		service.showWifiOffByOperatorNotice();
		Notification first = notice();
		service.showWifiOffByOperatorNotice();
		// assertSame: an identical second call must post nothing, so the shadow still holds the
		// first Notification object.
		assertSame(first, notice());
	}

	@Test
	public void rememberedNetworksAreReadByTheNextService() {
		ServiceController<DNTService> controller = Robolectric.buildService(DNTService.class).create();
		controller.get().authorizeNetwork("home", "aa:bb");
		controller.get().findNetwork("home", "aa:bb").banned = true;
		// Written before destroy; the next service, created in the same app, must read back the
		// ban and the location.
		controller.get().saveNetworks(true);
		controller.destroy();

		WifiNetwork read = start().findNetwork("home", "aa:bb");
		assertTrue(read.banned);
		assertEquals(home.getLatitude(), read.latitude, 1e-9);
	}
}
