/*
 * Turns a UPnP device description from XML into JSON through XmlConverter. It then copies the
 * device's identifying values into public members and derives an IPv4 address from the
 * presentation URL. The constructor only converts, so parseJsonForSetMember must be called
 * afterwards to fill the members. That call returns 0 only when all seven required values are
 * present. Otherwise it returns -1 and, when ApManager knows a wireless network, adds one
 * SysLogStore entry per missing value.
 */
package com.mivino.applibrary.Model;

import com.mivino.applibrary.MainActivity;
import com.mivino.applibrary.util.AirLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;

import unnamed.ApManager;
import org.json.JSONObject;
import unnamed.SysLogStore;
import unnamed.XmlConverter;

public class UpnpDevice {
	public JSONObject jsonObj = null;
	/**
	 * All members stay null until parseJsonForSetMember runs.
	 */
	public String mManufacturer, mPresentationURL, mSerialNumber, mModelName, mAddress,mFriendlyName,mUdn, mModelNumber;
	public UpnpDevice(String xml_string)
	{
		setJsonObject(xml_string);
	}
	/**
	 * On a conversion failure jsonObj becomes null, so a later parseJsonForSetMember returns -1 at
	 * once.
	 */
	public void setJsonObject(String xml_string){
		try
		{
			jsonObj = XmlConverter.toJsonMap(xml_string);
		}
		catch(JSONException ex) 
		{
			jsonObj = null;
			AirLog.Log_e("JSON execption",0);
			ex.printStackTrace();
		}

	}
	/**
	 * url is used only in the log messages for missing values.
	 */
	public int parseJsonForSetMember(String url)
	{
		if (jsonObj == null)
		{
			return -1;
		}
		Iterator<String> item= jsonObj.keys();
		JSONObject jsObj;
		try
		{
			while (item.hasNext())
			{
				String key = item.next();
				// jsonObj is replaced by the root's content and the scan restarts on its keys. A
				// repeated call therefore starts from inside the root and still finds the device.
				if (key.compareToIgnoreCase("root")==0)
				{
					jsonObj = jsonObj.getJSONObject(key);
					item = jsonObj.keys();
				}
				else if(key.equals("Device") || key.equals("device"))
				{
					jsObj = jsonObj.getJSONObject(key);
					mManufacturer = null;
					mPresentationURL = null;
					mSerialNumber = null;
					mModelNumber = null;
					mUdn = null;
					mAddress = null;
					mModelName = null;
					mFriendlyName = null;
					parseDeviceFields(jsObj.keys(), jsObj);
				}
			}
		}
		catch (JSONException e) {	}
		if(mPresentationURL != null)
		{
			int schemeIndex = mPresentationURL.indexOf("http://");
			if(schemeIndex >= 0)
			{
				mAddress = mPresentationURL.substring(schemeIndex + "http://".length());
				int slashIndex = mAddress.indexOf('/');
				if(slashIndex >= 0)
				mAddress = mAddress.substring(0, slashIndex);
				// A port after the host, as in "http://192.168.1.1:8080/", is not part of the address.
				int portIndex = mAddress.indexOf(':');
				if(portIndex >= 0)
				mAddress = mAddress.substring(0, portIndex);
			}
			else 
			{
				mAddress = mPresentationURL;
			}
			mAddress = isValidIpv4(mAddress) ? mAddress : null;
		}
		if( mUdn == null || mFriendlyName == null || mManufacturer == null || mPresentationURL == null
				|| mSerialNumber == null || mModelName == null || mModelNumber == null)
		{
			logMissingFields(url);
			return -1;
		}
		return 0;
	}
	private boolean isValidIpv4(String ipv4)
	{
		if(ipv4 == null)
			return false;
		try
		{
			InetAddress addr = InetAddress.getByName(ipv4);
			return addr.getHostAddress().equals(ipv4) && addr instanceof Inet4Address;
		}
		catch(UnknownHostException ex)
		{
			return false;
		}
	}
	/**
	 * Logs nothing when ApManager has no wireless network. Otherwise it adds one entry for each
	 * null field.
	 */
	private void logMissingFields(String xmlUrl)
	{
		if (ApManager.getInstance(null).wirelessNetwork != null) {
			if(mUdn == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [udn] - url : " + xmlUrl, MainActivity.wlanMacAddress));

			if(mFriendlyName == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [friendlyname] - url : " + xmlUrl, MainActivity.wlanMacAddress));

			if(mManufacturer == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [manufacture] - url : " + xmlUrl, MainActivity.wlanMacAddress));

			if(mPresentationURL == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [presentation url] - url : " + xmlUrl, MainActivity.wlanMacAddress));

			if(mSerialNumber == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [serial number] - url : " + xmlUrl, MainActivity.wlanMacAddress));

			if(mModelName == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [model name] - url : " + xmlUrl, MainActivity.wlanMacAddress));

			if(mModelNumber == null)
				SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance(null).wirelessNetwork,
						"[INVALID XML] missing value - [model number] - url : " + xmlUrl, MainActivity.wlanMacAddress));
		}
	}
	// On a failed read, resumes with the remaining keys of the same iterator.
	private void parseDeviceFields(Iterator<String> keys,JSONObject jsObj)
	{
		String key;
		try
		{
			while(keys.hasNext())
			{
				key = keys.next();
				// Keys are compared without regard to case. mAddress read here is replaced by the
				// derived address whenever a presentation URL exists.
				if(key.compareToIgnoreCase("manufacturer") == 0)
					mManufacturer = jsObj.getString(key);
				else if(key.compareToIgnoreCase("modelNumber") == 0)
					mModelNumber = jsObj.getString(key);
				else if(key.compareToIgnoreCase("modelName") == 0)
					mModelName = jsObj.getString(key);
				else if(key.compareToIgnoreCase("serialNumber") == 0)
					mSerialNumber = jsObj.getString(key);
				else if(key.compareToIgnoreCase("friendlyName") == 0)
					mFriendlyName = jsObj.getString(key);
				else if(key.compareToIgnoreCase("adress") == 0)
					mAddress =  jsObj.getString(key);
				else if(key.compareToIgnoreCase("udn") == 0)
					mUdn =  jsObj.getString(key);
				else if(key.compareToIgnoreCase("presentationurl") == 0)
					mPresentationURL =  jsObj.getString(key);
			}

		}
		catch(JSONException ex)
		{
			// The failing key has already been taken from the iterator, so each retry moves
			// forward. The number of retries is limited by the number of keys.
			parseDeviceFields(keys,jsObj);
		}
	}
}
