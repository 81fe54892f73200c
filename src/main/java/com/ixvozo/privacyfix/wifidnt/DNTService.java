/*
 * Keeps a saved list of wifi networks, each tagged with the location where it was seen, and turns
 * wifi on or off depending on whether a known, unbanned network is near the device's last
 * location. In onCreate the service registers four broadcast receivers, each built around this
 * service, for its timer alarm, wifi state changes, scan results and notification buttons.
 * periodicUpdate runs updateState, which fills in a location if none is known, passes through
 * checkWifiState to onWifiOn or onWifiOff, and saves the list if it changed. While wifi is off, a
 * peek turns it back on, and handleScanResults compares scans with Android's configured networks.
 * User-requested scans mark the networks visible at the current spot as banned or unbanned, and
 * the list is kept in networks.json in app-private storage.
 */
package com.ixvozo.privacyfix.wifidnt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.ixvozo.privacyfix.Logger;
import com.ixvozo.privacyfix.AppConfig;
import com.ixvozo.privacyfix.wifidnt.notification.NotificationAction;
import com.ixvozo.privacyfix.wifidnt.notification.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DNTService extends Service implements LocationListener {

	/**
	 * Returned to every binding client; it is constructed around this service.
	 */
	private final IBinder binder = new LocalBinder(this);

	/**
	 * In-memory list of authorized networks, loaded from networks.json in onCreate and written
	 * back by saveNetworks; entries are matched by SSID, then by BSSID or by distance to
	 * lastLocation.
	 */
	private final ArrayList<WifiNetwork> networks = new ArrayList<WifiNetwork>();
	/**
	 * Configured in onCreate for five minutes; runs while wifi is on without a usable signal, and
	 * once it reports elapsed onWifiOn turns wifi off.
	 */
	DelayTimer noConnectionTimer;
	/**
	 * Configured in onCreate for fifteen minutes; runs while wifi is off, and when it has elapsed
	 * with no authorized network in range onWifiOff starts another peek.
	 */
	DelayTimer offPeekTimer;
	/**
	 * Seeded from the wifi state in onCreate, then set true by onWifiOn and false by onWifiOff.
	 */
	boolean wasWifiOn;

	LocationManager locationManager;
	AlarmManager alarmManager;
	WifiManager wifiManager;
	NotificationManager notificationManager;
	/**
	 * Scan-only lock taken by startScan; it is released before the next scan starts and in
	 * onDestroy.
	 */
	WifiManager.WifiLock wifiLock;

	/**
	 * Pending broadcast for the timer alarm; null means no alarm is scheduled, which scheduleTimer
	 * and cancelTimer rely on.
	 */
	PendingIntent timerIntent = null;
	/**
	 * Latest fix from location updates, or the network provider's last known fix; while it is
	 * null, authorizeNetwork stores nothing.
	 */
	Location lastLocation = null;

	/**
	 * True between onCreate and onDestroy.
	 */
	boolean running = false;
	/**
	 * Set on every list edit so that saveNetworks(false) writes only when something changed.
	 */
	boolean networksChanged = false;
	/**
	 * Set by setInForeground; in the foreground the location update interval drops to ten seconds.
	 */
	boolean inForeground = false;
	/**
	 * When this is set and wifi is disabled, checkWifiState only shows the operator notice and
	 * leaves wifi alone; disableWifi clears it.
	 */
	boolean wifiOffByOperator = false;
	/**
	 * Set by disableWifi to record that this service switched wifi off.
	 */
	boolean disabledByUs = false;
	/**
	 * Set by startPeek; while it is true, onWifiOff does not start another peek.
	 */
	boolean peeking;
	/**
	 * Tells finishScan what to do with the next scan results (ban, unban or nothing); it is reset
	 * to None after each finish.
	 */
	ScanPurpose scanPurpose = ScanPurpose.None;
	/**
	 * Records whether the last attempt to register for location updates threw.
	 */
	boolean locationFailed = false;

	/**
	 * Texts for this feature, looked up by key for notification titles and contents.
	 */
	Map<String, String> strings;

	/**
	 * The title and content of the last notification shown. showNotification compares against them
	 * to skip re-posting an identical notice.
	 */
	String notifiedTitle = "";
	String notifiedContent = "";

	/**
	 * These receivers are registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver timerReceiver = new TimerReceiver(this);
	private BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);
	private BroadcastReceiver scanResultsReceiver = new ScanResultsReceiver(this);
	private BroadcastReceiver notificationButtonReceiver = new NotificationButtonReceiver(this);

	/**
	 * Asks only the network provider, so it can return null when that provider has no fix;
	 * updateState uses it as a fallback.
	 */
	Location getLastLocation() {
		return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Reached from findNetwork when two or more saved entries share an SSID, so iResults is
	 * non-empty and its first entry can be logged. An exact, non-empty BSSID match wins. Otherwise
	 * the entry nearest lastLocation wins, but only if it is strictly under 1500 m. For example,
	 * distances 2000 and 900 m with no BSSID match give the 900 m entry, while 2000 and 1600 m
	 * give null.
	 */
	WifiNetwork findClosestNetwork(List<WifiNetwork> iResults, String iBssid) {
		Logger.i("Multiple possible matches for \"%s\", resolving", iResults.get(0).ssid);

		// first try to find wifi with same BSSID
		WifiNetwork best = null;
		for (WifiNetwork result : iResults) {
			if (iBssid != null && iBssid.length() > 0 && result.bssid != null && result.bssid.equals(iBssid)) {
				Logger.i("Found a match on BSSID");
				return result;
			}
		}

		// match not found on BSSID, take the closest one
		double bestDistance = 1500;
		for (WifiNetwork result : iResults) {
			// if match was in proximity,
			double dist = result.distanceTo(lastLocation);
			if (dist < bestDistance) {
				// take it as our best match if it's within 1500 meters,
				bestDistance = dist;
				best = result;
			}
		}

		if (best != null) {
			Logger.i("Taking closest one, distance = %f meters", best.distanceTo(lastLocation));
		}
		return best;
	}

	/**
	 * Removes one pair of surrounding double quotes, since Android reports configured SSIDs
	 * quoted: "Home" with quotes becomes Home, and an unquoted name comes back unchanged. iText
	 * must not be null.
	 */
	String stripQuotes(String iText) {
		if (iText.startsWith("\"") && iText.endsWith("\"")) {
			return iText.substring(1, iText.length() - 1);
		}
		return iText;
	}

	/**
	 * Records the purpose so finishScan knows whether to ban or unban, swaps any earlier lock for
	 * a fresh scan-only lock, and requests a scan; the results arrive later as a SCAN_RESULTS
	 * broadcast.
	 */
	void startScan(ScanPurpose iPurpose) {
		Logger.i("startScan: %s", iPurpose);
		scanPurpose = iPurpose;
		releaseWifiLock();
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "PrivacyFixWifiDNT");
		wifiLock.acquire();
		wifiManager.startScan();
		Logger.i("Scan started, waiting for results");
	}

	/** Releases the lock of the last scan if it is still held. */
	void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Adds the SSID/BSSID pair at lastLocation. If the pair is already known and stored 15 m or
	 * more away, it moves the entry to the current spot instead: an entry 20 m away is updated,
	 * one 10 m away is left. Without a location nothing is recorded, and an existing entry's
	 * banned flag is kept as it is.
	 */
	void authorizeNetwork(String iSsid, String iBssid) {
		boolean authorized = false;
		WifiNetwork found = null;
		if (lastLocation != null) {
			for (WifiNetwork n : networks) {
				// Both names must match, so the same SSID seen from a different BSSID becomes a
				// separate entry.
				if (n.bssid.equals(iBssid) && n.ssid.equals(iSsid)) {
					authorized = true;
					found = n;
					break;
				}
			}
			if (!authorized) {
				WifiNetwork wn = new WifiNetwork();
				wn.ssid = iSsid;
				wn.bssid = iBssid;
				wn.latitude = lastLocation.getLatitude();
				wn.longitude = lastLocation.getLongitude();

				networks.add(wn);
				networksChanged = true;
				Logger.i("Authorized new network: %s", wn.toString());
			} else if (found.distanceTo(lastLocation) >= 15.0) {
				Logger.i("Updating location of network %s", found.ssid);
				found.latitude = lastLocation.getLatitude();
				found.longitude = lastLocation.getLongitude();
				networksChanged = true;
			}
		} else {
			Logger.d("Can't authorize current connection, do not have a location yet! ##2.1.1 (approx)");
		}
	}

	/**
	 * Builds and posts the notification with id 1 only when the title or content differs from the
	 * last one posted, so repeated periodic cycles don't re-alert. The button broadcast carries
	 * is_disable, which is true only for DisableWifi, and FLAG_UPDATE_CURRENT refreshes that extra
	 * on the existing pending intent. Because the id is fixed, each post replaces the previous
	 * notice, and onDestroy cancels that same id.
	 */
	void showNotification(String iTitle, String iContent, NotificationAction iAction) {
		if (!iTitle.equals(notifiedTitle) || !iContent.equals(notifiedContent)) {
			Intent buttonIntent = new Intent("com.ixvozo.privacyfix.wifidnt.DNTService.notification_button");
			buttonIntent.putExtra("is_disable", iAction == NotificationAction.DisableWifi);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification n = NotificationHelper.getInstance().build(getApplicationContext(), iTitle, iContent, iAction,
					pendingIntent);

			notificationManager.notify(1, n);
			notifiedTitle = iTitle;
			notifiedContent = iContent;
		}
	}

	/**
	 * Writes the whole list as a JSON array to networks.json in app-private storage, skipping
	 * entries whose toJson returns null. Any failure is only logged. networksChanged is cleared
	 * either way, so a failed write is not retried until the list changes again or a forced save
	 * happens.
	 */
	void saveNetworks(boolean iForce) {
		// if we've updated networks (or are forced to), save the current list in a JSON file
		if (networksChanged || iForce) {
			try {
				JSONArray jsonNetworks = new JSONArray();
				for (WifiNetwork network : networks) {
					JSONObject json = network.toJson();
					if (json != null) {
						jsonNetworks.put(json);
					}
				}
				String text = jsonNetworks.toString();
				FileOutputStream fos = openFileOutput("networks.json", Context.MODE_PRIVATE);

				fos.write(text.getBytes());
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Logger.i(e, "Unable to create JSON network list for saving!");
			}
			networksChanged = false;
		}
	}

	/**
	 * Compares each scan result with Android's configured networks by unquoted SSID. A matching
	 * network that is not yet in our list is authorized at the current location and counts as
	 * success without enabling wifi. A matching network that is in our list succeeds only if it is
	 * unbanned and within 150 m of lastLocation, and then wifi is turned on. Returns true on the
	 * first success, and false when nothing qualifies or the configured list is null.
	 */
	boolean handleScanResults(List<ScanResult> results) {

		Logger.i("Peek finished, scan found %d networks nearby", results.size());

		// if there's anything to evaluate here...
		List<WifiConfiguration> joinable = wifiManager.getConfiguredNetworks();
		if (joinable != null) {
			for (ScanResult result : results) {

				Logger.i("Scanned result sid: [%s]", result.SSID);
				// for each visible network, does it match a joinable one?
				String sSid = stripQuotes(result.SSID);
				for (WifiConfiguration w : joinable) {

					if (null == w) {
						Logger.d("Network is null in list... !?");
						continue;
					}
					Logger.i("Network sid: [%s]", w.SSID);
					if (null != w.SSID) {
						String wSid = stripQuotes(w.SSID);
						if (wSid.equals(sSid)) {

							// if we're a match...
							Logger.i("Network \"%s\" is nearby and known to Android  ##3.2", sSid);

							// The result's BSSID lets findNetwork pick among several saved entries
							// with this SSID.
							WifiNetwork match = findNetwork(sSid, result.BSSID);
							if (match == null) {
								// not in our list yet, so authorize it without asking
								Logger.d("That network is new to us, auto-authorizing on first time seeing it ##3.2.X");
								authorizeNetwork(sSid, result.BSSID);

								showNotConnectedNotice(null);
								return true;
							}

							Logger.i("Found that in our list: %s", match.toString());
							if (match.banned) {
								Logger.i("That network is banned, not touching it ##3.5");
								continue;
							}
							// Uses the same 150 m range as hasAuthorizedNetworkInRange.
							if (match.distanceTo(lastLocation) > 150) {
								Logger.i("That network is too far away, not touching it ##3.3");
								continue;
							}
							// we found a network to join!
							Logger.i("That network looks good: close and not banned, turning wifi on ##3.6");
							enableWifi();
							showNotConnectedNotice(null);
							return true;
						}
					}
				}
			}
			Logger.i("Peek process done, all networks banned or too far away, not doing anything ##3 (whole process)");
			return false;
		} else {
			Logger.d("Joinable networks is null - missing a permission?  Wifi off?");
		}
		return false;
	}

	/**
	 * Returns null for an unknown SSID and the single entry when exactly one matches; otherwise it
	 * defers to findClosestNetwork, which can also return null.
	 */
	WifiNetwork findNetwork(String iSsid, String iBssid) {
		// perform SSID search and if there are multiple WifiNetworks found, return the one with smallest distance from lastLocation
		List<WifiNetwork> matches = findNetworksBySsid(iSsid);
		if (matches.size() == 0) {
			return null;
		} else if (matches.size() == 1) {
			return matches.get(0);
		} else {
			return findClosestNetwork(matches, iBssid);
		}
	}

	/**
	 * Logs and swallows any exception from updateState so that one failing cycle does not escape
	 * to the caller; onCreate runs a first cycle right away.
	 */
	public void periodicUpdate() {
		try {
			updateState();
		} catch (Exception e) {
			Logger.i(e, "DNTService.periodicUpdate");
		}
	}

	/**
	 * Uses the given network name as content, or a platform-dependent default text when it is
	 * null; the button offers to disable wifi.
	 */
	void showNotConnectedNotice(String iNetworkName) {
		if (iNetworkName != null) {
			showNotification(strings.get("authloc_title_not_connected"), iNetworkName, NotificationAction.DisableWifi);
		} else {
			showNotification(strings.get("authloc_title_not_connected"),
					NotificationHelper.isIcsOrLater() ? strings.get("authloc_content_ics")
							: strings.get("authloc_content_gingerbread"), NotificationAction.DisableWifi);
		}
	}

	/**
	 * Marks every saved network seen in this scan as banned, ignoring unknown ones rather than
	 * adding them. It then turns wifi off and forces a save so that the bans persist.
	 */
	void banNetworks(List<ScanResult> results) {
		for (ScanResult result : results) {
			String sSid = stripQuotes(result.SSID);
			WifiNetwork found = findNetwork(sSid, result.BSSID);
			if (found != null && !found.banned) {
				found.banned = true;
				Logger.i("Tagged as banned: %s ##4.1", found.toString());
			}
		}
		disableWifi();
		saveNetworks(true);
	}

	/**
	 * Re-registers location updates and restarts the timer so the new mode's location interval
	 * applies at once.
	 */
	public void setInForeground(boolean foreground) {
		Logger.i("DNTService foreground state is now: %s", foreground);
		inForeground = foreground;
		registerLocationUpdates();
		scheduleTimer();
	}

	/**
	 * Matching is exact and case-sensitive; the result is a new list, empty when nothing matches.
	 */
	List<WifiNetwork> findNetworksBySsid(String iSsid) {
		ArrayList<WifiNetwork> matches = new ArrayList<WifiNetwork>();
		for (WifiNetwork n : networks) {
			if (n.ssid.equals(iSsid)) {
				matches.add(n);
			}
		}
		return matches;
	}

	/**
	 * Replaces any pending alarm with one wakeup alarm two minutes ahead on the elapsed-realtime
	 * clock, so it can fire while the device sleeps. cancelTimer nulls timerIntent, so the pending
	 * intent is rebuilt on every call.
	 */
	void scheduleTimer() {
		cancelTimer();

		if (timerIntent == null) {
			timerIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.ixvozo.privacyfix.wifidnt.DNTService.timer"),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		long time = 120000L; // 2 minutes, whether in the foreground or not
		if (inForeground) {
		}
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, timerIntent);
	}

	/**
	 * The reverse of banNetworks: clears the banned flag on saved networks seen in the scan and
	 * forces a save, without changing wifi; startEnableScan has already turned it on.
	 */
	void unbanNetworks(List<ScanResult> results) {
		Logger.i("finishEnableHerePeek invoked");
		for (ScanResult result : results) {
			String sSid = stripQuotes(result.SSID);
			WifiNetwork found = findNetwork(sSid, result.BSSID);
			if (found != null && found.banned) {
				found.banned = false;
				Logger.i("Tagged as not-banned: %s ##4.1", found.toString());
			}
		}
		saveNetworks(true);
	}

	/**
	 * Nulling timerIntent tells scheduleTimer that no alarm is pending.
	 */
	void cancelTimer() {
		// cancel an existing timer, if possible
		if (timerIntent != null) {
			alarmManager.cancel(timerIntent);
			timerIntent = null;
		}
	}

	/**
	 * Appends the entries of networks.json to the list and skips any that fromJson returns as
	 * null. A missing file leaves the list untouched. A read or parse error is logged, and the
	 * entries added before the error stay in the list.
	 */
	void loadNetworks() {
		try {
			File file = getFileStreamPath("networks.json");
			if (file.exists()) {
				FileInputStream fin = openFileInput("networks.json");
				byte[] data = new byte[(int) file.length()];
				fin.read(data);
				fin.close();

				JSONArray jsonNetworks = new JSONArray(new String(data));
				for (int i = 0; i < jsonNetworks.length(); i++) {
					WifiNetwork wn = WifiNetwork.fromJson(jsonNetworks.getJSONObject(i));
					if (wn != null) {
						networks.add(wn);
						Logger.d("Added saved network: %s", wn.toString());
					}
				}

				Logger.d("Loaded %d networks from json", networks.size());
			} else {
				Logger.i("No network list to load, skipping");
			}
		} catch (Exception e) {
			Logger.i(e, "Exception reading networks list");
		}
	}

	/* package */void registerLocationUpdates() {
		// Asks for coarse updates every five minutes, or every ten seconds in the foreground, with
		// no minimum distance. It removes the earlier registration first so that requests don't
		// pile up. If registration throws, for example when location is unavailable,
		// locationFailed is set instead of the exception propagating.
		int timeMillis = 300000; // five minutes between updates
		if (inForeground) {
			timeMillis = 10000;
		}

		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			locationManager.removeUpdates(this);
			locationManager.requestLocationUpdates(timeMillis, 0, criteria, this, null);
			locationFailed = false;
		} catch (Exception e) {
			locationFailed = true;
			Logger.i(e, "Unable to register for location updates - is location service off?");
		}
	}

	/* package */void updateState() {
		// The cycle carries on without a location; range checks then run against a null
		// lastLocation.
		Logger.i("Periodic update: ##2");

		if (lastLocation == null) {
			Logger.i("No current location, attempting to take last location");
			lastLocation = getLastLocation();
			if (lastLocation == null) {
				Logger.i("Still no location - service might be disabled or we're just lost, proceeding without location");
			}
		}

		checkWifiState();

		saveNetworks(false);
	}

	/**
	 * True if any valid, unbanned entry is under 150 m from lastLocation; false for an empty list.
	 */
	boolean hasAuthorizedNetworkInRange() {
		for (WifiNetwork n : networks) {
			if (n.isValid() && !n.banned && n.distanceTo(lastLocation) < 150) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The SSID as the platform reports it, possibly quoted; null when wifi is off or not
	 * connected.
	 */
	public String getCurrentSsid() {
		String ssid = null;
		WifiInfo info = getWifiInfo();
		if (info != null) {
			ssid = info.getSSID();
		}
		return ssid;
	}

	/**
	 * Returns connection info only when wifi is enabled and the wifi network is connected;
	 * otherwise it returns null, which onWifiOn treats as a signal level of zero.
	 */
	public WifiInfo getWifiInfo() {
		WifiInfo info = null;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifiManager.isWifiEnabled()) {
			if (netInfo != null) {
				if (netInfo.isConnected()) {
					info = wifiManager.getConnectionInfo();
				}
			}
		}

		return info;
	}

	/**
	 * The order of checks matters. A transition in progress is left alone first. Next, wifi that
	 * was switched off by the operator is respected before the generic off handling, because
	 * onWifiOff could start a peek and turn wifi back on.
	 */
	void checkWifiState() {
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING
				|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			Logger.i("Wifi is currently enabling or disabling - not doing anything");
		} else if (wifiOffByOperator && !wifiManager.isWifiEnabled()) {
			Logger.i("Wifi was turned off by operator - not doing anything ##1.3");
			showWifiOffByOperatorNotice();
		} else if (wifiManager.isWifiEnabled()) {
			onWifiOn();
		} else {
			onWifiOff();
		}
	}

	boolean isWifiOffByOperator() {
		return wifiOffByOperator;
	}

	/**
	 * Offers a button to enable wifi, with a different title and text before and after ICS.
	 */
	void showUnauthorizedLocationNotice() {
		if (NotificationHelper.isIcsOrLater()) {
			showNotification(strings.get("unauthloc_title_ics"), strings.get("unauthloc_content_ics"),
					NotificationAction.EnableWifi);
		} else {
			showNotification(strings.get("unauthloc_title_gingerbread"), strings.get("unauthloc_content_gingerbread"),
					NotificationAction.EnableWifi);
		}
	}

	void showNoNetworkNotice() {
		showNotification(strings.get("no_network_notify_title"), strings.get("no_network_notify_text"), NotificationAction.None);
	}

	void showWifiOffByOperatorNotice() {
		showNotification(strings.get("wifioffoperator_title"), strings.get("wifioffoperator_content"),
				NotificationAction.EnableWifi);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The timers, strings and system services must exist before loadNetworks and the receivers
	 * run. periodicUpdate comes last so the first cycle sees the loaded list and the registered
	 * listeners.
	 */
	@Override
	public void onCreate() {
		Logger.d("DNTService.onCreate");

		running = true;
		noConnectionTimer = new DelayTimer(300000L, "WifiOnNoConnection"); // 5 minutes
		offPeekTimer = new DelayTimer(900000L, "WifiOffPeek"); // 15 minutes
		peeking = false;
		wifiLock = null;
		strings = AppConfig.getInstance().getStrings("pcWifiDnt");

		alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		wasWifiOn = wifiManager.isWifiEnabled();

		loadNetworks();

		registerReceiver(timerReceiver, new IntentFilter("com.ixvozo.privacyfix.wifidnt.DNTService.timer"));
		registerReceiver(notificationButtonReceiver, new IntentFilter("com.ixvozo.privacyfix.wifidnt.DNTService.notification_button"));

		IntentFilter stateFilter = new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE");
		stateFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		stateFilter.addAction("android.net.wifi.STATE_CHANGE");
		IntentFilter scanFilter = new IntentFilter("android.net.wifi.SCAN_RESULTS");
		registerReceiver(wifiStateReceiver, stateFilter);
		registerReceiver(scanResultsReceiver, scanFilter);

		registerLocationUpdates();
		scheduleTimer();

		periodicUpdate();
	}

	/**
	 * Undoes onCreate: removes the notification, location updates, the alarm and the scan lock,
	 * and unregisters all four receivers.
	 */
	@Override
	public void onDestroy() {
		Logger.d("DNTService.onDestroy");

		running = false;
		notificationManager.cancel(1);
		locationManager.removeUpdates(this);
		cancelTimer();
		releaseWifiLock();

		unregisterReceiver(timerReceiver);
		unregisterReceiver(wifiStateReceiver);
		unregisterReceiver(notificationButtonReceiver);
		unregisterReceiver(scanResultsReceiver);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Only stores the new fix; the distance moved is computed just for the log.
		if (lastLocation != null) {
			float distance[] = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), lastLocation.getLatitude(),
					lastLocation.getLongitude(), distance);
			Logger.i("onLocationChanged: %s (moved %f meters)", location.toString(), distance[0]);
		} else {
			Logger.i("onLocationChanged: %s (first update!)", location.toString());
		}

		lastLocation = location;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		Logger.d("DNTService.onStartCommand");
		return START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later clients that bind trigger onRebind.
		return true;
	}

	/* package */void enableWifi() {
		// Unlike disableWifi, this leaves disabledByUs and wifiOffByOperator unchanged.
		wifiManager.setWifiEnabled(true);
	}

	/* package */void disableWifi() {
		// Marks the change as this service's own and clears wifiOffByOperator, so the next
		// checkWifiState goes through the normal wifi-off handling.
		disabledByUs = true;
		wifiOffByOperator = false;
		wifiManager.setWifiEnabled(false);
	}

	/**
	 * Takes the latest scan results and applies the purpose recorded by startScan; None does
	 * nothing. The purpose is then reset so that a later scan result is not taken as a user
	 * request.
	 */
	void finishScan() {
		Logger.i("Finish scan: %s", scanPurpose);
		List<ScanResult> results = wifiManager.getScanResults();
		switch (scanPurpose) {
			case WifiDisableHere: // ban the networks found near this spot
				banNetworks(results);
				break;
			case WifiEnableHere: // unban the networks found near this spot
				unbanNetworks(results);
				break;
		}
		scanPurpose = ScanPurpose.None;
	}

	void startDisableScan() {
		startScan(ScanPurpose.WifiDisableHere);
	}

	/**
	 * Turns wifi on as well as scanning; the scan result then unbans the networks visible at this
	 * spot.
	 */
	void startEnableScan() {
		startScan(ScanPurpose.WifiEnableHere);
		enableWifi();
	}

	/**
	 * Rates the connection with five levels, 0 to 4. Level 0, or no connection, starts the
	 * no-connection timer, and once the timer has elapsed wifi is turned off with the
	 * unauthorized-location notice. Level 1 or more authorizes the connected network at the
	 * current location and resets the timer. In every path that does not turn wifi off, the
	 * not-connected notice is refreshed with the SSID as reported, or with the default text when
	 * there is none.
	 */
	void onWifiOn() {
		wasWifiOn = true;
		offPeekTimer.reset();
		int signalLevel = 0;
		String ssid = null;
		WifiInfo info = getWifiInfo();
		if (info != null) {
			signalLevel = wifiManager.calculateSignalLevel(info.getRssi(), 5);
			ssid = info.getSSID();
		}

		if (signalLevel < 1) {
			Logger.i("Wifi is on, but weak or no connection ##2.1.2");
			noConnectionTimer.start();
			if (noConnectionTimer.isElapsed()) {
				noConnectionTimer.reset();
				Logger.i("Wifi has been on with bad signal too long, turning off ##2.1.4");
				disableWifi();
				showUnauthorizedLocationNotice();
				return;
			}
		} else {
			Logger.i("Wifi is on, connected, and with %d/5 bars ##2.1.1", signalLevel);
			authorizeNetwork(stripQuotes(info.getSSID()), info.getBSSID());
			noConnectionTimer.reset();
		}

		showNotConnectedNotice(ssid);
	}

	/**
	 * Without the network location provider, it only shows a notice. With it, a peek starts
	 * immediately when an authorized network is in range, or after fifteen minutes off when none
	 * is, unless a peek is already running. Both provider-enabled branches end by showing the
	 * unauthorized-location notice.
	 */
	void onWifiOff() {
		wasWifiOn = false;
		noConnectionTimer.reset();
		offPeekTimer.start();

		// without the network location provider we can't tell where we are, so just show a notice
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Logger.i("Wifi is off and no network location provider enabled, bailing out ##2.2.2");
			showNoNetworkNotice();
		} else {
			if (!hasAuthorizedNetworkInRange()) {
				// no authorized network in range; once wi-fi has been off long enough and
				// we're not already peeking, peek again
				Logger.i("No authorized network is in range, #2.2.3");
				if (offPeekTimer.isElapsed() && !peeking) {
					offPeekTimer.reset();
					Logger.i("Wifi has been off awhile, firing off peek process ##2.2.5");
					startPeek();
				}
			} else {
				if (!peeking) {
					// if there's an authorized network in range and wifi is off, we should fire off a peek process to see if
					// there's a currently on, joinable one nearby.
					Logger.i("Authorized network in range, firing off peek process ##2.2.6");
					startPeek();
				} else {
					Logger.d("Authorized network in range, but already peeking ##2.2.6");
				}
			}
			showUnauthorizedLocationNotice();
		}
	}

	/**
	 * The flag is set before wifi is enabled so that onWifiOff cycles in between do not start a
	 * second peek.
	 */
	void startPeek() {
		peeking = true;
		enableWifi();
	}
}
