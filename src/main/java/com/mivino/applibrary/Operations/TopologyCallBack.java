package com.mivino.applibrary.Operations;

/**
 * Callback Interface for Topology Related Processes
 */
public interface TopologyCallBack {
    /**
     *
     * @param message text to show the user while the app restarts, or null for none
     */
    void onResponse(String message);
}
