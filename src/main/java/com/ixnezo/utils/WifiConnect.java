package com.ixnezo.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi state and the name of the network it is connected to.
 */
public class WifiConnect {
	private WifiManager wifiManager;

	public WifiConnect(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * WifiManager's state: 3 (WIFI_STATE_ENABLED) when Wi-Fi is on.
	 */
	public int checkState() {
		return wifiManager.getWifiState();
	}

	/**
	 * The connected network's SSID without the quotes Android adds, "NULL" when not connected to
	 * a known network, or null when there is no connection info.
	 */
	public String getSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return null;
		}
		String ssid = info.getSSID();
		if (ssid == null || ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
			return "NULL";
		}
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
