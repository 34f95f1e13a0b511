/*
 * Builds the stats get and update calls and reads the stats reply, taking fields from a "data"
 * object when the reply has one. A custom method name survives the init calls; only a null name or
 * the other call's default name is replaced.
 */
package com.mivino.applibrary.DeviceApi.Model;

import org.json.JSONException;

import org.json.JSONObject;

public class StatsModel extends DeviceApiRequestModelWithToken {
	private boolean dcEnabled;
	private String url;
	public StatsModel(String token) {
		super(token);
		metodName = null;
	}

	@Override
	public void setMetodName(String mName) {
		metodName = mName;
	}

	public void initGetOperation() {
		cleanOperation();
		if (metodName == null || metodName.equals("update_stats"))
		{
			metodName = "get_stats";
		}
	}

	public void initUpdateOperation(){
		cleanOperation();
		boolParams.put("is_dc_enabled",dcEnabled);
		stringParams.put("url",url);
		if (metodName == null || metodName.equals("get_stats")){
			metodName="update_stats";
		}
	}

	public void parseInput(JSONObject jsonObject) throws JSONException {
		JSONObject data = null;
		if (jsonObject.has("data")){
			data = jsonObject.getJSONObject("data");
		}
		if (data != null){
			jsonObject = data;
		}
		if(jsonObject.has("is_dc_enabled")) {
			dcEnabled = jsonObject.getBoolean("is_dc_enabled");
		}
		if (jsonObject.has("url")){
			url = jsonObject.getString("url");
		}else{
			// A reply without url sets "N/A", and a following update then sends that as the url.
			url = "N/A";
		}
	}
}
