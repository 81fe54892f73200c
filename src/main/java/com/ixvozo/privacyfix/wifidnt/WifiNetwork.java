package com.ixvozo.privacyfix.wifidnt;

import android.location.Location;

import com.ixvozo.privacyfix.Logger;

import org.json.JSONObject;

/**
 * A remembered Wi-Fi network and where it was seen. A banned one is never turned on for.
 */
public class WifiNetwork {

	String ssid;
	String bssid;
	double latitude;
	double longitude;
	boolean banned;

	/**
	 * Metres to iLocation; without a location, farther than every range the service uses.
	 */
	float distanceTo(Location iLocation) {
		if (iLocation == null) {
			return Float.MAX_VALUE;
		}
		float distance[] = new float[1];
		Location.distanceBetween(latitude, longitude, iLocation.getLatitude(), iLocation.getLongitude(), distance);
		return distance[0];
	}

	boolean isValid() {
		return ssid != null && ssid.length() > 0 && bssid != null && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	/**
	 * Returns null when the network cannot be written.
	 */
	JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("ssid", ssid);
			json.put("bssid", bssid);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("banned", banned);
			return json;
		} catch (Exception e) {
			Logger.i(e, "Unable to write network %s", toString());
			return null;
		}
	}

	/**
	 * Returns null for an entry that cannot be read.
	 */
	static WifiNetwork fromJson(JSONObject iJson) {
		try {
			WifiNetwork wn = new WifiNetwork();
			wn.ssid = iJson.getString("ssid");
			wn.bssid = iJson.getString("bssid");
			wn.latitude = iJson.getDouble("latitude");
			wn.longitude = iJson.getDouble("longitude");
			wn.banned = iJson.getBoolean("banned");
			return wn;
		} catch (Exception e) {
			Logger.i(e, "Unable to read network %s", iJson);
			return null;
		}
	}

	@Override
	public String toString() {
		return String.format("\"%s\" [%s] at %f, %f%s", ssid, bssid, latitude, longitude, banned ? " (banned)" : "");
	}
}
