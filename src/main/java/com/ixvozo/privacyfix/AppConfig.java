package com.ixvozo.privacyfix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's settings: the stored preferences, and the texts and image URL of config.json, an asset
 * shipped with the app. PrivacyFixApplication creates the one instance at start.
 */
public class AppConfig {

	private static AppConfig instance;

	private final SharedPreferences preferences;
	private final JSONObject strings;
	public final String wifiDntImageUrl;

	AppConfig(Context iContext) throws Exception {
		preferences = iContext.getSharedPreferences("privacyfix", Context.MODE_PRIVATE);
		InputStream in = iContext.getAssets().open("config.json");
		byte[] data = new byte[in.available()];
		in.read(data);
		in.close();
		JSONObject config = new JSONObject(new String(data, "UTF-8"));
		strings = config.getJSONObject("strings");
		wifiDntImageUrl = config.getString("wifiDntImageUrl");
	}

	static void init(Context iContext) throws Exception {
		instance = new AppConfig(iContext);
	}

	public static AppConfig getInstance() {
		return instance;
	}

	public boolean isWifiDntEnabled() {
		return preferences.getBoolean("wifiDntEnabled", false);
	}

	public void setWifiDntEnabled(boolean iEnabled) {
		preferences.edit().putBoolean("wifiDntEnabled", iEnabled).commit();
	}

	/**
	 * The texts of one section of config.json by key; empty for an unknown section.
	 */
	public Map<String, String> getStrings(String iSection) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject section = strings.optJSONObject(iSection);
		if (section != null) {
			for (Iterator<String> keys = section.keys(); keys.hasNext();) {
				String key = keys.next();
				result.put(key, section.optString(key));
			}
		}
		return result;
	}
}
