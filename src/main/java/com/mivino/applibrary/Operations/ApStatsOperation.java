package com.mivino.applibrary.Operations;

import com.mivino.applibrary.Model.ApDevice;

/**
 * ApStatsOperation is the class that will store the run() function implementation of
 * fetching the Topology/Stats of ApDevice(s)
 */
public class ApStatsOperation implements Runnable{
    private ApDevice device;
    public Integer isEnding;
    public ApStatsOperation(ApDevice device){
        this.device = device;
    }
    @Override
    public void run() {
        // Exceptions from the topology fetch are printed and swallowed; only Errors can propagate
        // out of run().
        try {
            processTopology();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processTopology() {
        device.processTopology();
    }
}
