package com.mivino.applibrary.Operations;

/**
 * Callback Interface for Topology Related Processes
 */
public interface TopologyCallBack {
    /**
     *
     * @param isDone response telling if the Topology processes are done
     */
    void onResponse(String isDone);
}
