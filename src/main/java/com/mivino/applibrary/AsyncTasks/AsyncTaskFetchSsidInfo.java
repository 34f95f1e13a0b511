/*
 * Runs one HTTP request on a background thread and, back on the main thread, turns its outcome
 * into a reachability value. onPostExecute then builds an insertion-ordered map of ssid, bssid,
 * mac and reachabilityInfo from the values given to the constructor and hands it to the callback.
 * The arguments passed to execute are not read.
 */
package com.mivino.applibrary.AsyncTasks;

import android.os.AsyncTask;

import com.mivino.applibrary.Network.NetworkCallBack;
import com.mivino.applibrary.Network.NetworkManager;
import com.mivino.applibrary.OkHttp.BaseOkHttpItem;
import com.mivino.applibrary.OkHttp.BaseOkHttpOperation;

import java.util.LinkedHashMap;

public class AsyncTaskFetchSsidInfo extends AsyncTask<String, Void, BaseOkHttpItem> {
    private NetworkCallBack callBack;

    private String ssid;
    private String bssid;
    private String macAddress;

    public AsyncTaskFetchSsidInfo(String _ssid, String _bssid,
                                  String macAdress,
                                  NetworkCallBack _callBack) {
        ssid = _ssid;
        bssid = _bssid;
        macAddress = macAdress;
        callBack = _callBack;
    }

    @Override
    protected BaseOkHttpItem doInBackground(String... strings) {
        // Names the worker thread so it can be told apart in thread dumps and logs.
        Thread.currentThread().setName("AsyncTaskFetchSsidInfo");
        return BaseOkHttpOperation.getResponse("http://connectivity-check.example/ci.txt",0);
    }

    @Override
    protected void onPostExecute(BaseOkHttpItem baseOkHttpItem) {
        LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
        NetworkManager.NetworkEnum result = NetworkManager.NetworkEnum.NotReachable;
        // Only a 200 status whose body matches the expected text exactly, trailing newline
        // included, yields ReachableViaWiFi; every other outcome stays NotReachable.
        if (baseOkHttpItem.responseStatus == 200) {
            if (baseOkHttpItem.response.equals("Gateway Connected\n"))
                result = NetworkManager.NetworkEnum.ReachableViaWiFi;
            else
                result = NetworkManager.NetworkEnum.NotReachable;

        } else
            result = NetworkManager.NetworkEnum.NotReachable;
        info.put("ssid", ssid);
        info = checkWifiInfo(bssid, macAddress, result, info);
        callBack.onResponse(info);
    }

    /**
     * Writes into and returns the same map it is given, so the ssid entry put before the call
     * keeps first place. A null bssid is stored as an empty string.
     */
    public static LinkedHashMap<String, String> checkWifiInfo(String bssid,
                                                              String macAdress,
                                                              NetworkManager.NetworkEnum result,
                                                              LinkedHashMap<String, String> info) {
        if (bssid != null) {
            info.put("bssid", bssid);
        } else {
            info.put("bssid", "");
        }
        info.put("mac", macAdress);
        // The enum's ordinal is sent as a string, so reordering the NetworkManager.NetworkEnum
        // constants changes the number callers receive.
        info.put("reachabilityInfo", Integer.toString(result.ordinal()));
        return info;
    }


}
