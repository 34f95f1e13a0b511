/*
 * Builds a JSON object of request parameters key by key, and collects such objects into JSON
 * arrays. Each instance owns one JSONObject. The add calls change that object in place, except the
 * merging add and clean, which replace it.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.Iterator;

import org.json.JSONException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parameter {
	private JSONObject json;

	public Parameter(){
		json = new JSONObject();

	}

	/**
	 * Keeps the given object itself, so later adds also change the caller's object.
	 */
	public Parameter(JSONObject obj){
		json = obj;
	}


	/**
	 * Wraps the input JSONObject under the given root key, in the form
	 * of { rootKey: { } }
	 * @param obj
	 * @param rootKey
	 * @throws JSONException
	 */
	public Parameter(JSONObject obj,String rootKey) throws JSONException{
		json = new JSONObject();
		json.put(rootKey,obj);
	}


	/**
	 * org.json removes a key that is put with a null value, so adding a null Boolean, Integer or
	 * String drops that key.
	 */
	public void add(String key,Boolean inB) throws JSONException{
		json.put(key,inB);
	}

	public void add(String key,Integer inI) throws JSONException{
		json.put(key, inI);
	}

	public void add(String key,String inS) throws JSONException{
		json.put(key,inS);
	}

	public void add(String key,Object inObj) throws JSONException{
		json.put(key,inObj);
	}

	/**
	 * Copies this object's keys into a new object, then obj's keys, so obj wins on a duplicate:
	 * {a:1,b:2} plus {b:3} gives {a:1,b:3}. An object returned earlier by getJSONObject does not
	 * see this change or later ones.
	 */
	public void add(JSONObject obj) throws JSONException{
		JSONObject merged = new JSONObject();
		for (JSONObject o : new JSONObject[]{json, obj}) {
		    for (Iterator it = o.keys(); it.hasNext(); ) {
		        String k = (String) it.next();
		        merged.put(k, o.get(k));
		    }
		}
		json = merged;
	}

	public void add(String key,JSONArray jsonArray) throws JSONException{
		json.put(key,jsonArray);
	}

	public void clean(){
		json = new JSONObject();
	}

	/**
	 * Each put at index length() appends, so the array holds param1's object at 0 and param2's at 1.
	 */
	public static JSONArray createJsonArray(Parameter param1,Parameter param2) throws JSONException{
		JSONArray newJsonArray = new JSONArray();
		newJsonArray.put(newJsonArray.length(),param1.getJSONObject());
		newJsonArray.put(newJsonArray.length(),param2.getJSONObject());
		return newJsonArray;
	}

	/**
	 * Appends to the array passed in and returns that same array.
	 */
	public static JSONArray addElement(JSONArray array, Parameter param) throws JSONException{
		array.put(array.length(), param.getJSONObject());
		return array;
	}

	public JSONObject getJSONObject(){
		return json;
	}

}
