/*
 * Callback for mDNS results, receiving one ApConnectedDevice per resolved peer.
 */
package com.mivino.applibrary.MDNS;

import com.mivino.applibrary.Model.ApConnectedDevice;

public interface MDNSCallBackInterface {
	public void onMdnsResponse(ApConnectedDevice device);
}
