package com.mivino.applibrary.SSDP;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.mivino.applibrary.MainActivity;
import com.mivino.applibrary.Model.SysLog;
import com.mivino.applibrary.Model.UpnpDevice;
import com.mivino.applibrary.util.AirLog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Properties;

import unnamed.ApManager;
import unnamed.SysLogStore;

/**
 * SSDPManager is a runnable class that will initialize MSEARCH process implementation by sending
 * and parsing MSEARCH search messages to all possible UPnP services;
 */
public class SSDPManager implements Runnable {
	/**
	 * Static, so shared by every instance; run() resets it, and it allows exactly one extra search
	 * round per run.
	 */
	public static boolean isFinished = false;
	private SSDPCallBackInterface callBack;

    //region Private Fields
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * URLs already requested in the current round; cleared when the round ends so the next round
     * can fetch them again.
     */
    private ArrayList<String> locations = new ArrayList<String>();
    private WifiManager.MulticastLock multicastLock;
    //endregion

    /**
     * SSDPManager constructor for setting internal callback and enabling muticast service
     *
     * @param ssdpCallBack Callback interface
     * @param context      Context
     */
    public SSDPManager(SSDPCallBackInterface ssdpCallBack, Context context) {
		callBack = ssdpCallBack;
        enableMulticast(context);
    }

    /**
     * enableMulticast initializer for setting ipv4stack and creating multicast locks...
     *
     * @param context Context for wifimanaging
     */
    private void enableMulticast(Context context) {
        // Set process-wide before the socket below is created, so new sockets prefer IPv4.
        Properties props = System.getProperties();
        props.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperties(props);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wm.createMulticastLock("multicastLock");
        // Reference counted: each acquire adds one hold on the multicast lock, and each run
        // releases the hold it took.
        multicastLock.setReferenceCounted(true);
    }

    /**
     * SendMSearchMessage implementation of MSAERCH process in UPnP protocol
     */
    public void SendMSearchMessage() {
        SSDPSearchMsg searchProduct = new SSDPSearchMsg("ST: ssdp:all");
        SSDPSocket sock = null;

        try {

            sock = new SSDPSocket();
            // Two sends give a dropped UDP datagram a second chance.
            for (int i = 0; i < 2; i++) {
                sock.send(searchProduct.toString());
            }
            // If no datagram arrives within 14.5 s, receive() throws SocketTimeoutException, an
            // IOException, which ends this round.
            sock.socket.setSoTimeout(14500);
            // reads responses until the receive timeout ends the search
            while (true) {
                DatagramPacket dp=sock.receive();
                // trim also strips the zero bytes that pad the unused end of the receive buffer.
                String response = new String(dp.getData()).trim();
                String locationUrl = parseLocation(response);
                if (locationUrl != null) {
                    try {
                        // A failed fetch for one URL is ignored so the rest of the round keeps
                        // being read.
                        fetchUpnpDevice(locationUrl);
                    } catch (Exception e) {
                    }
                } else {
                    AirLog.Log_e("Unhandled Location Url : "+ locationUrl,2);
                }
            }
        } catch (IOException e) {
            // A null device marks the end of a round; with the retry below it arrives twice per
            // run().
            if(callBack!=null) {
                callBack.onUpnpDeviceFound(null);
            }
            if (sock != null) {
                sock.close();
            }
            AirLog.Log_w("DatagramSockect   Socket is closed", 2);
            locations.clear();
            // one more search round before finishing
            if(!isFinished){
                isFinished = true;
                SendMSearchMessage();
            }
            return;
        }
    }

    /**
     * fetchUpnpDevice is the implementation of fetching and creating a device from xml urls...
     *
     * @param url given url for xml file (to be parsed)
     * @throws Exception in case of connection errors ...
     */
    private void fetchUpnpDevice(final String url) throws Exception {


        SysLogStore.getInstance().addLog(new SysLog(ApManager.getInstance
                (null).wirelessNetwork, "[CATCH XML] url : " + url, MainActivity.wlanMacAddress));

        Request request = new Request.Builder()
                .url(url)
                .build();

	    // Check and add happen under one lock, so a URL answered by several responses is enqueued
	    // once.
	    synchronized (locations) {
		    if (!locations.contains(url)) {
			    locations.add(url);
			    // The request runs asynchronously, so onUpnpDeviceFound is called on an OkHttp
			    // thread, not the caller's.
			    httpClient.newCall(request).enqueue(new Callback() {


				    @Override
				    public void onFailure(Request request, IOException e) {
					    e.printStackTrace();
				    }

				    @Override
				    public void onResponse(Response response) throws IOException {

					    if (!response.isSuccessful()) {
						    response.body().close();
						    throw new IOException("Unexpected code " + response);
					    }
					    String responseString = response.body().string();
					    UpnpDevice upnpDevice = new UpnpDevice(responseString);
					    // A result of -1 means the description was rejected and no callback is
					    // made.
					    int value = upnpDevice.parseJsonForSetMember(url);
					    //parse UPNPDevice
					    if (callBack != null && value != -1) {
						    SysLogStore.getInstance().addLog(new SysLog
								    (ApManager.getInstance(null).wirelessNetwork, "[VALID XML] url : " + url, MainActivity.wlanMacAddress));

						    callBack.onUpnpDeviceFound(upnpDevice);
					    }
				    }

			    });
		    }
	    }

    }

    /**
     * parseLocation implementation of parsing the location url in msearch message
     *
     * @param arguments args for finding url
     * @return parsed url
     */
    private String parseLocation(String arguments) {
        int firstIndex = -1;
        int capitalizedIndex = arguments.indexOf("Location");
        int lowerCaseIndex = arguments.indexOf("location");
        int upperCaseIndex = arguments.indexOf("LOCATION");

        // The earliest of the three spellings is the header, so a URL that contains another
        // spelling, as in "Location: http://host/location/desc.xml", does not move it.
        if (capitalizedIndex > -1) {
            firstIndex = capitalizedIndex;
        }

        if (lowerCaseIndex > -1 && (firstIndex == -1 || lowerCaseIndex < firstIndex)) {
            firstIndex = lowerCaseIndex;
        }

        if (upperCaseIndex > -1 && (firstIndex == -1 || upperCaseIndex < firstIndex)) {
            firstIndex = upperCaseIndex;
        }
        if (firstIndex > -1) {

            // Without a CRLF after the header the response yields null.
            int secondIndex = arguments.substring(firstIndex).indexOf("\r\n");
            if (secondIndex > -1) {
                String location = arguments.substring(firstIndex + "Location".length(), firstIndex + secondIndex);
                String finalLocation;
                if (location.indexOf("http") > -1) {
                    finalLocation = location.substring(location.indexOf("http"));
                } else {
                    finalLocation = "http" + location;
                }
                // A URL already requested this round also yields null, which the caller logs as
                // unhandled.
                if (!locations.contains(finalLocation)) {
                    return finalLocation;
                }
            }
        }
        return null;
    }

    //region runnable overrides
    @Override
    public void run() {
		// Reset so this run gets its own retry round.
		isFinished = false;
        multicastLock.acquire();
        try {
            SendMSearchMessage();
        } finally {
            multicastLock.release();
        }
    }
    //endregion
}
