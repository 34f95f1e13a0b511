/*
 * Robolectric test harness. It keeps a VendorStandIn and two AccessPointStandIn instances in
 * static fields across tests, resets the app's singletons by reflection, shadows Wi-Fi and
 * connectivity, and drives MainActivity. A test calls prepare, then launchMain, then discover, and
 * afterwards acts as the page through call and awaitMessage. No page script runs: messages to the
 * page are recovered from the bridge's debug log, and waitFor idles the main looper while polling
 * so that posted work runs.
 */
package com.mivino.applibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.Network.WifiReceiver;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.AccessPointStandIn;
import standin.VendorStandIn;
import unnamed.ApManager;

/**
 * Runs the app as the tests and the start need it: the stand-ins, the phone's Wi-Fi, MainActivity
 * launched as Android launches it, and the page's side of the bridge.
 */
public class AppHarness {
	public static final String SSID = "MeshHome";
	/**
	 * Used as the BSSID in connectWifi, so the phone appears attached to this AP.
	 */
	public static final String GATEWAY_MAC = "02:AA:00:00:00:02";
	public static final String SATELLITE_MAC = "02:AA:00:00:00:03";
	public static final String PHONE_MAC = "02:BB:00:00:00:01";
	public static final String LAPTOP_MAC = "02:CC:00:00:00:01";

	public static VendorStandIn vendor;
	public static AccessPointStandIn gateway;
	public static AccessPointStandIn satellite;
	/**
	 * Never reset, so page callback ids stay unique across every test in the JVM.
	 */
	private static int callbackId = 0;
	private static int seen = 0;

	/** Starts the stand-ins once per JVM: the vendor server, a gateway AP and a satellite AP. */
	public static synchronized void startStandIns() throws Exception {
		// A non-null vendor marks the whole set as started, so later tests reuse the same servers
		// and the clients already added to them.
		if (vendor != null)
			return;
		vendor = new VendorStandIn();
		vendor.start();
		gateway = new AccessPointStandIn("127.0.0.2", GATEWAY_MAC, null, "mesh-1", "Living room");
		satellite = new AccessPointStandIn("127.0.0.3", SATELLITE_MAC, GATEWAY_MAC, "mesh-1", "Bedroom");
		gateway.addClient(PHONE_MAC, "Phone");
		gateway.addClient(LAPTOP_MAC, "Laptop");
		gateway.start();
		satellite.start();
	}

	/** A test's start: the app as a new process has it, the stand-ins up and the phone on the mesh. */
	public static void prepare() throws Exception {
		resetApp();
		startStandIns();
		// Wi-Fi is shadowed after resetApp, so the next launch reads the mesh SSID and the gateway
		// BSSID.
		connectWifi(SSID, GATEWAY_MAC);
		// Reset on every test, because the vendor object outlives each test.
		vendor.setUpdateConfig(null);
	}

	/** Clears the app's process-wide state, as a new process would have it. */
	public static void resetApp() {
		// Reading the field by reflection gives null when no earlier test created a manager, and
		// creates nothing.
		ApManager manager = ReflectionHelpers.getStaticField(ApManager.class, "instance");
		if (manager != null) {
			try {
				// Stops work left over from the previous test so it cannot run against the next
				// test's state.
				manager.shutdown();
			} catch (RuntimeException notStarted) {
				// nothing was scheduled yet
			}
			// a search round still running reaches no page of a later test
			ReflectionHelpers.setField(manager, "bridge", null);
		}
		// Clearing each singleton field makes the next access build a fresh object; a singleton
		// left out of this list would carry state from one test into the next.
		ReflectionHelpers.setStaticField(ApManager.class, "instance", null);
		ReflectionHelpers.setStaticField(unnamed.DeviceApiHandler.class, "instance", null);
		ReflectionHelpers.setStaticField(DataBase.class, "sharedInstance", null);
		// Cleared together with sharedInstance, so the database flag and instance start over as a
		// pair.
		DataBase.dataBaseIsInitial = false;
		ReflectionHelpers.setStaticField(com.mivino.applibrary.DeviceApi.Model.LoginManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.mivino.applibrary.Model.RegistrationInfo.class, "instance", null);
		ReflectionHelpers.setStaticField(com.mivino.applibrary.Model.RegistrationInfo.class, "lastSavedInfo", null);
		ReflectionHelpers.setStaticField(unnamed.SysLogStore.class, "instance", null);
		MainActivity.topologyManager = null;
		MainActivity.bridgeHelper = null;
		WifiReceiver.apDeviceCallBack = null;
		// isRefresh is static on the bridge, so a reload seen in one test would otherwise leak
		// into the next.
		WebViewJavascriptBridge.isRefresh = false;
		seen = 0;
	}

