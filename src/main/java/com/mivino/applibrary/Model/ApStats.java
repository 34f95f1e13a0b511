/*
 * Holds link statistics for one access point and parses a line-based text report into a list of
 * them. parseTxt splits the input into lines and each line into key=value pairs. It renames wire
 * keys with toInternalKey and stores each value with setField, which converts numbers and ignores
 * unknown keys. A separate constructor gathers string, number and double values into ordered maps.
 * These maps are seeded from the current field values, then overwritten or extended by the maps
 * passed in; the public fields are not set from them.
 */
package com.mivino.applibrary.Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ApStats {

	public Integer apStatsId = 0;
	public Integer apId = 0;
	public String ownMac;
	public String ownMac2G;
	public double uptime;
	public String dev;
	public String linkMac;
	public int qual;
	public int rssi;
	public int snr;
	public long rxBytes;
	public long txBytes;
	private long rxPkt;
	private long txPkt;
	public String type;
	public long rxPr;
	public long txPr;
	public long mrxpr;
	public String deviceModelNumber;
	public String deviceModelType;
	public int band;
	public int channel;
	public int channel2g;
	public int gateway;
	public String bss;
	private String ipAddr;
	public String fwversion;


	/**
	 * Built only by the map constructor.
	 */
	private LinkedHashMap<String,String> stringValues;
	private LinkedHashMap<String,Number> numberValues;
	private LinkedHashMap<String,Double> doubleValues;
	
	
	/**
	 * Fields are set to empty strings before initMaps, so the seeded string entries are "" rather
	 * than null, and number entries start at 0. A given key that is already seeded replaces the
	 * value and keeps its position in the LinkedHashMap, while new keys are appended. Seeded
	 * "rssi"=0 plus an intKeyList "rssi"=-60 gives "rssi"=-60 in the same slot.
	 */
	public ApStats(LinkedHashMap<String,String> stringKeyList,LinkedHashMap<String,Double> doubleKeyList,LinkedHashMap<String,Integer> intKeyList)
	{
		ownMac = "";
		ownMac2G = "";
		dev="";
		linkMac="";
		type="";
		deviceModelNumber="";
		deviceModelType="";
		bss="";
		bss="";
		linkMac = "";
		dev = "";
		type = "";
		deviceModelNumber = "";
		deviceModelType = "";
		band= 0;
		fwversion = "";
		initMaps();
		Iterator<String> keyItr = null;
		Set<String> keySet = stringKeyList.keySet();
		keyItr = keySet.iterator();
		while(keyItr.hasNext())
		{
			String key = keyItr.next();
			stringValues.put(key, stringKeyList.get(key));
		}

		keyItr = intKeyList.keySet().iterator();
		while(keyItr.hasNext())
		{
			String key = keyItr.next();
			numberValues.put(key, intKeyList.get(key));
		}

		keyItr = doubleKeyList.keySet().iterator();
		while(keyItr.hasNext())	
		{
			String key = keyItr.next();
			doubleValues.put(key, doubleKeyList.get(key));
		}
	}
	
	private void initMaps() {
		stringValues = new LinkedHashMap<String,String>();
		numberValues = new LinkedHashMap<String, Number>();
		doubleValues = new LinkedHashMap<String, Double>();
		stringValues.put("ownMac",ownMac);
		stringValues.put("ownMac2G",ownMac2G);
		stringValues.put("dev",dev);
		stringValues.put("linkMac",linkMac);
		stringValues.put("type",type);
		stringValues.put("deviceModelNumber",deviceModelNumber);
		stringValues.put("deviceModelType",deviceModelType);
		stringValues.put("bss",bss);
		stringValues.put("fwversion", fwversion);
		
		doubleValues.put("uptime",uptime);
		
		numberValues.put("qual", qual);
		numberValues.put("rssi", rssi);
		numberValues.put("snr", snr);
		numberValues.put("rxBytes", rxBytes);
		numberValues.put("txBytes", txBytes);
		numberValues.put("rxPkt", rxPkt);
		numberValues.put("txPkt", txPkt);
		numberValues.put("mrxpr", mrxpr);
		numberValues.put("rxPr", rxPr);
		numberValues.put("txPr", txPr);
		numberValues.put("channel",channel);
		numberValues.put("channel2g",channel2g);
		numberValues.put("gateway",gateway);
		numberValues.put("band",band);
	}

	public ApStats()
	{
		ownMac = "";
		ownMac2G = "";
		uptime = 0;
		dev="";
		linkMac="";
		qual=0;
		rssi=0;
		snr=0;
		rxBytes=0L;
		txBytes=0L;
		rxPkt=0L;
		txPkt=0L;
		type="";
		rxPr=0L;
		txPr=0L;
		mrxpr=0L;
		band=0;
		deviceModelNumber="";
		deviceModelType="";
		channel=0;
		channel2g=0;
		gateway=0;
		bss="";
		fwversion ="";
	}
	
	/**
	 * Dispatches on the internal key name, not the wire name. A numeric parse error is caught for
	 * this one key only, so the field keeps its previous value and later pairs on the line still
	 * apply. Keys that match no branch are ignored.
	 */
	private ApStats setField(String key,String value,ApStats stats)
	{
		try{
			if(key.equals("ownMac"))
			{
				stats.ownMac = value;
			}
			else if(key.equals("ownMac2G"))
			{
				stats.ownMac2G = value;
			}
			else if(key.equals("dev"))
			{
				stats.dev = value;
			}
			else if(key.equals("linkMac"))
			{
				stats.linkMac = value;
			}
			else if(key.equals("type"))
			{
				stats.type = value;
			}
			else if(key.equals("deviceModelNumber"))
			{
				stats.deviceModelNumber = value;
			}
			else if(key.equals("deviceModelType"))
			{
				stats.deviceModelType = value;
			}
			else if(key.equals("bss"))
			{
				stats.bss = value;
			}
			else if (key.equals("uptime"))
			{
				stats.uptime = Double.parseDouble(value);
			}
			else if (key.equals("qual"))
			{
				stats.qual = Integer.parseInt(value);
			}
			else if (key.equals("rssi"))
			{
				stats.rssi = Integer.parseInt(value);
			}
			else if (key.equals("snr"))
			{
				stats.snr = Integer.parseInt(value);
			}
			else if (key.equals("rxBytes"))
			{
				stats.rxBytes = Long.parseLong(value);
			}
			else if (key.equals("txBytes"))
			{
				stats.txBytes = Long.parseLong(value);
			}
			else if (key.equals("rxPkt"))
			{
				stats.rxPkt = Long.parseLong(value);
			}
			else if (key.equals("txPkt"))
			{
				stats.txPkt = Long.parseLong(value);
			}
			else if (key.equals("rxPr"))
			{
				stats.rxPr = Long.parseLong(value);
			}
			else if (key.equals("txPr"))
			{
				stats.txPr = Long.parseLong(value);
			}
			else if (key.equals("mrxpr"))
			{
				stats.mrxpr = Long.parseLong(value);
			}
			else if (key.equals("channel"))
			{
				stats.channel = Integer.parseInt(value);
			}
			else if (key.equals("channel2g"))
			{
				stats.channel2g = Integer.parseInt(value);
			}
			else if (key.equals("gateway"))
			{
				stats.gateway = Integer.parseInt(value);
			}
			else if(key.equals("band"))
			{
				stats.band = Integer.parseInt(value);
			}
			else if (key.equals("ipaddr")) {
				stats.ipAddr = value;
			}
			else if (key.equals("fwversion")){
				stats.fwversion = value;
			}
		}
		catch (Exception e) {
			// Malformed values are ignored
		}
		return stats;
	}

	/**
	 * Neither reads nor changes this instance; each line yields a new ApStats. For
	 * "ownaddr=aa,rssi=-60,channel=x" the result has ownMac "aa", rssi -60 and channel left at 0.
	 */
	public ArrayList<ApStats> parseTxt(String input){
		ArrayList<ApStats> resultList = new ArrayList<ApStats>();
		try{
			// One line per AP, each a comma separated list of key=value pairs
			StringTokenizer lineTokenizer = new StringTokenizer(input, "\n");
			// StringTokenizer skips empty tokens, so blank lines add no entry and an empty input
			// yields an empty list.
			while(lineTokenizer.hasMoreTokens()){
				String temp = lineTokenizer.nextToken();
				StringTokenizer pairTokenizer = new StringTokenizer(temp,",");
				ApStats lineStats = new ApStats();
				while(pairTokenizer.hasMoreTokens()){
					temp = pairTokenizer.nextToken();
					// A pair without '=' makes indexOf return -1 and substring throw. Parsing then
					// stops and the whole call returns null, discarding lines already parsed. Only
					// the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
					String key = temp.substring(0,temp.indexOf('='));
					String value = temp.substring(temp.indexOf('=')+1);
					// Wire keys with no mapping, such as uptime or rssi, go to setField as they
					// are.
					String internalKey = toInternalKey(key);
					if (internalKey != null){
						key = internalKey;
					}
					lineStats = setField(key,value,lineStats);
				}
				resultList.add(lineStats);
			}
		}
		catch(Exception e){
			return null;
		}
		return resultList;
	}
	
	public Map<Object, Object> prepareObjectForBridge(){
		return null;
	}

	/**
	 * Maps wire keys to field names with exact case and returns null for any other key. For
	 * example, "RSSI" is left as it is and then ignored by setField.
	 */
	private String toInternalKey(String key) {
		String returnKey = null;
		if (key.equals("ownaddr")){
			returnKey = "ownMac";
		}
		else if (key.equals("ownaddr2g")){
			returnKey = "ownMac2G";
		}
		else if (key.equals("mac")){
			returnKey = "linkMac";
		}
		else if (key.equals("rxbytes")){
			returnKey = "rxBytes";
		}
		else if (key.equals("txbytes")){
			returnKey = "txBytes";
		}
		else if (key.equals("rxpkt")){
			returnKey = "rxPkt";
		}
		else if (key.equals("txpkt")){
			returnKey = "txPkt";
		}
		else if (key.equals("devicemodel")){
			returnKey = "deviceModelNumber";
		}
		else if (key.equals("devicetype")){
			returnKey = "deviceModelType";
		}
		else if (key.equals("gw")){
			returnKey = "gateway";
		}
		else if (key.equals("rxpr")){
			returnKey = "rxPr";
		}
		else if (key.equals("txpr")){
			returnKey = "txPr";
		}
		return returnKey;
	}

}
