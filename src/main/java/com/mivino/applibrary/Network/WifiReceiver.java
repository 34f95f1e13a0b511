/*
 * Broadcast receiver that, once apDeviceCallBack has been set, starts an asynchronous network
 * lookup and forwards the resulting map to that callback.
 */
package com.mivino.applibrary.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivino.applibrary.Operations.ApDeviceCallBack;

import java.util.LinkedHashMap;

/**
 * On a connectivity change, fetches the current network's info and hands it to apDeviceCallBack.
 */
public class WifiReceiver extends BroadcastReceiver {
	/**
	 * Static and shared by every receiver instance; while it is null, every broadcast is ignored.
	 */
	public static ApDeviceCallBack apDeviceCallBack;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (apDeviceCallBack == null)
			return;
		new NetworkManager().fetchSSIDInfo(new NetworkCallBack() {
			@Override
			public void onResponse(LinkedHashMap<String, String> response) {
				apDeviceCallBack.onResponse(response);
			}
		}, context);
	}
}
