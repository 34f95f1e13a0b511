/*
 * Reads the phone's Wi-Fi and connectivity state from the platform services and packs it into an
 * ordered map. fetchSSIDInfoInit builds the map synchronously, taking reachability from
 * ConnectivityManager. fetchSSIDInfo instead passes the raw ssid, bssid and mac to
 * AsyncTaskFetchSsidInfo, which produces the map and calls back. Both paths finish in
 * AsyncTaskFetchSsidInfo, so the final keys come from that class. Every Wi-Fi read asks
 * WifiManager afresh, and nothing is cached here.
 */
package com.mivino.applibrary.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mivino.applibrary.AsyncTasks.AsyncTaskFetchSsidInfo;

import java.util.LinkedHashMap;

/**
 * Reads the phone's current Wi-Fi connection.
 */
public class NetworkManager {

	/** The ordinals are stored and sent, so the order must stay. */
	public enum NetworkEnum {
		NotReachable, ReachableViaWiFi, ReachableViaWWAN
	}

	private static final String UNKNOWN_SSID = "<unknown ssid>";

	/**
	 * The current network at once: ssid ("" when none), bssid, mac and the reachability of the
	 * active connection.
	 */
	public LinkedHashMap<String, String> fetchSSIDInfoInit(Context context) {
		// ssid goes in first, and a LinkedHashMap keeps it first in iteration order ahead of
		// anything checkWifiInfo adds.
		LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
		info.put("ssid", getSSID(context));
		return AsyncTaskFetchSsidInfo.checkWifiInfo(getBSSID(context), getWirelessMac(context), getReachability(context), info);
	}

	/**
	 * The current network, with reachability from the gateway probe, handed to the callback.
	 */
	public void fetchSSIDInfo(NetworkCallBack callBack, Context context) {
		new AsyncTaskFetchSsidInfo(getSSID(context), getBSSID(context), getWirelessMac(context), callBack).execute();
	}

	public String getIpAdress(Context context) {
		int ip = getWifiInfo(context).getIpAddress();
		// WifiInfo packs the IPv4 address with the first octet in the lowest byte, so the shifts
		// read it low byte first, and each & 0xff also drops the sign bits that >> 24 copies in.
		// For example, 0x0100000A gives 10.0.0.1.
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public String getWirelessMac(Context context) {
		return getWifiInfo(context).getMacAddress();
	}

	public String getBSSID(Context context) {
		return getWifiInfo(context).getBSSID();
	}

	private String getSSID(Context context) {
		String ssid = getWifiInfo(context).getSSID();
		// Null and the platform's unknown-ssid marker both become the empty string, so callers
		// need to check only for "".
		return ssid == null || ssid.equals(UNKNOWN_SSID) ? "" : ssid;
	}

	private NetworkEnum getReachability(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as NotReachable before its type is
		// looked at.
		if (active == null || !active.isConnected())
			return NetworkEnum.NotReachable;
		// Any connected type other than TYPE_WIFI, such as mobile, is reported as
		// ReachableViaWWAN.
		return active.getType() == ConnectivityManager.TYPE_WIFI ? NetworkEnum.ReachableViaWiFi : NetworkEnum.ReachableViaWWAN;
	}

	private WifiInfo getWifiInfo(Context context) {
		// Goes through the application context, and the connection info is read fresh on every
		// call.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}
}
