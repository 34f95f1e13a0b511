/*
 * Represents one log line: timestamp, the fixed source "Android", SSID, Wi-Fi MAC and message.
 * toString joins them with commas in that order. The first constructor stamps the current time and
 * puts "MISSING-SSID" when no SSID is known. The second takes every value as given, including the
 * date string.
 */
package com.mivino.applibrary.Model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SysLog {

	private final static String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public final String source = "Android";
	public String ssid;
	public String message;
	public String wifiMac;
	public String ISO_8601_DATE = null;
	public final String delim = ",";
	public SysLog(WirelessNetwork network, String message, String wlanMac) {
		this.ssid = network != null ? network.ssid : "MISSING-SSID";
		// Covers a null network, a null ssid and an empty ssid alike.
		this.ssid = this.ssid == null || this.ssid.isEmpty() ? "MISSING-SSID" : this.ssid ;
		this.wifiMac = wlanMac;
		this.message = message;
		this.ISO_8601_DATE = SysLog.getISO8601StringForCurrentDate();
	}
	public SysLog(String ssid, String message, String date, String wlanMac) {
		this.wifiMac = wlanMac;
		this.message = message;
		this.ssid = ssid;
		ISO_8601_DATE = date;
	}

	
	public static String getISO8601StringForCurrentDate() {
		  return SysLog.formatCurrentDate();
	}
	
	/**
	 * Uses the device's default time zone. The offset is written numerically, as in +0100.
	 */
	private static String formatCurrentDate() {
		TimeZone tz = TimeZone.getDefault();
		DateFormat df = new SimpleDateFormat(SysLog.ISO8601DATEFORMAT);
		df.setTimeZone(tz);
		return df.format(new java.util.Date());
	}
	@Override
	public String toString() {
		// Values are joined as they are. A comma inside the message or SSID adds extra
		// comma-separated columns.
		return ISO_8601_DATE
				+ delim + source
				+ delim + ssid
				+ delim + wifiMac
				+ delim + message;

	}

}
