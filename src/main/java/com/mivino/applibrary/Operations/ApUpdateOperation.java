package com.mivino.applibrary.Operations;

import com.mivino.applibrary.Model.ApDevice;

import java.io.IOException;

/**
 * ApUpdateOperation is the class that will store the run() function implementation of
 * updating the device info of ApDevice
 */
public class ApUpdateOperation implements Runnable {

    private ApDevice device;
    private Boolean isDone;
    public ApUpdateOperation(ApDevice device){
        this.device = device;
        this.isDone = false;
    }
    @Override
    public void run() {
        // Only IOException is caught and printed; runtime exceptions from updateDeviceInfo still
        // propagate out of run() to the executing thread.
        try {
            updateDeviceInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateDeviceInfo() throws IOException {
        device.updateDeviceInfo();
    }
}
