/*
 * Holds one process-wide set of registration details: name, surname, city code, phone and email.
 * The details come from JSON, either user input or stored text. getRegistrationInfo creates the
 * shared instance on first use. parseInput and parseInputFromDb fill it, set isFilled and take the
 * first baseline copy in lastSavedInfo. isRegistrationInfoUpdated compares the current values with
 * that baseline and then replaces it. The two prepare methods give one map keyed for a local
 * database and one keyed for a server, which also lists device serial numbers.
 */
package com.mivino.applibrary.Model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

import org.json.JSONObject;

public class RegistrationInfo {
	private String name= null;
	private String surname= null;
	private String cityCode = null;
	private String phoneNumber= null;
	private String email= null;
	private static RegistrationInfo instance=null;
	public boolean isFilled = false;
	/**
	 * Static baseline shared by every caller. It stays null until the first parse stores one, and
	 * isChangedFromSaved reports no change while it is null.
	 */
	private static RegistrationInfo lastSavedInfo = null;
	private RegistrationInfo()
	{}
	/**
	 * Copies the five detail fields only; isFilled keeps its default of false.
	 */
	private RegistrationInfo(RegistrationInfo info)
	{
		this.name = info.name;
		this.surname = info.surname;
		this.cityCode = info.cityCode;
		this.phoneNumber = info.phoneNumber;
		this.email = info.email;
	}
	public static RegistrationInfo getRegistrationInfo()
	{
		if (instance == null)
			instance = new RegistrationInfo();
		return instance;
	}
	public Map prepareObjectforDatabase()
	{
		Map map = new HashMap();
		map.put("name", name);
		map.put("surname", surname);
		map.put("cityCode", cityCode);
		map.put("phoneNumber", phoneNumber);
		map.put("email", email);
		return map;
	}
	/**
	 * Every element of apDevices must be an ApDevice, or the cast throws ClassCastException.
	 * Serial numbers are listed in array order under StSerialNo.
	 */
	public Map prepareObjectforServer(Object[] apDevices)
	{
		Map map = new HashMap();
		ArrayList<String> serials = new ArrayList<String>();
		map.put("StName", name);
		map.put("StSurname", surname);
		map.put("InCityCode", cityCode);
		map.put("StTelFaxGSM", phoneNumber);
		map.put("StMailAddress", email);
		for (int i = 0; i < apDevices.length; i++) {
			serials.add(((ApDevice) apDevices[i]).sn);
		}
		
		map.put("StSerialNo", serials);
		return map;
	}
	/**
	 * Fields whose keys are absent from the JSON keep their earlier values. Returns the name of
	 * the first missing required field, or null when complete.
	 */
	public String parseInput(JSONObject registrationJson) throws JSONException {
		isFilled = true;
		Iterator<String> item = registrationJson.keys();
		while(item.hasNext())
		{
			String key = item.next();
			if(key.equalsIgnoreCase("name"))
				name = registrationJson.getString("name");
			else if(key.equalsIgnoreCase("surname"))
				surname = registrationJson.getString("surname");
			else if(key.equalsIgnoreCase("cityCode"))
				cityCode = registrationJson.getString("cityCode");
			else if(key.equalsIgnoreCase("phoneNumber"))
				phoneNumber = registrationJson.getString("phoneNumber");
			else if(key.equalsIgnoreCase("email"))
				email = registrationJson.getString("email");
		}
		// The baseline is taken only the first time a complete record arrives. Later calls leave
		// it for isRegistrationInfoUpdated to advance.
		String missingField = findMissingField();
		if(lastSavedInfo == null && missingField == null)
		{
			lastSavedInfo = new RegistrationInfo(this);
		}
		if(missingField != null)
		{
			isFilled = false;
		}
		return missingField;
	}
	/**
	 * Checks run in the order name, surname, email. cityCode and phoneNumber are optional and are
	 * turned from null into "" as a side effect. Example: name set and surname null gives
	 * "surname". A null email is reported only after both names are present.
	 */
	private String findMissingField()
	{
		if(name == null)
			return "name";
		else if(surname == null)
			return "surname";
		else
		{
			if(cityCode == null)
				cityCode = "";
			if(phoneNumber == null)
				phoneNumber = "";
			if(email == null)
				return "email";
		}
		return null;
	}
	/**
	 * A key whose value cannot be read is skipped and marks the info unfilled. The remaining keys
	 * are still read.
	 */
	public void parseInputFromDb(String registrationJsonStr)
	{
		isFilled = true;
		JSONObject registrationJson;
		try {
			registrationJson = new JSONObject(registrationJsonStr);
		} catch (JSONException e) {
			// Unparsable JSON leaves every field unchanged and the info unfilled.
			isFilled = false;
			return;
		}
		Iterator<String> item = registrationJson.keys();
		while(item.hasNext())
		{
			String key = item.next();
			try
			{
				if(key.equalsIgnoreCase("name"))
					name = registrationJson.getString("name");
				else if(key.equalsIgnoreCase("surname"))
					surname = registrationJson.getString("surname");
				else if(key.equalsIgnoreCase("cityCode"))
					cityCode = registrationJson.getString("cityCode");
				else if(key.equalsIgnoreCase("phoneNumber"))
					phoneNumber = registrationJson.getString("phoneNumber");
				else if(key.equalsIgnoreCase("email"))
					email = registrationJson.getString("email");
			}
			catch(JSONException ex)
			{
				isFilled = false;
				continue;
			}
		}
		// As in parseInput, a missing required field leaves the info unfilled. Unlike parseInput,
		// the baseline is taken here even when fields are missing.
		if(findMissingField() != null)
		{
			isFilled = false;
		}
		if(lastSavedInfo == null)
		{
			lastSavedInfo = new RegistrationInfo(this);
		}
	}
	/**
	 * Each call moves the baseline to the current values. So a second call with no edits in
	 * between returns false, even if the first returned true.
	 */
	public boolean isRegistrationInfoUpdated()
	{
		boolean isDiff = isChangedFromSaved();
		lastSavedInfo = new RegistrationInfo(this);
		return isDiff;
	}
	private boolean isChangedFromSaved()
	{
		// With no baseline, nothing counts as changed. A field missing from a stored baseline is
		// null, and null equals only null.
		if(lastSavedInfo == null)
			return false;
		else 
			if(!TextUtils.equals(lastSavedInfo.email, email))
				return true;
			else 
				if(!TextUtils.equals(lastSavedInfo.name, name))
					return true;
				else 
					if(!TextUtils.equals(lastSavedInfo.cityCode, cityCode))
						return true;
					else 
						if(!TextUtils.equals(lastSavedInfo.phoneNumber, phoneNumber))
							return true;
						else 
							if(!TextUtils.equals(lastSavedInfo.surname, surname))
								return true;
		return false;
	}
}
