package com.mivino.applibrary.Operations;

import unnamed.ApManager;

/**
 * TopologyRemoveDeviceOperation is the class that will store the run() function implementation of
 * checking the connected devices of ApManager for removal
 */
public class TopologyRemoveDeviceOperation implements Runnable {
    private ApManager manager;
    public TopologyRemoveDeviceOperation(ApManager manager){
        this.manager = manager;
    }

    /**
     * Holds no state of its own; every run() repeats the manager's connected-device timeout check.
     */
    @Override
    public void run() {
        manager.checkConnectedDevicesTimeout();
    }
}
