package com.mivino.applibrary.Operations;

import com.mivino.applibrary.Model.ApDevice;

/**
 * ApFriendlyNamesOperation is the class that will store the run() function implementation of
 * fetching the Friendly Names of ApConnectedDevice
 */
public class ApFriendlyNamesOperation implements Runnable {

    private ApDevice device;
    private Boolean isDone;
    public ApFriendlyNamesOperation(ApDevice device,ApDeviceCallBack callBack){
        this.device = device;
        this.isDone = false;
    }
    /**
     * Each run() hands the friendly-name fetch to the device; results go to the device, not to
     * this operation.
     */
    @Override
    public void run() {
        processFriendlyNames();
    }

    private void processFriendlyNames() {
        device.processFriendlyNames();
    }
}
