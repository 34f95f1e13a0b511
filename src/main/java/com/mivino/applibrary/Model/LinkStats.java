/*
 * Builds a snapshot of one link between two devices from an ApStats entry plus throughput figures
 * given by the caller, stamped with the current time. It can then be read as a map for a bridge or
 * as a string of quoted keys and values. The three-argument constructor copies the entry's fields.
 * The four-argument one sets only the source MAC and the timestamp.
 */
package com.mivino.applibrary.Model;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class LinkStats {
public String fromMac;
public String toMac;
private String type;
private boolean isGuest;
private Date lastSeenDate;
private long rxPr;
private long txPr;
private Integer qual;
private String dev;
private Double throughput;
private Double reverseThroughput;
private Integer rssi;

private Integer snr;
public String connectionType;
private long mrxpr;
private Integer band;
/**
 * Uses only apMac, upper-cased, and the clock. The entry and both throughputs are ignored, so
 * every other field keeps its default: null, zero or false.
 */
public LinkStats(ApStats entry,float throughput, float reverseThroughput, String apMac)
{
	this.fromMac = apMac.toUpperCase();
	this.lastSeenDate = new Date(System.currentTimeMillis());
}
public LinkStats(ApStats entry,double throughput, double reverseThroughput)
{
	this.fromMac = entry.ownMac.toUpperCase();
	this.toMac=entry.linkMac.toUpperCase();
	this.dev = entry.dev;
	this.qual = entry.qual;
	this.lastSeenDate = new Date(System.currentTimeMillis());
	// The -1000 is written into the caller's entry as well, not just into this object.
	if (entry.rssi==0)
		entry.rssi=-1000;
	this.rssi = entry.rssi;
	this.snr = entry.snr;
	this.rxPr = entry.rxPr;
	this.txPr = entry.txPr;
	this.type = entry.type;
	this.mrxpr = entry.mrxpr;
	this.throughput = throughput;
	this.reverseThroughput = reverseThroughput;
	// "sta" and "shsta" both become "wls" and "eth" stays "eth". Any other type leaves
	// connectionType null.
	if (entry.type.equals("sta"))
		connectionType="wls";
	else
		if (entry.type.equals("eth"))
		connectionType="eth";
		else
			if (entry.type.equals("shsta"))
				connectionType="wls";
	this.band = entry.band;
	// An entry with no band is treated as band 5.
	if (band==null)
		this.band=5;
	// bss must not be null. Only exactly "G" marks a guest link.
	this.isGuest = entry.bss.equals("G");
}

public Map<Object,Object> prepareObjectForBridge()
{
	
	Map<Object,Object> props = new HashMap<Object, Object>();
	props.put("fromMac", fromMac);
	props.put("toMac", toMac);
	props.put("type", type);
	props.put("isGuest", isGuest);
	// connectionType is not put in the map. Values from the four-argument constructor appear here
	// as null or zero.
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	props.put("lastSeenDate", sdf.format(lastSeenDate));
	props.put("rxPr", rxPr);
	props.put("qual", qual);
	props.put("dev", dev);
	props.put("throughput", throughput);
	props.put("reverseThroughput", reverseThroughput);
	props.put("band", band);
	props.put("txPr", txPr);
	props.put("rssi", rssi);
	props.put("snr", snr);
	props.put("mrxpr", mrxpr);
	return props;
}

@Override
public String toString() {

	// String values up to lastSeenDate are wrapped in quotes and the rest are not. There are no
	// enclosing braces, and lastSeenDate uses the Date's own toString.
	String str= "";
	str+="\"fromMac\" : \""+ fromMac+"\" , ";
	str+="\"toMac\" : \""+ toMac+"\" , ";
	str+="\"type\" : \""+ type+"\" , ";
	str+="\"isGuest\" : \""+ isGuest+"\" , ";
	str+="\"lastSeenDate\" : \""+ lastSeenDate+"\" , ";
	str+="\"rxPr\" : "+ rxPr+", ";
	str+="\"qual\" : "+ qual+", ";
	str+="\"dev\" : "+ dev+", ";
	str+="\"throughput\" : "+ throughput+", ";
	str+="\"reverseThroughput\" : "+ reverseThroughput+", ";
	str+="\"band\" : "+ band+", ";
	str+="\"txPr\" : "+ txPr+", ";
	str+="\"rssi\" : "+ rssi+", ";
	str+="\"snr\" : "+ snr;
	return str;
}
}
