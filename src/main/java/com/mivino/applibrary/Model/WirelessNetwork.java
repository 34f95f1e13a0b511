/*
 * Holds a Wi-Fi network's id, SSID, MAC and status. One pair of surrounding quotes is removed from
 * the SSID, and the MAC is upper-cased, with null becoming "".
 */
package com.mivino.applibrary.Model;

public class WirelessNetwork {
	public String ssid;
	public String mac;
	public long networkId;
	public Integer networkStatus;
	public WirelessNetwork(Integer p_networkId, String p_ssid, String p_mac,Integer status) {
		this.networkId = p_networkId;
		// Example: "\"Home\"" becomes "Home". p_ssid must not be null.
		this.ssid = (p_ssid.startsWith("\"") && p_ssid.endsWith("\"")) ? p_ssid.substring(1, p_ssid.length() - 1) : p_ssid;
		if (p_mac!= null)
			this.mac = p_mac.toUpperCase();
		else 
			this.mac = "";
		this.networkStatus = status;
	}
	
}
