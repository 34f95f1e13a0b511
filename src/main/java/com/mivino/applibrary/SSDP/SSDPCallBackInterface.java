package com.mivino.applibrary.SSDP;

import com.mivino.applibrary.Model.UpnpDevice;

/**
 * Callback interface for ssdp operations
 */
public interface SSDPCallBackInterface {

    /**
     * @param device new discovered UpnpDevice
     */
	void onUpnpDeviceFound(UpnpDevice device);
}
