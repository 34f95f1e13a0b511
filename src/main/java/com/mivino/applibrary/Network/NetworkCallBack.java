/*
 * Callback interface through which an asynchronous network lookup delivers its result map.
 */
package com.mivino.applibrary.Network;

import java.util.LinkedHashMap;

/**
 * Receives the current network's info: ssid, bssid, mac and reachabilityInfo.
 */
public interface NetworkCallBack {
	void onResponse(LinkedHashMap<String, String> response);
}
