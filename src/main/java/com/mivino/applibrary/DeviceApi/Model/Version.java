/*
 * Prepares a get_version call with no parameters; initGetOperation fills in the name only when it
 * is null, so a name set earlier is kept.
 */
package com.mivino.applibrary.DeviceApi.Model;

import java.util.LinkedHashMap;

public class Version extends DeviceApiRequestModel{

	public void initGetOperation() {
		cleanOperation();
		if (metodName == null){
			metodName="get_version";
		}
	}

	public Version(){
		boolParams = new LinkedHashMap< String, Boolean>();
		intParams = new LinkedHashMap< String, Integer>();
		stringParams = new LinkedHashMap<String, String>();
		metodName = null;
	}

	@Override
	public void setMetodName(String mName) {
		metodName = mName;

	}

}
