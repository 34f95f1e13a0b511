package com.mivino.applibrary.Model;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class FriendlyInfo {
private String apMac="";
private String type ="";
private Double upTime=0.0;
public String mac="";
private Integer rTime=0;
public String friendlyName="";
private String dhcpName="";

public FriendlyInfo() {
	
}

/**
 * Unknown keys are ignored. A non-numeric upTime or rTime throws NumberFormatException, which
 * aborts the whole parseText call.
 */
private FriendlyInfo applyField(String key,String value,FriendlyInfo obj)
{
	if (key.equals("apMac"))
	{
		obj.apMac= value;
	}else
	if (key.equals("type"))
	{
		obj.type= value;
	}else
		if (key.equals("upTime"))
	{
		obj.upTime= Double.parseDouble(value);
	}else
		if (key.equals("mac"))
	{
		obj.mac= value;
	}else
		if (key.equals("rTime"))
	{
		obj.rTime= Integer.parseInt(value);
	}else
		if (key.equals("friendlyName"))
	{
		obj.friendlyName= value;
	}else
		if (key.equals("dhcpName"))
	{
		obj.dhcpName= value;
	}	
	return obj;
}


/**
 * Each newline-separated line is one record of key=value pairs separated by ','. Only records
 * whose type is "hostinfo" are returned.
 */
public ArrayList<FriendlyInfo> parseText(String hostInfo) {
	ArrayList<FriendlyInfo> infoList=new ArrayList<FriendlyInfo>();
	StringTokenizer lineTokenizer=new StringTokenizer(hostInfo,"\n");
	while (lineTokenizer.hasMoreTokens())
	{
		String	hostStr=lineTokenizer.nextToken();
		

		StringTokenizer pairTokenizer=new StringTokenizer(hostStr, ",");
		FriendlyInfo info = new FriendlyInfo();
		while (pairTokenizer.hasMoreTokens())
		{
			// Each token is one key=value pair, so an empty value, as in "a=,b=c", stays empty and
			// the next pair keeps its own key. A token without '=' throws.
			String[] pair = pairTokenizer.nextToken().split("=", 2);
			String key = pair[0];
			String value = pair[1];
			// Device keys such as "ownaddr" and "uptime" are renamed to field names here. "mac"
			// and "type" already match and pass through unchanged.
			key = normalizeKey(key);
			info= applyField(key,value,info);
		}
		if (info.type.equals("hostinfo"))
			infoList.add(info);
		}
		return infoList;
}


private String normalizeKey(String key) {
	if (key.equals("ownaddr"))
	{
		key = "apMac" ; 
	}else if (key.equals("uptime"))
	{
		key ="upTime" ; 
	}else if (key.equals("rtime"))
	{
		key = "rTime" ; 
	}else if (key.equals("friendlyname"))
	{
		key= "friendlyName"; 
	}else if (key.equals("dhcpname"))
	{
		key= "dhcpName" ; 
	}
	return key;
}

}
