package com.mivino.applibrary.DeviceApi.Model;

import org.json.JSONException;

import org.json.JSONObject;

public class MyNetwork extends DeviceApiRequestModelWithToken {
	private String name = "";
	private String password = "";
	private Boolean enabled = false;

	public MyNetwork(String token){
		super(token);
		metodName = null;
	}

	/**
	 * Sends type "companion" with the current name, password and enabled flag. The update method
	 * name is applied when none or the get name is set, so a custom method name survives.
	 */
	public void initUpdateOperation() {
		cleanOperation();
		stringParams.put("type", "companion");
		stringParams.put("name", name);
		stringParams.put("password", password);
		boolParams.put("is_enabled",enabled);
		if (metodName == null || metodName.equals("get_my_network")){
			metodName="update_my_network";
		}
	}

	/**
	 * Only the type is sent. As in the update call, a custom method name is kept.
	 */
	public void initGetOperation() {
		cleanOperation();
		stringParams.put("type", "companion");
		if (metodName == null || metodName.equals("update_my_network")){
			metodName="get_my_network";
		}
	}

	/**
	 * Fields are read from the nested "data" object when present, otherwise from the top level.
	 * Absent keys leave earlier values unchanged.
	 */
	public void parseInput(JSONObject jsonObject) throws JSONException {
		JSONObject data = null;
		if (jsonObject.has("data")){
			data = jsonObject.getJSONObject("data");
		}
		if (data != null){
			jsonObject = data;
		}
		if(jsonObject.has("name")) {
			name = jsonObject.getString("name");
		}
		if(jsonObject.has("password")) {
			password = jsonObject.getString("password");
		}
		if (jsonObject.has("is_enabled")){
			enabled = jsonObject.getBoolean("is_enabled");
		}
	}

	@Override
	public void setMetodName(String mName) {
		metodName = mName;
	}
}
