/*
 * Builds a password update call whose method name is always update_login_password, because
 * setMetodName ignores its argument. The password sent is the one parseInput last read, from a
 * "data" object when the reply has one.
 */
package com.mivino.applibrary.DeviceApi.Model;

import org.json.JSONException;

import org.json.JSONObject;

public class UpdateLogin extends DeviceApiRequestModelWithToken {
	private String password;

	public UpdateLogin(String token){
		super(token);
		metodName = null;
	}

	@Override
	public void setMetodName(String mName) {
		// The method name is fixed and set in initUpdateOperation
	}

	public void initUpdateOperation() {
		cleanOperation();
		stringParams.put("password", password);
		metodName="update_login_password";
	}

	public void parseInput(JSONObject jsonObject) throws JSONException {
		JSONObject data = null;
		if (jsonObject.has("data")){
			data = jsonObject.getJSONObject("data");
		}
		if (data != null){
			jsonObject = data;
		}
		if(jsonObject.has("password")) {
			password = jsonObject.getString("password");
		}
	}
}