	/** The phone is on the mesh's Wi-Fi, connected to the gateway AP. */
	public static void connectWifi(String ssid, String bssid) {
		Context context = RuntimeEnvironment.getApplication();
		// ShadowWifiInfo.newInstance gives a WifiInfo that the shadow setters below can fill.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setMacAddress(PHONE_MAC);
		// NetworkManager reads the connection info through the application context's WifiManager,
		// which is the one shadowed here.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected TYPE_WIFI network makes NetworkManager report ReachableViaWiFi.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** MainActivity as its own launch intent starts it, once its update check has completed. */
	public static ActivityController<MainActivity> launchMain() {
		Context context = RuntimeEnvironment.getApplication();
		// setup drives the activity through create, start and resume, as a real launch does.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
		// bridge appears only after the update check completes, so this waits for that background
		// fetch; waitFor's result is ignored, and after 10 s the controller is returned whatever
		// the state.
		waitFor(() -> controller.get().bridge != null, 10000);
		return controller;
	}

	/** BRIDGEREADY from the page, then both APs found and announced with ADDDEVICES. */
	public static void discover(MainActivity main) throws Exception {
		// BRIDGEREADY's answer is not examined; discovery is judged only by the ADDDEVICES
		// messages that follow.
		call(main.bridge, "BRIDGEREADY", "{}");
		// Each AP gets its own 15-second wait and is matched by its MAC appearing as a quoted
		// "mac" pair in the data text.
		for (String mac : new String[] { GATEWAY_MAC, SATELLITE_MAC })
			if (awaitMessage("ADDDEVICES", data -> data.toString().contains("\"mac\":\"" + mac + "\""), 15000) == null)
				throw new AssertionError("AP " + mac + " not found");
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Idling runs work the app posted to the main thread, such as the bridge's scripts and
			// the update check's report.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			// The condition is always tested at least once, even with millis 0; with 20 ms sleeps,
			// a 10000 ms wait polls about 500 times.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the wait as if it had timed out.
				return false;
			}
		}
	}

	/** Sends a page call through the bridge's page-side entry point; returns the answer, or null. */
	public static JsonElement call(WebViewJavascriptBridge bridge, String handlerName, String payload) throws Exception {
		// Ids run cb_1, cb_2 and so on, a prefix that differs from the bridge's java_cb_ ids.
		String id = "cb_" + (++callbackId);
		JsonObject message = new JsonObject();
		message.addProperty("handlerName", handlerName);
		message.add("data", JsonParser.parseString(payload));
		message.addProperty("callbackId", id);
		// Called on the test thread, so only an answer the handler gives before returning is found
		// below.
		bridge.handleMessageFromJs(message.toString());
		for (JsonObject sent : sentToPage()) {
			if (sent.has("responseId") && sent.get("responseId").getAsString().equals(id))
				return sent.get("responseData");
		}
		// Also null when the handler answers later, for example from a worker thread.
		return null;
	}

	/** Every message the app has sent to the page so far. */
	public static List<JsonObject> sentToPage() {
		List<JsonObject> messages = new ArrayList<JsonObject>();
		// Relies on the Log.d in the bridge's dispatch, which records each message before the
		// script is posted to the UI thread.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebViewJavascriptBridge")) {
			// substring(9) removes the nine-character "to page: " prefix.
			if (item.msg.startsWith("to page: "))
				messages.add(JsonParser.parseString(item.msg.substring(9)).getAsJsonObject());
		}
		return messages;
	}

	/** The messages sent to the page after the first count ones. */
	public static List<JsonObject> sentSince(int count) {
		List<JsonObject> sent = sentToPage();
		// A view over a freshly built list; a count beyond its size throws
		// IndexOutOfBoundsException.
		return sent.subList(count, sent.size());
	}

	/** Waits for a message to the page's handler whose data passes the test; returns its data. */
	public static JsonElement awaitMessage(String handlerName, Predicate<JsonElement> test, long millis) {
		// A one-element array lets the lambda pass the match out; it stays null on timeout.
		JsonElement[] found = new JsonElement[1];
		waitFor(() -> {
			// Rescans every logged message on each poll and takes the first match, which may have
			// been sent before this wait began.
			for (JsonObject sent : sentToPage()) {
				if (sent.has("handlerName") && sent.get("handlerName").getAsString().equals(handlerName) && test.test(sent.get("data"))) {
					found[0] = sent.get("data");
					return true;
				}
			}
			return false;
		}, millis);
		return found[0];
	}
}
