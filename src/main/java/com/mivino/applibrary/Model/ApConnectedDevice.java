/*
 * Holds one network device's identity, position and access-point link, and turns it into maps for
 * a bridge. prepareObjectForBridge keeps a snapshot of the last state it sent. Its first call
 * returns every field; later calls return only the changed fields plus mac and apMac.
 * isApMacUpdate compares against the same snapshot.
 */
package com.mivino.applibrary.Model;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ApConnectedDevice{
	/**
	 * Snapshot taken by prepareObjectForBridge; null until its first call.
	 */
	private ApConnectedDevice previousState = null;
	public Integer deviceId = -1;
	public long apId = -1L;
	public String ip = "";
	public String mac = "";
	public String label = "";
	public Integer deviceType = 0;
	public int x = 0;
	public int y = 0;
	public Integer ownDevice = 0;
	public Date lastSeenDate;
	public Integer band = 0;
	public String apMac = "";
	public String connectionType = "";
	public Integer state=1;
	public Boolean isChanged = false;
	
	/**
	 * apId is set twice and ends at 0L. lastSeenDate is set to the construction time.
	 */
	public ApConnectedDevice()
	{
		deviceId = -1;
		apId = -1;
		ip = "";
		mac = "";
		label = "";
		deviceType = 0;
		x = 0;
		y = 0;
		ownDevice = 0;
		band = 0;
		apMac = "";
		connectionType = "";
		state = 1;
		x=0;
		y=0;
		lastSeenDate = new Date(System.currentTimeMillis());
		apId=0L;
		isChanged = false;
	}
	


	/**
	 * Copies field values but not previousState, so the copy starts with no snapshot. lastSeenDate
	 * refers to the same Date object as the source.
	 */
	public ApConnectedDevice(ApConnectedDevice apConnectedDevice){
		deviceId = apConnectedDevice.deviceId;
		apId = apConnectedDevice.apId;
		ip = apConnectedDevice.ip;
		mac = apConnectedDevice.mac;
		label = apConnectedDevice.label;
		deviceType = apConnectedDevice.deviceType;
		x = apConnectedDevice.x;
		y = apConnectedDevice.y;
		ownDevice = apConnectedDevice.ownDevice;
		band = apConnectedDevice.band;
		lastSeenDate = apConnectedDevice.lastSeenDate;
		apMac = apConnectedDevice.apMac;
		connectionType = apConnectedDevice.connectionType;
		state = apConnectedDevice.state;
		isChanged = apConnectedDevice.isChanged;
	}
	
	/**
	 * mac comes from toMac and apMac from fromMac. Fields not set here, such as deviceId and
	 * label, keep their declared initial values.
	 */
	public ApConnectedDevice(LinkStats linkStat)
	{
		x=0;
		y=0;
		lastSeenDate = new Date(System.currentTimeMillis());
		apId=0L;
		ip = "";
		mac = linkStat.toMac;
		apMac = linkStat.fromMac;
		deviceType = 0;
		connectionType = linkStat.connectionType;
		state = 1;
	}

	
	/**
	 * month is 1-based: month 1 sets Calendar.MONTH 0. Milliseconds are not set, so they keep the
	 * value from the current time that getInstance took.
	 */
	public void setDate(int year,int month,int day,int hour ,int min,int second)
	{
		Calendar cal = Calendar.getInstance();
		cal.set( Calendar.YEAR, year );
		cal.set( Calendar.MONTH, month - 1 );
		cal.set( Calendar.DAY_OF_MONTH, day );
		cal.set( Calendar.HOUR_OF_DAY, hour );
		cal.set( Calendar.MINUTE, min );
		cal.set( Calendar.SECOND, second );
		lastSeenDate = new Date(cal.getTimeInMillis());
	}
	
	/**
	 * Always false before the first prepareObjectForBridge call. The comparison ignores case, so
	 * "AA:BB" and "aa:bb" count as unchanged.
	 */
	public boolean isApMacUpdate()
	{
		if (previousState != null && !apMac.equalsIgnoreCase(previousState.apMac))
			return true;
		else
			return false;
	}
	
	/**
	 * Each call replaces the snapshot with a copy of the current state, so a change is reported
	 * once. A y going from 0 to 5 appears in this call's map and not in the next.
	 */
	public Map<Object, Object> prepareObjectForBridge(){
		if(previousState == null)
		{
			previousState = new ApConnectedDevice(this);
			return buildFullMap();
		}
		else
		{
			// Only the fields changed since the last call are sent, plus mac and apMac
			Map<Object,Object> ret = new HashMap<Object, Object>();
			ret.put("mac",this.mac);

			if(previousState.state != this.state)		{ret.put("state",this.state);}
			if(previousState.connectionType != this.connectionType) {ret.put("connectionType",this.connectionType);}
			if(previousState.ownDevice != this.ownDevice)	{ret.put("ownDevice",this.ownDevice);}
			if(previousState.x != this.x)					{ret.put("x",this.x);}
			if(previousState.apId != this.apId)				{ret.put("apId",this.apId);}
			{ret.put("apMac",this.apMac);}


			if(previousState.y != this.y)			{ret.put("y", this.y);}
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String s = format.format(lastSeenDate);
			if(previousState.lastSeenDate != lastSeenDate)	{ret.put("lastSeenDate",s);}
			if(previousState.deviceId != this.deviceId)	{ret.put("deviceId",this.deviceId);}
			// deviceType is sent under the key deviceModel, as in buildFullMap.
			if(previousState.deviceType != this.deviceType){ret.put("deviceModel",this.deviceType);}
			if(!previousState.ip.equalsIgnoreCase(this.ip))		{ret.put("ip",this.ip);}
			if(!previousState.label.equals(this.label))		{ret.put("label",this.label);}

			previousState = new ApConnectedDevice(this);
			return ret;
		}

	}
	
	private Map buildFullMap() {
		Map<Object,Object> ret = new HashMap<Object, Object>();
		ret.put("state",this.state);
		ret.put("connectionType",this.connectionType);
		ret.put("ownDevice",this.ownDevice);
		ret.put("mac",this.mac);
		ret.put("x",this.x);
		ret.put("apId", this.apId);
	
		ret.put("apMac",this.apMac);
		ret.put("y", this.y);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = format.format(this.lastSeenDate);
		ret.put("lastSeenDate",s);
		ret.put("deviceId",this.deviceId);
		ret.put("deviceModel",this.deviceType);
		ret.put("ip",this.ip);
		ret.put("label",this.label);
		return ret;
	}

}
