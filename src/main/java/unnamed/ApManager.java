/*
 * ApManager keeps one process-wide manager that finds mesh access points on the current Wi-Fi
 * through repeated SSDP/UPnP searches, checks each one through the device API, stores access
 * points and their clients in the local database and pushes every change to a JavaScript UI over a
 * WebView bridge. setBridge must come first: it registers the bridge handlers, and nearly every
 * method later calls the bridge. The BRIDGEREADY handler calls start, which reads the current
 * network, schedules the UPnP search and the client-removal task on a two-thread scheduler, and
 * hooks Wi-Fi changes into onNetworkInfoChanged. Found devices go through onUpnpDeviceFound into
 * addAccessPoint, which verifies, saves and starts topology monitoring before emitting ADDDEVICES.
 * The apDevices and connectedDevices maps, keyed by MAC, and wirelessNetwork are shared between
 * the bridge, scheduler, executor and AsyncTask threads, and several steps lock on apDevices or on
 * a single device.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.DeviceApi.Model.ApSystem;
import com.mivino.applibrary.DeviceApi.Model.ConfigurationModel;
import com.mivino.applibrary.DeviceApi.Model.DeviceApiRequestModel;
import com.mivino.applibrary.DeviceApi.Model.LoginManager;
import com.mivino.applibrary.MainActivity;
import com.mivino.applibrary.Model.ApConnectedDevice;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.Model.ApStats;
import com.mivino.applibrary.Model.RegistrationInfo;
import com.mivino.applibrary.Model.SysLog;
import com.mivino.applibrary.Model.UpnpDevice;
import com.mivino.applibrary.Model.WirelessNetwork;
import com.mivino.applibrary.MyScheduledThreadPoolExecutor.MyScheduledThreadPoolExecutor;
import com.mivino.applibrary.Network.NetworkCallBack;
import com.mivino.applibrary.Network.NetworkManager;
import com.mivino.applibrary.Network.WifiReceiver;
import com.mivino.applibrary.OkHttp.BaseOkHttpItem;
import com.mivino.applibrary.OkHttp.BaseOkHttpOperation;
import com.mivino.applibrary.OkHttp.HttpsSecureOperation;
import com.mivino.applibrary.Operations.ApDeviceCallBack;
import com.mivino.applibrary.Operations.TopologyCallBack;
import com.mivino.applibrary.Operations.TopologyRemoveDeviceOperation;
import com.mivino.applibrary.SSDP.SSDPCallBackInterface;
import com.mivino.applibrary.SSDP.SSDPManager;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge;
import com.mivino.applibrary.util.AirLog;
import com.mivino.applibrary.util.ConfigurationFile;
import com.mivino.applibrary.util.HandlerNameEnum;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApManager {

    /**
     * Holds the application context from getInstance, so the singleton keeps no Activity alive.
     */
    private Context context;
    /**
     * Created lazily by getInstance and returned on every later call.
     */
    private static ApManager instance = null;
    private TopologyCallBack topologyCallBack = null;
    /**
     * Merged key by key in onNetworkInfoChanged. It is also the lock that makes network-change
     * handling run one call at a time.
     */
    private static LinkedHashMap<String, String> networkInfoCache = new LinkedHashMap<String, String>();
    public NetworkManager networkManager;
    private WebViewJavascriptBridge bridge;

    /**
     * Null until setCurrentNetwork first runs. onUpnpDeviceFound and syncWithServer check for null
     * and fetch network info instead of using it.
     */
    public WirelessNetwork wirelessNetwork = null;
    /**
     * Access points keyed by mac2, the upper-cased own MAC taken from topology stats. It is
     * volatile because clearApDevices swaps in a new map instead of clearing this one.
     */
    public volatile LinkedHashMap<String, ApDevice> apDevices;
    /**
     * Clients keyed by their MAC. The same map is handed to each access point's
     * startMonitorTopology.
     */
    public LinkedHashMap<String, ApConnectedDevice> connectedDevices;
    public DataBase dataBase;
    /**
     * Two threads that run the periodic UPnP search and the periodic client-removal task. shutdown
     * and suspend stop it, and start, setCurrentNetwork, restartUpnpSearch and resume build a new
     * one if it is shut down.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Five threads for one-shot work: a single SSDP search from searchDevices and the database
     * reload in setCurrentNetwork.
     */
    private ExecutorService executor;
    /**
     * Kept so a new schedule can cancel the previous periodic search before replacing it.
     */
    private ScheduledFuture<?> upnpSearchFuture;
    /**
     * Kept so scheduleRemoveClientDevices and shutdown can cancel the periodic client-removal
     * task.
     */
    private ScheduledFuture<?> removeClientFuture;
    /**
     * Counts addAccessPoint calls that reach its end. It stops rising at 3, and reaching 2
     * switches the search to the regular interval.
     */
    private int apCheckCount = 0;
    private boolean isActive = true;


    /**
     * Runs once, from getInstance. Any work that needs the bridge must wait for setBridge.
     */
    private ApManager(Context context) {
        networkManager = new NetworkManager();
        this.context = context;
        this.dataBase = DataBase.getInstance();
        // The database is set up only once per process, so a later manager reuses the existing
        // setup.
        if (!DataBase.dataBaseIsInitial) {
            this.dataBase.initializeInstance(context);
        }
        apDevices = new LinkedHashMap<String, ApDevice>();
        connectedDevices = new LinkedHashMap<String, ApConnectedDevice>(8);
        // Two threads are enough for the two periodic tasks, the search and the client removal.
        scheduler = new MyScheduledThreadPoolExecutor(2);
        executor = Executors.newFixedThreadPool(5);


    }

    /**
     * Returns the one manager. Only the context given on the first call is used, and later
     * contexts are ignored.
     */
    public static ApManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stores the bridge and registers every handler on it at once. This must happen before start
     * or any method that sends bridge events.
     */
    public void setBridge(WebViewJavascriptBridge _bridge) {
        this.bridge = _bridge;
        registerBridgeHandlers();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The callback is used only by resetDatabase, which passes it the reset message.
     */
    public void setTopologyCallBack(TopologyCallBack callBack) {
        topologyCallBack = callBack;
    }

    /**
     * Each handler gets the raw JSON text sent from JavaScript. Most answer through jsCallback,
     * using the buildResponse shape unless noted, and push state changes as separate named events.
     */
    public void registerBridgeHandlers() {

        // The page signals that it is ready. Discovery starts first, then success is reported.
        bridge.registerHandler(HandlerNameEnum.BRIDGEREADY.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                ApManager.this.start();
                jsCallback.callback(buildResponse(null));
            }
        });

        // Reads wirelessNetwork, so start or UIREADY must already have set it.
        bridge.registerHandler(HandlerNameEnum.GETCURRENTNETWORK.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                Map<Object, Object> map = new HashMap<Object, Object>();
                map.put("SSID", wirelessNetwork.ssid);
                map.put("networkStatus", wirelessNetwork.networkStatus);
                bridge.callHandler(map, HandlerNameEnum.SETCURRENTNETWORK.toString(), null);
                jsCallback.callback(buildResponse(null));
                // Clears the refresh flag. start also checks this flag before it registers the
                // device API handlers again.
                if (WebViewJavascriptBridge.isRefresh) {
                    WebViewJavascriptBridge.isRefresh = false;
                }
            }
        });


        // The payload may sit at the top level or under "data", and may hold an accessPoint part,
        // a host part or both, each found by its mac.
        bridge.registerHandler(HandlerNameEnum.UPDATEDEVICE.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject jobj = null;
                Map<Object, Object> updateDevice = new HashMap<Object, Object>();
                String errorMessage = null;
                if (jsonObject.has("data"))
                    jobj = jsonObject.getJSONObject("data");
                if (jobj != null)
                    jsonObject = jobj;
                if (jsonObject.has("accessPoint")) {
                    JSONObject tempJsonObject = jsonObject.getJSONObject("accessPoint");
                    // apDevices is keyed by mac2, so the mac sent for an access point must be its
                    // mac2 to be found.
                    String keyOfSelectedAp = tempJsonObject.getString("mac");
                    ApDevice device = apDevices.get(keyOfSelectedAp);

                    if (device != null) {
                        if (tempJsonObject.has("x"))
                            device.x = tempJsonObject.getInt("x");

                        if (tempJsonObject.has("y"))
                            device.y = tempJsonObject.getInt("y");

                        if (tempJsonObject.has("label"))
                            device.label = tempJsonObject.getString("label");

                        // The label is sent to the access point through the device API before
                        // anything is saved locally. On failure an UPDATEDEVICES event with an
                        // empty map goes out, the error is returned and any host part is skipped.
                        // The in-memory x, y and label already hold the new values at that point.
                        ConfigurationFile.ErrorState flag = DeviceApiHandler.getInstance(null).setApName(device.ip, device.label, device.meshId);
                        if (flag != ConfigurationFile.ErrorState.SUCCESS) {
                            bridge.callHandler(updateDevice, HandlerNameEnum.UPDATEDEVICES.toString(), null);
                            jsCallback.callback(DeviceApiRequestModel.createErrorResponse(flag));
                            return;
                        }
                        // The database is written only after the access point accepted the name.
                        dataBase.updateApDevice(device);
                        updateDevice.put("accessPoints", new ArrayList<Object>());
                        ((List) updateDevice.get("accessPoints")).add(device.prepareObjectForBridge());
                    } else {
                        // Only a message is kept. Any host part still runs, and its own "not
                        // found" message would replace this one.
                        errorMessage = "No found Ap";
                    }
                }

                if (jsonObject.has("host")) {
                    JSONObject tempJsonObject = jsonObject.getJSONObject("host");
                    String keyOfSelectedClient = tempJsonObject.getString("mac");
                    ApConnectedDevice realClient = connectedDevices.get(keyOfSelectedClient);
                    if (realClient != null) {
                        // Edits go to a copy first. The live entry takes label, type, x, y and the
                        // changed flag under its own lock.
                        ApConnectedDevice clientDevice = new ApConnectedDevice(realClient);
                        // A position is taken only when both x and y are present. A lone x or a
                        // lone y is ignored.
                        if (tempJsonObject.has("x") && tempJsonObject.has("y")) {
                            clientDevice.x = tempJsonObject.getInt("x");
                            clientDevice.y = tempJsonObject.getInt("y");
                        }
                        if (tempJsonObject.has("label")) {
                            clientDevice.label = tempJsonObject.getString("label");
                            // isChanged marks the label as set by the user. The live entry copies
                            // the flag below only when it is true, so an earlier true is never
                            // reset here.
                            clientDevice.isChanged = true;
                        }
                        if (tempJsonObject.has("deviceModel")) {
                            clientDevice.deviceType = tempJsonObject.getInt("deviceModel");
                        }
                        synchronized (realClient) {
                            if (clientDevice.isChanged)
                                realClient.isChanged = true;
                            realClient.label = clientDevice.label;
                            realClient.deviceType = clientDevice.deviceType;
                            realClient.x = clientDevice.x;
                            realClient.y = clientDevice.y;
                        }
                        // The copy is saved to the database, while the event below is built from
                        // the live entry, which now holds the same edited fields.
                        ApManager.this.dataBase.updateApConnectedDevice(clientDevice);
                        updateDevice.put("hosts", new ArrayList<Object>());
                        ((List) updateDevice.get("hosts")).add(realClient.prepareObjectForBridge());
                    } else {
                        errorMessage = "No found client";
                    }
                }
                // The event is sent even when nothing matched, in which case it carries an empty
                // map.
                ApManager.this.bridge.callHandler(updateDevice, HandlerNameEnum.UPDATEDEVICES.toString(), null);
                // When both parts fail, the host message is the one returned, because it is
                // assigned last.
                jsCallback.callback(buildResponse(errorMessage));
            }
        });


        // Removes an access point and/or a client by mac from the database, the UI and the maps.
        // Malformed JSON is only printed, and the handler then answers success with an empty
        // REMOVEDEVICES event.
        bridge.registerHandler(HandlerNameEnum.REMOVEDEVICE.toString(), new WebViewJavascriptBridge.MessageHandler() {
            public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
                Map<Object, Object> removeObject = new HashMap<Object, Object>();
                String errorMessage = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONObject jobj = null;
                    if (jsonObject.has("data"))
                        jobj = jsonObject.getJSONObject("data");
                    if (jobj != null)
                        jsonObject = jobj;
                    if (jsonObject.has("accessPoint")) {
                        String mac = jsonObject.getJSONObject("accessPoint").getString("mac");
                        if (ApManager.this.apDevices.get(mac) != null) {
                            ApManager.this.dataBase.deleteApDevice(ApManager.this.apDevices.get(mac));
                            // Monitoring is stopped while the entry can still be reached here,
                            // because after remove the manager holds no reference to it.
                            ApManager.this.apDevices.get(mac).stopMonitorTopology();
                            removeObject.put("accessPoints", new ArrayList<Object>());
                            ((List) removeObject.get("accessPoints")).add(ApManager.this.apDevices.get(mac).prepareObjectForBridge());
                            ApManager.this.apDevices.remove(mac);
                        } else {
                            errorMessage = "No found Ap";
                        }
                    }
                    if (jsonObject.has("host")) {
                        String mac = jsonObject.getJSONObject("host").getString("mac");
                        if (ApManager.this.connectedDevices.get(mac) != null) {
                            ApManager.this.dataBase.removeApConnectedDevice(ApManager.this.connectedDevices.get(mac));
                            removeObject.put("hosts", new ArrayList<Object>());
                            ((List) removeObject.get("hosts")).add(ApManager.this.connectedDevices.get(mac).prepareObjectForBridge());
                            ApManager.this.connectedDevices.remove(mac);
                        } else {
                            errorMessage = "No found client";
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApManager.this.bridge.callHandler(removeObject, HandlerNameEnum.REMOVEDEVICES.toString(), null);
                jsCallback.callback(buildResponse(errorMessage));
            }
        });

        // Reads the SSID info again and rebuilds wirelessNetwork. Through setCurrentNetwork this
        // can start a new search or a database reload.
        bridge.registerHandler(HandlerNameEnum.UIREADY.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.ResponseCallback jsCallback) {
                setCurrentNetwork(networkManager.fetchSSIDInfoInit(context));
                // Each UIREADY restarts the periodic client-removal task.
                ApManager.this.scheduleRemoveClientDevices();
                jsCallback.callback(buildResponse(null));
            }
        });


        // Answers by pushing one ADDDEVICES event with every known access point and host. It does
        // not call jsCallback.
        bridge.registerHandler(HandlerNameEnum.GETDEVICES.toString(), new WebViewJavascriptBridge.MessageHandler() {
            public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
                Map<Object, Object> map = new HashMap<Object, Object>();
                List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
                Set<String> keySet = apDevices.keySet();
                Iterator<String> itr = keySet.iterator();
                String key;
                while (itr.hasNext()) {
                    key = itr.next();
                    list.add(apDevices.get(key).prepareObjectForBridge());
                }
                map.put("accessPoints", list);
                list = new ArrayList<Map<Object, Object>>();
                itr = connectedDevices.keySet().iterator();
                while (itr.hasNext()) {
                    key = itr.next();
                    list.add(connectedDevices.get(key).prepareObjectForBridge());
                }
                map.put("hosts", list);
                bridge.callHandler(map, HandlerNameEnum.ADDDEVICES.toString(), null);
            }
        });

        // resetDatabase stops all work and clears the database before success is reported.
        bridge.registerHandler(HandlerNameEnum.INITDATABASE.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                resetDatabase();
                jsCallback.callback(buildResponse(null));
            }
        });

        // Each access point processes its friendly names. This handler sends no reply to
        // jsCallback.
        bridge.registerHandler(HandlerNameEnum.QUERYFRIENDLYNAMES.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                ApManager.this.queryFriendlyNames();
            }
        });

        // A "data" object is required: if it is missing, getJSONObject throws the JSONException
        // this handler declares. The body sent is apiVersion "1.0" with one "sendMail" command
        // whose parameters hold email, name, surname and lang, and a missing optional field
        // becomes "".
        bridge.registerHandler(HandlerNameEnum.SENDACTIVITIONCODE.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject sent = jsonObject.getJSONObject("data");
                if (!sent.has("email")) {
                    jsCallback.callback(buildResponse("no data available"));
                } else {
                    Map postBody = new HashMap<String, Object>();

                    ArrayList<Object> commands = new ArrayList<>();

                    Map command = new HashMap<String, Object>();

                    command.put("name", "sendMail");
                    command.put("version", "1.0");

                    Map parameters = new HashMap<String, Object>();
                    parameters.put("email", sent.get("email"));
                    if (sent.has("name")) {
                        parameters.put("name", sent.get("name"));
                    } else {
                        parameters.put("name", "");
                    }

                    if (sent.has("surname")) {
                        parameters.put("surname", sent.get("surname"));
                    } else {
                        parameters.put("surname", "");
                    }

                    if (sent.has("lang")) {
                        parameters.put("lang", sent.get("lang"));
                    } else {
                        parameters.put("lang", "");
                    }

                    command.put("parameters", parameters);
                    commands.add(command);

                    postBody.put("apiVersion", "1.0");
                    postBody.put("commands", commands);
                    Map<Object, Object> output = new HashMap<Object, Object>();
                    try {
                        HttpsSecureOperation https = HttpsSecureOperation.getHttpsSecureOperation();
                        // The reply comes back at once as a map with "responseCode" and "value".
                        // If responseCode is absent, output stays empty and the fallback below
                        // applies.
                        Map<String, String> rValue = https.sendInfoToServer("https://mobileapp2.vendor.example/api/", new JSONObject(postBody).toString());

                        if (rValue.get("responseCode") != null) {
                            if (rValue.get("responseCode").equalsIgnoreCase("200")) {
                                // On status 200 the value must be a JSON array whose first object
                                // holds either "error" or "key".
                                JSONArray xArray = new JSONArray(rValue.get("value"));
                                JSONObject json = xArray.getJSONObject(0);
                                if (json.has("error")) {
                                    Map err = new HashMap<String, String>();
                                    err.put("code", json.getString("error"));
                                    output.put("apiError", err);
                                } else if (json.has("key")) {
                                    output.put("result", "success");
                                    output.put("activationCode", json.get("key"));
                                }
                            } else {
                                // Any status other than 200 becomes apiError code "400", whatever
                                // the server sent.
                                Map err = new HashMap<String, String>();
                                err.put("code", "400");
                                output.put("apiError", err);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Every other outcome ends as apiError "100": an exception, a missing
                    // responseCode, or a first object with neither error nor key. For example,
                    // status 200 with value "[{}]" leads here.
                    if (output.get("apiError") == null && output.get("activationCode") == null) {
                        Map err = new HashMap<String, String>();
                        err.put("code", "100");
                        output.put("apiError", err);
                    }
                    jsCallback.callback(output);
                }
            }
        });

        // Uses the same request envelope as SENDACTIVITIONCODE, with command "getURL" and only the
        // email parameter.
        bridge.registerHandler(HandlerNameEnum.SENDREMOTEURL.toString(), new WebViewJavascriptBridge.MessageHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject sent = jsonObject.getJSONObject("data");
                if (!sent.has("email")) {
                    jsCallback.callback(buildResponse("no data available"));
                } else {
                    Map postBody = new HashMap<String, Object>();

                    ArrayList<Object> commands = new ArrayList<>();

                    Map command = new HashMap<String, Object>();

                    command.put("name", "getURL");
                    command.put("version", "1.0");

                    Map parameters = new HashMap<String, Object>();
                    parameters.put("email", sent.get("email"));

                    command.put("parameters", parameters);
                    commands.add(command);

                    postBody.put("apiVersion", "1.0");
                    postBody.put("commands", commands);
                    Map<Object, Object> output = new HashMap<Object, Object>();
                    try {
                        HttpsSecureOperation https = HttpsSecureOperation.getHttpsSecureOperation();
                        Map<String, String> rValue = https.sendInfoToServer("https://mobileapp2.vendor.example/api/", new JSONObject(postBody).toString());

                        if (rValue.get("responseCode") != null) {
                            if (rValue.get("responseCode").equalsIgnoreCase("200")) {
                                JSONArray xArray = new JSONArray(rValue.get("value"));
                                JSONObject json = xArray.getJSONObject(0);
                                if (json.has("error")) {
                                    Map err = new HashMap<String, String>();
                                    err.put("code", json.getString("error"));
                                    output.put("apiError", err);
                                } else {

                                    // apiError "901" is set when the first object has neither code
                                    // nor url, or when its code is the string "901". The
                                    // comparison is against a string, so a JSON number 901 does
                                    // not match here.
                                    if ((!json.has("code") && !json.has("url")) || (json.has("code") && "901".equals(json.get("code")))) {
                                        Map err = new HashMap<String, String>();
                                        err.put("code", "901");
                                        output.put("apiError", err);
                                    }
                                    // code and url are copied even when an apiError was set just
                                    // above, so the output can carry both.
                                    if (json.has("code")) {
                                        output.put("code", json.get("code"));
                                    }
                                    if (json.has("url")) {
                                        output.put("url", json.get("url"));
                                    }
                                }
                            } else {
                                // Any status other than 200 maps to "901" here, unlike the "400"
                                // used for activation codes.
                                Map err = new HashMap<String, String>();
                                err.put("code", "901");
                                output.put("apiError", err);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A result with neither a url nor an apiError ends with apiError code "901".
                    if (output.get("apiError") == null && output.get("url") == null) {
                        Map err = new HashMap<String, String>();
                        err.put("code", "901");
                        output.put("apiError", err);
                    }
                    AirLog.Log_i("remoteUrl : " + output.toString(), -8);
                    jsCallback.callback(output);

                }
            }
        });
    }

    /**
     * A null message gives {"result":{"success":true}}. Any other message gives
     * {"error":{"message":..., "code":ERROR_AP_OR_CLIENT_NOT_FOUND}}, so every error from this
     * helper, "no data available" included, carries that one code.
     */
    private Map buildResponse(String errorMessage) {
        Map returnMap = new HashMap<Object, Object>();
        Map map = new HashMap<Object, Object>();
        if (errorMessage == null) {
            map.put("success", true);
            returnMap.put("result", map);
        } else {
            map.put("message", errorMessage);
            map.put("code", ConfigurationFile.ERROR_AP_OR_CLIENT_NOT_FOUND);
            returnMap.put("error", map);
        }
        return returnMap;
    }

    /**
     * Can run again after shutdown or suspend: it rebuilds any pool that was shut down, reads the
     * network again and replaces the periodic tasks.
     */
    public void start() {
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(5);
        }
        if (scheduler.isShutdown()) {
            scheduler = new MyScheduledThreadPoolExecutor(2);
        }

        // When the bridge refresh flag is set, the device API handlers are registered on this
        // bridge again and the flag is cleared, so this happens once for each time the flag is
        // set.
        if (WebViewJavascriptBridge.isRefresh) {
            DeviceApiHandler.getInstance(null).registerHandlers(bridge);
            WebViewJavascriptBridge.isRefresh = false;
        }

        initNetwork();

        long delay = ConfigurationFile.UPNP_SEARCH_TIMER_INTERVAL_EARLY;
        // The first searches run at the early interval, starting at once. restartUpnpSearch later
        // swaps in the regular interval. A search left from an earlier start is replaced.
        if (upnpSearchFuture != null) {
            cancelUpnpSearch();
        }
        upnpSearchFuture = scheduler.scheduleWithFixedDelay(new SSDPManager(new SSDPCallBackInterface() {
            public void onUpnpDeviceFound(UpnpDevice upnpDevice) {
                ApManager.this.onUpnpDeviceFound(upnpDevice);
            }
        }, ApManager.this.context), 0, delay, TimeUnit.SECONDS);
        scheduleRemoveClientDevices();

        // The Wi-Fi callback is static and is set only when empty, so a callback installed earlier
        // stays in place.
        if (WifiReceiver.apDeviceCallBack == null) {
            WifiReceiver.apDeviceCallBack = new ApDeviceCallBack() {

                @Override
                public void onResponse(LinkedHashMap<String, String> info) {
                    onNetworkInfoChanged(info);

                }
            };
        }

    }

    /**
     * An empty "ssid" means no Wi-Fi network, and then no connectivity check runs. The check makes
     * an HTTP request, so it runs on an AsyncTask and not on the caller's thread. The "ssid" entry
     * must not be null.
     */
    private void initNetwork() {
        LinkedHashMap<String, String> network_info = networkManager.fetchSSIDInfoInit(context);

        setCurrentNetwork(network_info);
        if (!network_info.get("ssid").equals("")) {
            new AsyncTask() {
                protected Object doInBackground(Object[] paramArrayOfObject) {
                    updateNetworkStatus();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The network counts as ReachableViaWiFi only when the probe answers 200 and its body matches
     * the expected marker text exactly, trailing newline included. Any other answer gives
     * NotReachable. The result is then pushed with the BSSID.
     */
    private void updateNetworkStatus() {
        NetworkManager.NetworkEnum networkEnum;
        BaseOkHttpItem item = BaseOkHttpOperation.getResponse("http://connectivity.vendor.example/ci.txt", 1);
        if (item.responseStatus == 200) {
            if (item.response.equals("Vendor Connected\n"))
                networkEnum = NetworkManager.NetworkEnum.ReachableViaWiFi;
            else
                networkEnum = NetworkManager.NetworkEnum.NotReachable;
        } else
            networkEnum = NetworkManager.NetworkEnum.NotReachable;
        // The enum ordinal is stored, so the integers sent to the UI follow the declaration order
        // of NetworkEnum.
        wirelessNetwork.networkStatus = networkEnum.ordinal();
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put("SSID", wirelessNetwork.ssid);
        map.put("BSSID", wirelessNetwork.mac);
        map.put("networkStatus", wirelessNetwork.networkStatus);
        bridge.callHandler(map, HandlerNameEnum.SETCURRENTNETWORK.toString(), null);
    }

    /**
     * "reachabilityInfo" must hold an integer, or parseInt throws NumberFormatException. The login
     * state is reset for every network set here.
     */
    private void setCurrentNetwork(LinkedHashMap<String, String> info) {
        wirelessNetwork = new WirelessNetwork(0, info.get("ssid"), info.get("bssid"), Integer.parseInt(info.get("reachabilityInfo")));
        // The stored network is found by SSID alone. When it exists, the stored record, including
        // its stored mac, replaces the new one and takes only the fresh status;
        // onNetworkInfoChanged later updates the mac if the BSSID differs.
        WirelessNetwork _network = dataBase.getNetwork(wirelessNetwork.ssid);
        LoginManager.getInstance().reset();
        if (_network == null) {
            // Unknown network: it is saved to get an id, announced, and a fresh SSDP search begins
            // because there are no stored devices for it.
            wirelessNetwork.networkId = saveNetwork(wirelessNetwork);
            Map<Object, Object> map = new HashMap<Object, Object>();
            map.put("SSID", wirelessNetwork.ssid);
            map.put("BSSID", wirelessNetwork.mac);
            map.put("networkStatus", wirelessNetwork.networkStatus);
            bridge.callHandler(map, HandlerNameEnum.SETCURRENTNETWORK.toString(), null);
            searchDevices();
        } else {
            _network.networkStatus = wirelessNetwork.networkStatus;

            wirelessNetwork = _network;
            Map<Object, Object> map = new HashMap<Object, Object>();
            map.put("SSID", wirelessNetwork.ssid);
            map.put("BSSID", wirelessNetwork.mac);
            map.put("networkStatus", wirelessNetwork.networkStatus);
            bridge.callHandler(map, HandlerNameEnum.SETCURRENTNETWORK.toString(), null);
            // The Thread object is used only as a Runnable for the executor and is never started
            // itself. It clears the current access points and then reloads this network's devices
            // from the database.
            Thread t = new Thread() {
                public void run() {
                    super.run();
                    clearApDevices();
                    loadFromDatabase();
                }
            };
            // The pools may have been shut down by shutdown, so they are rebuilt before use.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(5);
            }
            if (scheduler.isShutdown()) {
                scheduler = new MyScheduledThreadPoolExecutor(2);
            }
            executor.execute(t);
        }
    }

    /**
     * Stops topology monitoring for each access point, found again through its mac2, so each key
     * must equal that device's mac2, as addAccessPoint and loadFromDatabase make it. The map is
     * then replaced, not cleared.
     */
    private void clearApDevices() {
        Set<String> keySet = apDevices.keySet();
        Iterator<String> itr = keySet.iterator();
        String key;
        while (itr.hasNext()) {
            key = itr.next();
            ApDevice ap = apDevices.get(key);
            ApDevice temp = apDevices.get(ap.mac2);
            temp.stopMonitorTopology();
        }
        apDevices = new LinkedHashMap<String, ApDevice>(4);
    }

    /**
     * Runs on an executor thread. With no stored access points it falls back to an SSDP search.
     * Otherwise it restores registration info and clients, verifies each stored access point,
     * pushes access points and hosts to the UI, and starts monitoring last.
     */
    private void loadFromDatabase() {
        ArrayList<ApDevice> apDeviceArrayList = dataBase.getApDevices((int) wirelessNetwork.networkId);
        if (apDeviceArrayList.size() == 0) {
            searchDevices();
            return;
        }
        String returnValue = dataBase.readKey("RegistrationInfo");
        if (returnValue != null) {
            RegistrationInfo.getRegistrationInfo().parseInputFromDb(returnValue);
        }
        ApDevice device;

        ArrayList<Object> hostList = new ArrayList<Object>();
        int i;
        try {
            // Clients are loaded before monitoring starts, so each access point gets a filled map.
            // A ParseException while reading them leaves the client map and hostList empty.
            ArrayList<ApConnectedDevice> arrConnectedDevices = dataBase.getApConnectedDevices((int) wirelessNetwork.networkId);
            for (ApConnectedDevice apConnectedDevice : arrConnectedDevices) {
                // A stored client whose mac equals this phone's wireless MAC is marked as the phone
                // itself.
                if (apConnectedDevice.mac.equalsIgnoreCase(networkManager.getWirelessMac(context))) {
                    apConnectedDevice.ownDevice = 1;
                } else {
                    apConnectedDevice.ownDevice = 0;
                }
                connectedDevices.put(apConnectedDevice.mac, apConnectedDevice);
            }
            for (i = 0; i < arrConnectedDevices.size(); i++) {
                hostList.add(arrConnectedDevices.get(i).prepareObjectForBridge());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The loop walks backwards because remove(device) shifts later items. With [A, B, C],
        // removing C at i=2 leaves B still at i=1 for the next step.
        for (i = apDeviceArrayList.size() - 1; i >= 0; i--) {

            device = apDeviceArrayList.get(i);

            synchronized (apDevices) {
                // An access point not yet in the map is checked. One that cannot be pinged passes
                // as verified, so offline access points are still shown. One already present, for
                // example added meanwhile by a UPnP discovery, has its stored row deleted and is
                // dropped from the list.
                if (apDevices.get(device.mac2) == null) {

                    if (!verifyAccessPoint(device)) {
                        apDeviceArrayList.remove(device);
                    }
                } else {
                    dataBase.deleteApDevice(device);
                    apDeviceArrayList.remove(device);
                }
            }
        }

        Map<Object, Object> map = new HashMap<Object, Object>();
        ArrayList<Object> apList = new ArrayList<Object>();
        Map x;
        ArrayList<ApDevice> startableApDeviceList = new ArrayList<ApDevice>();
        // The presence check is repeated under the lock because addAccessPoint, on a scheduler
        // thread, can add the same mac2 between the two loops.
        for (i = 0; i < apDeviceArrayList.size(); i++) {
            synchronized (apDevices) {
                if (apDevices.get(apDeviceArrayList.get(i).mac2) == null) {
                    // Devices from the database use prepareObjectFirstTime, not the
                    // prepareObjectForBridge used elsewhere.
                    x = apDeviceArrayList.get(i).prepareObjectFirstTime();
                    startableApDeviceList.add(apDeviceArrayList.get(i));
                    apList.add(x);
                    apDevices.put(apDeviceArrayList.get(i).mac2, apDeviceArrayList.get(i));
                }
            }
        }
        map.put("accessPoints", apList);
        // Access points and hosts go out as two separate ADDDEVICES events, access points first.
        bridge.callHandler(map, HandlerNameEnum.ADDDEVICES.toString(), null);
        Map<Object, Object> hostMap = new HashMap<Object, Object>();
        hostMap.put("hosts", hostList);
        bridge.callHandler(hostMap, HandlerNameEnum.ADDDEVICES.toString(), null);

        // Monitoring starts only after the UI has received the access point list.
        for (i = 0; i < startableApDeviceList.size(); i++) {
            startableApDeviceList.get(i).startMonitorTopology(bridge, connectedDevices);
        }
    }

    /**
     * Called from the Wi-Fi receiver and from fetchSSIDInfo callbacks, and serialized by the cache
     * lock. With no network yet it sets one. A different SSID clears every device from the UI and
     * memory and switches networks. The same SSID with a changed BSSID or reachability updates the
     * record in place and saves it.
     */
    private void onNetworkInfoChanged(LinkedHashMap<String, String> info) {
        synchronized (networkInfoCache) {
            String key;

            Set<String> keySet = info.keySet();
            Iterator<String> itr = keySet.iterator();

            while (itr.hasNext()) {
                key = itr.next();
                networkInfoCache.put(key, info.get(key));
            }

            if (wirelessNetwork == null) {
                setCurrentNetwork(info);
            } else if (!wirelessNetwork.ssid.equals(info.get("ssid").replaceAll("\"", ""))) {
                notifyRemovedDevices();
                clearAllDevices();
                setCurrentNetwork(info);
            } else if (!wirelessNetwork.mac.equals(info.get("bssid").toUpperCase())
                    || wirelessNetwork.networkStatus != Integer.parseInt(info.get("reachabilityInfo"))) {
                wirelessNetwork.mac = info.get("bssid").toUpperCase();
                wirelessNetwork.networkStatus = Integer.parseInt(info.get("reachabilityInfo"));

                dataBase.updateNetwork(wirelessNetwork);
                Map<Object, Object> map = new HashMap<Object, Object>();
                map.put("SSID", wirelessNetwork.ssid);
                map.put("BSSID", wirelessNetwork.mac);
                map.put("networkStatus", wirelessNetwork.networkStatus);
                AirLog.Log_i(map.toString(), 2);
                bridge.callHandler(map, HandlerNameEnum.SETCURRENTNETWORK.toString(), null);
            }
        }
    }

    /**
     * upnpSearchFuture must already be set. cancel(true) also interrupts a search that is running.
     */
    public void cancelUpnpSearch() {
        upnpSearchFuture.cancel(true);
    }

    /**
     * removeClientFuture must already be set, as start or UIREADY does through
     * scheduleRemoveClientDevices.
     */
    public void cancelRemoveClientTask() {
        removeClientFuture.cancel(true);
    }

    public void scheduleRemoveClientDevices()
    {
        int delay = ConfigurationFile.REMOVE_CLIENT_DEVICES_TIMER_INTERVAL;
        // Each call replaces the periodic task with one starting at once, so repeated calls from
        // start() and UIREADY keep one task, which cancelRemoveClientTask stops.
        if (removeClientFuture != null) {
            cancelRemoveClientTask();
        }
        // The scheduler must not be shut down, or schedule throws RejectedExecutionException. The
        // task gets this manager and runs at a fixed rate, not with a fixed delay.
        removeClientFuture = scheduler.scheduleAtFixedRate(new TopologyRemoveDeviceOperation(this), 0, delay, TimeUnit.SECONDS);
    }

    /**
     * Returns to minus from in whole seconds, cut toward zero. For example, 10:00:00.000 to
     * 10:00:01.900 gives 1, and a "to" earlier than "from" gives a negative value.
     */
    static public int secondsBetween(Date from, Date to) {
        long f = from.getTime();
        long t = to.getTime();
        return (int) ((t - f)/1000);
    }

    /**
     * Each client's state moves between 1 and -1 depending on diffTime against the threshold. Each
     * change is saved and sent as UPDATEDEVICES, and a client already in the target state causes
     * no event.
     */
    public void checkConnectedDevicesTimeout() {
        String key;
        Set<String> keySet = connectedDevices.keySet();
        Iterator<String> keyItr = keySet.iterator();
        while (keyItr.hasNext()) {
            key = keyItr.next();
            ApConnectedDevice device = connectedDevices.get(key);
            Date date = new Date(System.currentTimeMillis());
            // The arguments are (now, lastSeenDate), so diffTime is lastSeenDate minus now. A
            // client last seen 30 seconds ago gives -30.
            int diffTime = secondsBetween(date, device.lastSeenDate);
            AirLog.Log_d("device label : " + device.label + " difftime : " + diffTime, -4);
            if (diffTime < ConfigurationFile.REMOVE_CLIENT_DEVICES_TIMER_INTERVAL_COUNT) {
                // Only this branch locks the map while it changes the device state.
                synchronized (connectedDevices) {
                    if (device.state == 1) {
                        device.state = -1;
                        dataBase.updateApConnectedDevice(device);
                        Map<Object, Object> map = new HashMap<Object, Object>();
                        List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
                        list.add(device.prepareObjectForBridge());
                        map.put("hosts", list);
                        AirLog.Log_i(map.toString(), -5);
                        bridge.callHandler(map, HandlerNameEnum.UPDATEDEVICES.toString(), null);
                    }
                }
            } else {
                if (device.state == -1) {
                    device.state = 1;
                    dataBase.updateApConnectedDevice(device);
                    Map<Object, Object> map = new HashMap<Object, Object>();
                    List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
                    list.add(device.prepareObjectForBridge());
                    map.put("hosts", list);
                    AirLog.Log_i(map.toString(), -5);
                    bridge.callHandler(map, HandlerNameEnum.UPDATEDEVICES.toString(), null);
                }
            }
        }
    }

    /**
     * Reports every access point and host currently held as removed. The maps themselves are left
     * unchanged, and callers clear them afterwards.
     */
    public void notifyRemovedDevices() {
        Map<Object, Object> map = new HashMap<Object, Object>();

        if (apDevices != null && connectedDevices != null) {
            ArrayList<Map> apList = new ArrayList<Map>();
            ArrayList<Map> hostList = new ArrayList<Map>();

            for (ApDevice apDevice : apDevices.values())
                apList.add(apDevice.prepareObjectForBridge());
            for (ApConnectedDevice apConnectedDevice : connectedDevices.values())
                hostList.add(apConnectedDevice.prepareObjectForBridge());
            map.put("accessPoints", apList);
            map.put("hosts", hostList);

        } else {

            if (apDevices.values() == null) {
                map.put("accessPoints", "");
            }
            if (connectedDevices.values() == null) {
                map.put("hosts", "");
            }
        }
        AirLog.Log_i(" Send this devices with remove events : " + map.toString(), -6);
        bridge.callHandler(map, HandlerNameEnum.REMOVEDEVICES.toString(), null);

    }

    /**
     * Each access point is stopped and destroyed under the apDevices lock, then both maps are
     * emptied, and connectedDevices is also replaced with a new map.
     */
    public void clearAllDevices() {
        String key;
        synchronized (apDevices) {
            Set<String> keySet = apDevices.keySet();
            Iterator<String> itr = keySet.iterator();
            while (itr.hasNext()) {
                key = itr.next();
                ApDevice device = apDevices.get(key);
                device.stopMonitorTopology();
                device.destroy();
            }
        }
        apDevices.clear();
        connectedDevices.clear();
        connectedDevices = new LinkedHashMap<String, ApConnectedDevice>(8);
    }

    /**
     * Saves the network and records its new id on the current wirelessNetwork as well as returning
     * it.
     */
    private long saveNetwork(WirelessNetwork __network) {
        wirelessNetwork.networkId = dataBase.saveNetwork(__network);
        return wirelessNetwork.networkId;
    }

    /**
     * A null upnpDevice starts syncWithServer on an AsyncTask instead of handling a device.
     * Without a current network, the network info is fetched first and this device is not handled.
     * Otherwise the device is matched against known access points by IP and passed to
     * addAccessPoint.
     */
    public void onUpnpDeviceFound(UpnpDevice upnpDevice) {
        ApDevice aDevice;
        if (upnpDevice == null) {
            AsyncTask asyncTask = new AsyncTask() {
                protected Object doInBackground(Object[] paramArrayOfObject) {
                    syncWithServer();
                    return null;
                }
            };
            asyncTask.execute();
        } else {
            if (wirelessNetwork == null) {
                this.networkManager.fetchSSIDInfo(new NetworkCallBack() {
                    @Override
                    public void onResponse(LinkedHashMap<String, String> info) {
                        onNetworkInfoChanged(info);
                    }
                }, context);
            } else {
                // The new ApDevice is tied to the current network id. It may be swapped below for
                // an existing entry with the same IP.
                aDevice = new ApDevice(upnpDevice, (int) wirelessNetwork.networkId);
                ApDevice apDevice;
                Set<String> keySet = apDevices.keySet();
                Iterator<String> itr = keySet.iterator();
                while (itr.hasNext()) {
                    String key = itr.next();
                    apDevice = apDevices.get(key);

                    // The same IP and the same mac1 mean the entry is already known. It is left
                    // alone and the new object goes on to addAccessPoint, which returns early if
                    // mac2 and IP already match.
                    if (apDevice.ip.equals(aDevice.ip) && (apDevice.mac1 != null && apDevice.mac1.equals(aDevice.mac1))) {
                        continue;
                    }
                    // The same IP under a different mac1 means the existing entry is refreshed
                    // from the UPnP data and used in place of the new object. The log text depends
                    // on whether its source is 1.
                    if (apDevice.ip.equals(aDevice.ip) && apDevice.source == 1) {
                        SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL] ap's ip was changed - new ip : " + aDevice.ip, MainActivity.wlanMacAddress));
                        apDevice.updateWithUpnpDevice(upnpDevice);
                        aDevice = apDevice;
                    } else if(apDevice.ip.equals(aDevice.ip) & (apDevice.source != 1)) {
                        SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL] ap's source was changed - new ip : " + aDevice.ip, MainActivity.wlanMacAddress));
                        apDevice.updateWithUpnpDevice(upnpDevice);
                        aDevice = apDevice;
                    }
                }

                // Exceptions from addAccessPoint are printed and go no further up to the caller.
                try {
                    addAccessPoint(aDevice);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs only when the network status is WWAN or WiFi reachable and registration info is filled.
     * It sends when some access point is unsent or the registration info changed. On status 200,
     * the access points that were unsent are marked as sent and stored.
     */
    private void syncWithServer() {

        if (wirelessNetwork == null) {
            this.networkManager.fetchSSIDInfo(new NetworkCallBack() {
                @Override
                public void onResponse(LinkedHashMap<String, String> info) {
                    onNetworkInfoChanged(info);
                }
            }, context);
        } else if ((NetworkManager.NetworkEnum.ReachableViaWWAN.ordinal() == wirelessNetwork.networkStatus || NetworkManager.NetworkEnum.ReachableViaWiFi.ordinal() == wirelessNetwork.networkStatus)
                && RegistrationInfo.getRegistrationInfo().isFilled) {

            ArrayList<ApDevice> list = getUnsentDevices();
            if (list.size() > 0 || RegistrationInfo.getRegistrationInfo().isRegistrationInfoUpdated()) {

                // The payload holds every known access point, not only the unsent ones.
                Map map = RegistrationInfo.getRegistrationInfo().prepareObjectforServer(apDevices.values().toArray());

                try {
                    HttpsSecureOperation https = HttpsSecureOperation.getHttpsSecureOperation();
                    AirLog.Log_i("send server", -8);
                    Map<String, String> check = https.sendInfoToServer("https://companionapp2.vendor.example", new JSONObject(map).toString());

                    if(check.get("responseCode") != null) {
                        if (check.get("responseCode").equalsIgnoreCase("200")) {
                            // Only access points in the list taken before sending are marked, so
                            // one added during the request stays unsent for the next sync.
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).isSentToGasso = 1;
                                dataBase.updateIsSentToGassoField(list.get(i));
                            }
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works on an array snapshot of the values, so changes to the map during the loop do not
     * affect it. A flag of 0 means not yet sent.
     */
    private ArrayList<ApDevice> getUnsentDevices() {
        ArrayList<ApDevice> list = new ArrayList<ApDevice>();
        for (Object device : apDevices.values().toArray()) {
            ApDevice apDevice = (ApDevice) device;
            if (apDevice.isSentToGasso == 0) {
                list.add(apDevice);
            }
        }
        return list;
    }

    /**
     * Reads the topology text and takes the access point's identity from the first stats entry. It
     * then checks the device API version and configuration. Under the apDevices lock it either
     * adds a new access point, saving or merging its row, or moves a known mac2 to a new IP.
     * Returns null when topology yields nothing and no mac2 is known, or when the mesh check
     * fails, and mac2 in every other case.
     */
    public String addAccessPoint(ApDevice aDevice)
    {
        // getTopologySync returns the topology text synchronously, or null.
        String str = aDevice.getTopologySync();
        ArrayList<ApStats> stats = null;

        if (str != null)
            if(str.indexOf("ownaddr")>=20 && str.indexOf("ownaddr")<=0 ) {
                stats = null;
            } else {
            stats = new ApStats().parseTxt(str);
            }

        // The first stats entry describes the access point itself. From it come mac2, the 2G MAC,
        // model, gateway flag and firmware.
        if (stats != null && stats.size() > 0 && stats.get(0) != null) {
            aDevice.initialStats = aDevice.apStatsArrayToLinkStatsArray(stats);
            aDevice.mac2 = stats.get(0).ownMac.toUpperCase();
            aDevice.mac2G = stats.get(0).ownMac2G.toUpperCase();
            aDevice.deviceModelNumber = stats.get(0).deviceModelNumber;
            aDevice.deviceModelType = stats.get(0).deviceModelType;
            aDevice.gateway = stats.get(0).gateway;
            aDevice.mn = stats.get(0).fwversion;
            aDevice.deviceIcon = "AP.icon";
            aDevice.networkId = (int) wirelessNetwork.networkId;
        } else if(aDevice.mac2 == null) {
            SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][ERROR] Topology.txt failed - ip : " + aDevice.ip, MainActivity.wlanMacAddress));
            return null;
        }
        SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][VALID] Topology.txt success ip : " + aDevice.ip, MainActivity.wlanMacAddress));

        // The same mac2 at the same IP is already added, so it returns at once without the device
        // API checks and without counting toward apCheckCount.
        if(apDevices.get(aDevice.mac2) != null && apDevices.get(aDevice.mac2).ip.equals(aDevice.ip)) {
            SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL] already added mac : " + aDevice.mac2 + " ip: " + aDevice.ip, MainActivity.wlanMacAddress));
            return aDevice.mac2;
        }

        ApSystem apSystem = new ApSystem();

        try {
            // updateSystem fills apSystem.map_result and returns the manageable version, or null.
            String managableVersion = DeviceApiHandler.getInstance(null).updateSystem(aDevice.ip, apSystem, null);

            if (managableVersion != null) {

                SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][VALID] ap's managable version is valid : " + aDevice.ip, MainActivity.wlanMacAddress));

                ConfigurationModel configurationModel = DeviceApiHandler.getInstance(null).getConfiguration(managableVersion, aDevice.ip, null);

                if (isConfigurationValid(configurationModel)) {

                    SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][VALID] ap's configuration model is valid : " + aDevice.ip, MainActivity.wlanMacAddress));

                    synchronized (apDevices) {
                        // A new mac2 is built up, checked and added here, all under the lock, so a
                        // parallel discovery cannot add it twice.
                        if (apDevices.get(aDevice.mac2) == null) {
                            aDevice.label = (String) apSystem.map_result.get("name");
                            aDevice.isConfigDefault = (Boolean) apSystem.map_result.get("is_default_placeholder");
                            AirLog.Log_i("Control ap is default -> mac : " + aDevice.mac2 + " default : " + aDevice.isConfigDefault, -4);

                            // A mesh_id that is not a String throws ClassCastException and falls
                            // back to "0".
                            try {
                                aDevice.meshId = (String) apSystem.map_result.get("mesh_id");
                            } catch (Exception e) {
                                aDevice.meshId = Integer.toString(0);
                            }
                            aDevice.configurationModel = configurationModel;
                            aDevice.version = managableVersion;

                            // A mesh mismatch returns null from inside the lock and the try, so
                            // apCheckCount is not counted for this call.
                            if(!checkMeshConsistency(aDevice))
                                return null;

                            // The stored row is found by network, IP and mac2. With no row the
                            // device is saved and gets its apId. With a row, stored values are
                            // merged in, and the stored version is updated when the access point
                            // now reports another one.
                            Integer apId = dataBase.getApDeviceId(aDevice.networkId, aDevice.ip, aDevice.mac2);
                            if (apId == null) {
                                aDevice.apId = dataBase.saveApDevice(aDevice);
                            } else {
                                aDevice.updateWithDBvalue(dataBase);
                                try {
                                    if (!managableVersion.equals(aDevice.version)) {
                                        aDevice.version = managableVersion;
                                        dataBase.updateApDevice(aDevice);
                                    }
                                } catch (Exception e) {
                                    AirLog.Log_i("could not update ap version in database", -6);
                                }
                            }
                            // The version is set again after the database merge, so the in-memory
                            // access point carries the version it just reported.
                            aDevice.version = managableVersion;
                            // Monitoring starts before the entry goes into the map and before the
                            // UI hears of it.
                            aDevice.startMonitorTopology(bridge, connectedDevices);
                            apDevices.put(aDevice.mac2, aDevice);

                            Map<Object, Object> map = new HashMap<Object, Object>();
                            List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
                            list.add(aDevice.prepareObjectForBridge());

                            map.put("accessPoints", list);
                            SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[UI][AP-FOUND] ap was send to ui  : " + aDevice.ip, MainActivity.wlanMacAddress));
                            AirLog.Log_i("These ap's are newcomming : " + map.toString(), -6);
                            bridge.callHandler(map, HandlerNameEnum.ADDDEVICES.toString(), null);

                        } else if (!apDevices.get(aDevice.mac2).ip.equals(aDevice.ip)) {
                            ApDevice savedDevice = apDevices.get(aDevice.mac2);
                            savedDevice.ip = aDevice.ip;
                            savedDevice.version = managableVersion;

                            AsyncTask asyncTask = new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // The row is looked up by the new IP. With no row at that IP,
                                    // aDevice takes the saved label and apId and that row is
                                    // updated. With a row, aDevice takes its id, and both that row
                                    // and the saved device are updated.
                                    Integer apId = ApManager.this.dataBase.getApDeviceId(aDevice.networkId, aDevice.ip, aDevice.mac2);
                                    if (apId == null) {
                                        aDevice.label = savedDevice.label;
                                        aDevice.apId = savedDevice.apId;
                                        ApManager.this.dataBase.updateApDevice(aDevice);
                                    } else {
                                        aDevice.apId = apId.intValue();
                                        ApManager.this.dataBase.updateApDevice(aDevice);
                                        ApManager.this.dataBase.updateApDevice(savedDevice);
                                    }
                                    List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
                                    Map<Object, Object> map = new HashMap<Object, Object>();
                                    list.add(savedDevice.prepareObjectForBridge());
                                    map.put("accessPoints", list);
                                    // The UI gets UPDATEDEVICES only when the saved entry has a
                                    // mac2. Otherwise the case is only logged.
                                    if(savedDevice.mac2 != null)
                                        ApManager.this.bridge.callHandler(map, HandlerNameEnum.UPDATEDEVICES.toString(), null);
                                    else
                                        SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][ERROR] mac2 null while update ap: " + aDevice.ip, MainActivity.wlanMacAddress));
                                    return null;
                                }
                            };
                            asyncTask.execute();
                        }
                    }
                } else {
                    SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][ERROR] ap's configuration model is invalid : " + aDevice.ip, MainActivity.wlanMacAddress));
                }
            } else {
                SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][ERROR] ap's managable version wrong : " + aDevice.ip, MainActivity.wlanMacAddress));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // after the second checked AP the early UPnP search is replaced by the regular interval
        if (apCheckCount < 3) {
            apCheckCount++;
            if (apCheckCount == 2) {
                restartUpnpSearch();
            }
        }

        // mac2 is returned even when the version or configuration check failed and the access
        // point was not added, so a non-null result does not prove the access point was added.
        return aDevice.mac2;

    }

    /**
     * When a connected gateway access point is known, a new one must share its meshId or it is
     * rejected. When none is known and the new one is itself a gateway, access points from other
     * meshes are removed and the login state reset. Every other case is accepted.
     */
    private boolean checkMeshConsistency(ApDevice device) {
        ApDevice ap = getGatewayDevice();
        boolean returnVal = true;
        if (ap != null) {
            // The known gateway's meshId must be non-null.
            if (!ap.meshId.equals(device.meshId)) {
                SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][MULTIPLE-MESH] new comming ap have different mesh id from gw-ap ip :" + device.ip, MainActivity.wlanMacAddress));
                returnVal = false;
            }
        } else if(device.gateway == 1){
            SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][MULTIPLE-MESH] new gw-ap founded :" + device.ip, MainActivity.wlanMacAddress));
            removeDevicesFromOtherMesh(device.meshId);
            LoginManager.getInstance().reset();
        }
        return returnVal;
    }

    /**
     * Iterates over an array snapshot, so entries can be removed from apDevices inside the loop.
     * Every client is listed in the REMOVEDEVICES event, even though connectedDevices itself is
     * not changed here.
     */
    private void removeDevicesFromOtherMesh(String gwMeshId) {

        List<Map> removeList = new ArrayList<Map>();
        List<Map> removeClientList = new ArrayList<Map>();
        for(Object device : apDevices.values().toArray())
        {
            ApDevice apDevice = (ApDevice) device;
            if(!apDevice.meshId.equals(gwMeshId))
            {
                removeList.add(apDevice.prepareObjectForBridge());
                apDevice.stopMonitorTopology();
                dataBase.deleteApDevice(apDevice);
                apDevices.remove(apDevice.mac2);
            }
        }

        for(Object device : connectedDevices.values().toArray())
        {
            ApConnectedDevice client = (ApConnectedDevice) device;
            removeClientList.add(client.prepareObjectForBridge());
        }

        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put("accessPoints", removeList);
        map.put("hosts", removeClientList);
        SysLogStore.getInstance().addLog(new SysLog(wirelessNetwork, "[LOCAL][MULTIPLE-MESH] remove different mesh setup from currently exists gw-ap :" + map, MainActivity.wlanMacAddress));
        bridge.callHandler(map, HandlerNameEnum.REMOVEDEVICES.toString(), null);
    }

    /**
     * Returns the first access point in insertion order whose gateway and connected flags are both
     * 1, or null when none is.
     */
    public ApDevice getGatewayDevice() {
        ApDevice device = null;
        String key;
        synchronized (apDevices) {
            Set<String> keySet = apDevices.keySet();
            Iterator<String> itr = keySet.iterator();
            while (itr.hasNext()) {
                key = itr.next();
                if (apDevices.get(key).gateway == 1 && apDevices.get(key).connected == 1) {
                    device = apDevices.get(key);
                    break;
                }
            }
            return device;
        }
    }

    public void refreshAccessPoints() {
        verifyAllAccessPoints();
    }

    /**
     * An access point that does not answer a ping counts as verified, so it is kept. One that
     * answers must report a manageable version and a valid configuration, and then its mesh id,
     * label, default flag and configuration are refreshed from the device.
     */
    public boolean verifyAccessPoint(ApDevice device) {
        ApSystem apSystem = new ApSystem();
        boolean isVerified = false;
        if (!device.isAccessableWithPing()) {
            return true;
        }
        // The device API handler is fetched with the bridge here, where other callers pass null.
        DeviceApiHandler deviceApiManager = DeviceApiHandler.getInstance(bridge);
        try {
            String managableVersion = deviceApiManager.updateSystem(device.ip, apSystem, null);
            if (managableVersion != null) {
                ConfigurationModel configurationModel = deviceApiManager.getConfiguration(managableVersion, device.ip, null);
                if(isConfigurationValid(configurationModel)) {
                    device.meshId = (String) apSystem.map_result.get("mesh_id");
                    device.label = (String) apSystem.map_result.get("name");
                    device.isConfigDefault = (Boolean) apSystem.map_result.get("is_default_placeholder");
                    device.configurationModel = configurationModel;
                    return true;
                }
            }
            else {
                AirLog.Log_i(("Device not managable (label) : " + device.label), -4);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // False when the version is null, the configuration is invalid or any exception was
        // thrown.
        return isVerified;
    }

    /**
     * Takes a snapshot under the lock, then checks each access point on an AsyncTask. A failing
     * access point has its monitoring stopped and a REMOVEDEVICES event sent, but it stays in
     * apDevices and in the database.
     */
    private void verifyAllAccessPoints() {
        new AsyncTask() {
            protected Object doInBackground(Object[] paramArrayOfObject) {
                Object[] objArray = null;
                synchronized (apDevices) {
                    objArray = apDevices.values().toArray();
                }
                for (Object ap : objArray) {
                    ApDevice apDevice = (ApDevice) ap;
                    if (!verifyAccessPoint(apDevice)) {
                        Map<Object, Object> removeDevices = new HashMap<Object, Object>();
                        ArrayList<Object> apList = new ArrayList<Object>();
                        apList.add(apDevice.prepareObjectForBridge());
                        removeDevices.put("accessPoints", apList);
                        apDevice.stopMonitorTopology();
                        bridge.callHandler(removeDevices, HandlerNameEnum.REMOVEDEVICES.toString(), null);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * True only when there is no "error", is_box_managable is true, min_app_version is present and
     * the app version reaches it. As a side effect, both fields are written into the model, which
     * updateAccessPointStatus relies on while it ignores the result.
     */
    private boolean isConfigurationValid(ConfigurationModel configurationModel) {
        boolean isConfigurationValid = false;

        if (configurationModel.map_result.get("error") != null) {
            return false;
        } else {
            try {
                if (configurationModel.map_result.get("is_box_managable") != null) {
                    configurationModel.is_box_managable = (Boolean) configurationModel.map_result.get("is_box_managable");
                }
                if (configurationModel.map_result.get("min_app_version") != null) {
                    configurationModel.min_app_version = (String) configurationModel.map_result.get("min_app_version");
                }
                // A manageable box with no min_app_version falls through to false.
                if (configurationModel.is_box_managable) {
                    if (configurationModel.min_app_version != null) {
                        if(isAppVersionSupported(configurationModel.min_app_version)) {
                            return true;
                        }
                        else
                            return false;
                    }
                }
            }
            catch(Exception e){
            }
        }
        return isConfigurationValid;
    }

    private boolean isAppVersionSupported(String min_app_version) {
        String versionName;
        try {
            // The app's own versionName comes from PackageManager and is compared with the minimum
            // the access point reports.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            if (min_app_version == null)
                return false;
            // The versions are compared part by part as whole numbers, so app "3.0.0" meets a
            // minimum of "2.10.1". Non-digit text throws NumberFormatException, and
            // isConfigurationValid catches that and answers false.
            if (compareVersions(versionName, min_app_version) >= 0)
                return true;
            else
                return false;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return false;
        }
    }

    /**
     * Compares dotted versions part by part as whole numbers, a missing part counting as 0:
     * negative when "version" is older than "other", 0 when equal, positive when newer. Non-digit
     * text throws NumberFormatException.
     */
    static int compareVersions(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // A shorter version is padded with 0, so "1.2" and "1.2.0" compare equal.
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart)
                return part - otherPart;
        }
        return 0;
    }

    /**
     * Replaces the early-interval search with one at the regular interval, starting at once. The
     * scheduler is rebuilt first if it was shut down.
     */
    private void restartUpnpSearch() {
        if (upnpSearchFuture != null) {
            cancelUpnpSearch();
        }
        long delay = ConfigurationFile.UPNP_SEARCH_TIMER_INTERVAL;
        if (scheduler.isShutdown() || scheduler.isTerminated()) {
            scheduler = new MyScheduledThreadPoolExecutor(2);

        }
        upnpSearchFuture = scheduler.scheduleWithFixedDelay(new SSDPManager(new SSDPCallBackInterface() {
            public void onUpnpDeviceFound(UpnpDevice upnpDevice) {
                ApManager.this.onUpnpDeviceFound(upnpDevice);
            }
        }, ApManager.this.context), 0, delay, TimeUnit.SECONDS);
    }

    /**
     * Merges the client with its stored row first, so a stored label, position and type carry
     * over. It then marks whether the client is this phone, replaces any entry with the same mac
     * and announces it with ADDDEVICES.
     */
    public void addConnectedDevice(ApConnectedDevice device) {
        mergeConnectedDeviceWithDb(device);
        AirLog.Log_i("device mac : " + device.mac + " - network mac : " + networkManager.getWirelessMac(context), -4);
        if (device.mac.equalsIgnoreCase(networkManager.getWirelessMac(context))) {
            device.ownDevice = 1;
        } else {
            device.ownDevice = 0;
        }
        connectedDevices.put(device.mac, device);
        Map<Object, Object> map = new HashMap<Object, Object>();
        List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
        list.add(device.prepareObjectForBridge());
        map.put("hosts", list);
        AirLog.Log_i("New clients are founded : " + device.label, -5);
        bridge.callHandler(map, HandlerNameEnum.ADDDEVICES.toString(), null);

    }

    /**
     * The database is always updated, but the UI hears of the change only when isApMacUpdate
     * reports it.
     */
    public void updateConnectedDevice(ApConnectedDevice device) {
        if (device.mac.equalsIgnoreCase(networkManager.getWirelessMac(context))) {
            device.ownDevice = 1;
        } else {
            device.ownDevice = 0;
        }
        connectedDevices.put(device.mac, device);

        if(device.isApMacUpdate()) {
            Map<Object, Object> map = new HashMap<Object, Object>();
            List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
            list.add(device.prepareObjectForBridge());
            map.put("hosts", list);
            bridge.callHandler(map, HandlerNameEnum.UPDATEDEVICES.toString(), null);
        }

        dataBase.updateApConnectedDevice(device);
    }

    /**
     * Only connected access points are asked for their system and configuration. The configuration
     * check here only refreshes the model fields. A JSONException suppresses the event, and no
     * event goes out while mac2 is unknown.
     */
    public void updateAccessPointStatus(ApDevice ap) {
        Boolean isConnectinError = false;
        if (ap.connected == 1) {
            ApSystem apSystem = new ApSystem();
            try {
                String managableVersion = DeviceApiHandler.getInstance(null).updateSystem(ap.ip, apSystem, null);
                if (managableVersion != null) {
                    ap.isConfigDefault = (Boolean) apSystem.map_result.get("is_default_placeholder");
                    dataBase.updateApDevice(ap);
                    ConfigurationModel configurationModel = DeviceApiHandler.getInstance(null).getConfiguration(managableVersion, ap.ip, null);
                    isConfigurationValid(configurationModel);
                }
            } catch (JSONException ex) {
                isConnectinError = true;
            }
        }
        List<Map<Object, Object>> list = new ArrayList<Map<Object, Object>>();
        Map<Object, Object> map = new HashMap<Object, Object>();
        list.add(ap.prepareObjectForBridge());
        map.put("accessPoints", list);
        if (ap.mac2 != null && !isConnectinError) {
            bridge.callHandler(map, HandlerNameEnum.UPDATEDEVICES.toString(), null);
        }
    }

    /**
     * A deviceId of -1 means no stored row, so the client is saved and takes the new id.
     */
    public void mergeConnectedDeviceWithDb(ApConnectedDevice device) {
        ApConnectedDevice dbDevice = null;
        try {
            dbDevice = dataBase.getApConnectedDeviceInfo(device.mac);
        } catch (ParseException ex) {
            // An unreadable stored row counts as none, as getApConnectedDeviceInfo answers for an
            // unknown MAC.
            dbDevice = new ApConnectedDevice();
        }

        if (dbDevice.deviceId == -1) {
            device.deviceId = (int) dataBase.saveApConnectedDevice(device);
        } else if ((dbDevice.ip != null && !dbDevice.ip.equals("")) || (device.ip == null || device.ip.equals(""))) {
            if ((device.ip != null && !device.ip.equals("")) || (dbDevice.ip == null || dbDevice.ip.equals(""))) {
                device.deviceId = dbDevice.deviceId;
                device.x = dbDevice.x;
                device.y = dbDevice.y;
                device.label = dbDevice.label;
                device.deviceType = dbDevice.deviceType;
                dataBase.updateApConnectedDevice(device);
            } else {
                device.deviceId = dbDevice.deviceId;
                device.label = dbDevice.label;
                device.ip = dbDevice.ip;
                device.deviceType = dbDevice.deviceType;
                device.x = dbDevice.x;
                device.y = dbDevice.y;
                dataBase.updateApConnectedDevice(device);
            }
        } else {
            // A stored row without an IP against a client with one keeps the stored id and
            // position. It keeps the incoming label and type unless they are empty or 0.
            device.deviceId = dbDevice.deviceId;
            device.x = dbDevice.x;
            device.y = dbDevice.y;
            if ((device.label == null || device.label.equals("")) && (dbDevice.label != null || device.label.equals(""))) {
                device.label = dbDevice.label;
            }
            if ((device.deviceType == null || device.deviceType == 0) && (dbDevice.deviceType != null && dbDevice.deviceType != 0)) {
                device.deviceType = dbDevice.deviceType;
            }
            dataBase.updateApConnectedDevice(device);
        }
    }

    /**
     * The language is read before the database is reset, with "en" as the default. A language
     * other than "en" or "tr" gives a null message to the callback.
     */
    public void resetDatabase() {
        String lang = dataBase.readKey("lang");
        if (lang == null) {
            lang = "en";
        }
        notifyRemovedDevices();
        // All pools and devices stop before initDB, so no task writes into the database while it
        // is being reset.
        shutdown();
        dataBase.initDB();
        LinkedHashMap<String, String> message = new LinkedHashMap<String, String>();
        message.put("en", "The application was reset successfully. Please wait while it restarts. ");
        message.put("tr", "Uygulama başarılı bir şekilde sıfırlandı.Lütfen uygulama tekrar başlatılana kadar bekleyiniz.");

        if (topologyCallBack != null)
            topologyCallBack.onResponse(message.get(lang));
    }

    /**
     * Asks every known access point to process its friendly names. It does not lock apDevices.
     */
    public void queryFriendlyNames() {
        String key;
        Set<String> keySet = apDevices.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
            apDevices.get(key).processFriendlyNames();
        }

    }

    /**
     * Runs one SSDP search on the executor, rebuilding the pool if it was shut down. Found devices
     * reach onUpnpDeviceFound like those from the periodic search.
     */
    public void searchDevices() {
        AirLog.Log_i("search devices", -4);
        if (executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(5);
        }
        executor.execute(new SSDPManager(new SSDPCallBackInterface() {
            public void onUpnpDeviceFound(UpnpDevice upnpDevice) {
                ApManager.this.onUpnpDeviceFound(upnpDevice);
            }
        }, ApManager.this.context));
    }

    /**
     * Both futures must have been scheduled before this runs. shutdown lets running tasks finish
     * but accepts no new ones, and start builds new pools later. Every access point is destroyed
     * and both maps are cleared.
     */
    public void shutdown() {

        cancelRemoveClientTask();
        cancelUpnpSearch();

        if (!executor.isShutdown() && !executor.isTerminated())
            executor.shutdown();
        if (!scheduler.isShutdown() && !scheduler.isTerminated())
            scheduler.shutdown();

        ApDevice device;

        Set<String> keySet = apDevices.keySet();
        Iterator<String> itr = keySet.iterator();
        String key;
        while (itr.hasNext()) {
            key = itr.next();
            device = apDevices.get(key);
            device.destroy();
        }

        apDevices.clear();
        connectedDevices.clear();
    }

    /**
     * Shuts down only the scheduler and leaves the executor running. The futures are not
     * cancelled, and each access point suspends its own threads.
     */
    public void suspend() {
        String key;
        if (!scheduler.isTerminated() && !scheduler.isShutdown()) {
            AirLog.Log_i("Manager suspend Threads", -6);
            scheduler.shutdown();
        }
        Set<String> keySet = apDevices.keySet();
        Iterator<String> itr = keySet.iterator();
        while (itr.hasNext()) {
            key = itr.next();
            apDevices.get(key).suspendThreads();
        }
    }

    public void resume() {
        String key;
        // The scheduler is rebuilt only once it is both shut down and terminated. If a task is
        // still running at that moment, only the access point threads restart.
        if (scheduler.isTerminated() && scheduler.isShutdown()) {
            AirLog.Log_i("Manager start Threads", -6);
            scheduler = new MyScheduledThreadPoolExecutor(2);
            scheduleRemoveClientDevices();
            // Resumed searches use the regular interval, not the early one start uses.
            long delay = ConfigurationFile.UPNP_SEARCH_TIMER_INTERVAL;
            upnpSearchFuture = scheduler.scheduleWithFixedDelay(new SSDPManager(new SSDPCallBackInterface() {
                public void onUpnpDeviceFound(UpnpDevice upnpDevice) {
                    ApManager.this.onUpnpDeviceFound(upnpDevice);
                }
            }, ApManager.this.context), 0, delay, TimeUnit.SECONDS);
        }
        Set<String> keySet = apDevices.keySet();
        Iterator<String> itr = keySet.iterator();
        while (itr.hasNext()) {
            key = itr.next();
            apDevices.get(key).startThreads();
        }
    }
}
