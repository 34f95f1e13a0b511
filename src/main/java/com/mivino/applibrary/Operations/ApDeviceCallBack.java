package com.mivino.applibrary.Operations;

import java.util.LinkedHashMap;

/**
 * Callback Interface for Ap Related Processes
 */
public interface ApDeviceCallBack {
	/**
	 *
	 * @param response String map response from the related request
	 */
	void onResponse(LinkedHashMap<String,String> response);
}
