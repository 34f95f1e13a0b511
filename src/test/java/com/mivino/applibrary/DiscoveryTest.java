/*
 * Tests how the topology manager finds access points, monitors their clients and reacts to Wi-Fi
 * changes. It uses the gateway and satellite AP servers from AppHarness, plus an extra AP server
 * that some tests start. Most tests run discovery, watch messages to the page through
 * awaitMessage, and check the in-memory maps and the database for the same facts. Some tests stop
 * the shared AP servers, switch off topology answers, or edit their description or client list.
 * Those tests rely on tearDown to undo the change before resetApp, or the next test would start
 * against altered APs.
 */
package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.Model.ApConnectedDevice;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.Network.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Date;

import standin.AccessPointStandIn;
import unnamed.ApManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	/**
	 * Client MAC that one test adds without a friendly name. tearDown removes it from the gateway
	 * whatever the test did.
	 */
	private static final String NAMELESS_MAC = "02:CC:00:00:00:02";
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * The static MainActivity.topologyManager, captured after launch so tests can drive searches
	 * and checks directly.
	 */
	private ApManager manager;
	/**
	 * Extra AP server a test may start; tearDown stops it whenever it is set.
	 */
	private AccessPointStandIn extra;
	/**
	 * True while the two shared AP servers are stopped, so that tearDown knows to restart them.
	 */
	private boolean apsStopped;

	@Before
	public void setUp() throws Exception {
		AppHarness.prepare();
		controller = AppHarness.launchMain();
		main = controller.get();
		manager = MainActivity.topologyManager;
	}

	@After
	public void tearDown() throws Exception {
		if (extra != null)
			extra.stop();
		if (apsStopped)
			setApsRunning(true);
		// These resets run unconditionally, since restoring a value that was never changed has no
		// effect.
		AppHarness.gateway.setAnsweringTopology(true);
		AppHarness.gateway.description.put("presentationURL", "http://127.0.0.2/");
		AppHarness.satellite.minAppVersion = "1.0.0";
		AppHarness.gateway.removeClient(NAMELESS_MAC);
		AppHarness.resetApp();
	}

	/** Starts or stops both AP stand-ins; stopped, they still answer ping. */
	private void setApsRunning(boolean running) throws Exception {
		for (AccessPointStandIn ap : new AccessPointStandIn[] { AppHarness.gateway, AppHarness.satellite })
			if (running)
				ap.start();
			else
				ap.stop();
		// Records the state for tearDown. A test that restarts the servers itself clears the flag
		// this way.
		apsStopped = !running;
	}

	/** The phone moves to this Wi-Fi network, and Android tells the app. */
	private static void moveTo(String ssid, String bssid) {
		AppHarness.connectWifi(ssid, bssid);
		// The CONNECTIVITY_ACTION broadcast makes the app's registered receiver react to the Wi-Fi
		// state that connectWifi set up.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static boolean hasMac(JsonElement data, String key, String mac) {
		// Matches on text: the value under key, serialized to JSON, must contain a mac field with
		// exactly that value. A non-object data value, or one lacking the key, gives false.
		return data.isJsonObject() && data.getAsJsonObject().has(key) && data.getAsJsonObject().get(key).toString().contains("\"mac\":\"" + mac + "\"");
	}

	private static boolean logged(String start) {
		// True when any stored log message begins with start, so tests can check a log tag without
		// the variable text after it.
		return DataBase.getInstance().getLogList().stream().anyMatch(log -> log.message.startsWith(start));
	}

	@Test
	public void bridgeReadyStartsOnTheCurrentNetworkAndFindsTheAps() throws Exception {
		// A presentation URL with an explicit port, and an older minimum app version on the
		// satellite, must still let both APs be accepted.
		AppHarness.gateway.description.put("presentationURL", "http://127.0.0.2:80/");
		AppHarness.satellite.minAppVersion = "0.9.10";
		AppHarness.discover(main);
		JsonElement network = AppHarness.awaitMessage("SETCURRENTNETWORK", data -> true, 1000);
		assertEquals(AppHarness.SSID, network.getAsJsonObject().get("SSID").getAsString());
		assertNotNull(DataBase.getInstance().getNetwork("MeshHome"));
		// Both periodic tasks, the UPnP search and the client removal check, are scheduled once
		// discovery has run.
		assertNotNull(ReflectionHelpers.getField(manager, "upnpSearchFuture"));
		assertNotNull(ReflectionHelpers.getField(manager, "removeClientFuture"));
		assertEquals(2, DataBase.getInstance().getApDevices((int) manager.wirelessNetwork.networkId).size());
		assertEquals("mesh-1", manager.apDevices.get(AppHarness.GATEWAY_MAC).meshId);
		assertTrue(logged("[UI][AP-FOUND]"));
		assertTrue(logged("[LOCAL][VALID]"));

		// Stores an older version on the gateway's row and drops the gateway from memory. The next
		// search must rediscover it and update that row in place rather than add a second one.
		ApDevice stored = DataBase.getInstance().getApDevice((int) manager.wirelessNetwork.networkId, AppHarness.GATEWAY_MAC);
		stored.version = "1.1.0";
		DataBase.getInstance().updateApDevice(stored);
		// remove returns the dropped ApDevice, whose topology monitoring is stopped so it no
		// longer polls the gateway.
		manager.apDevices.remove(AppHarness.GATEWAY_MAC).stopMonitorTopology();
		manager.searchDevices();
		assertTrue(AppHarness.waitFor(() -> manager.apDevices.containsKey(AppHarness.GATEWAY_MAC), 10000));
		assertEquals("the stored row is updated", 2, DataBase.getInstance().getApDevices((int) manager.wirelessNetwork.networkId).size());
		assertEquals("1.2.0", DataBase.getInstance().getApDevice(stored.networkId, stored.mac2).version);

		// An AP in the same mesh whose description lacks serialNumber. Its rejection shows up as
		// the missing-value log line, and it never enters apDevices.
		extra = new AccessPointStandIn("127.0.0.4", "02:AA:00:00:00:04", AppHarness.GATEWAY_MAC, "mesh-1", "Attic");
		extra.description.remove("serialNumber");
		extra.start();
		manager.searchDevices();
		assertTrue(AppHarness.waitFor(() -> logged("[INVALID XML] missing value - [serial number]"), 10000));
		assertNull(manager.apDevices.get("02:AA:00:00:00:04"));
	}

	@Test
	public void monitoringReportsRatesClientsLabelsAndTimeouts() throws Exception {
		AppHarness.discover(main);
		assertNotNull(AppHarness.awaitMessage("ADDDEVICES", data -> hasMac(data, "hosts", AppHarness.LAPTOP_MAC), 10000));
		ApConnectedDevice stored = DataBase.getInstance().getApConnectedDeviceInfo(AppHarness.LAPTOP_MAC);
		assertEquals(AppHarness.LAPTOP_MAC, stored.mac);
		assertEquals(AppHarness.GATEWAY_MAC, stored.apMac);
		// The phone itself is recognised among the gateway's clients and marked with ownDevice 1.
		assertEquals(1, (int) manager.connectedDevices.get(AppHarness.PHONE_MAC).ownDevice);
		assertNotNull(AppHarness.awaitMessage("UPDATEDEVICES", data -> data.toString().contains("\"label\":\"Laptop\""), 10000));

		// Throughput comes from differences in byte counters between two polling rounds, so
		// several rounds may pass before it appears; hence the longer timeout.
		JsonElement stats = AppHarness.awaitMessage("UPDATEDEVICESTATS", data -> data.toString().contains("\"throughput\":1.0"), 15000);
		assertNotNull("rates from the byte counters between rounds", stats);

		ApDevice gateway = manager.apDevices.get(AppHarness.GATEWAY_MAC);
		// With topology answers off, four synchronous polls leave the gateway marked disconnected
		// (connected 0). One successful poll sets it back to 1.
		AppHarness.gateway.setAnsweringTopology(false);
		for (int i = 0; i < 4; i++)
			gateway.getTopologySync();
		assertEquals(0, (int) gateway.connected);
		AppHarness.gateway.setAnsweringTopology(true);
		gateway.getTopologySync();
		assertEquals(1, (int) gateway.connected);

		AppHarness.gateway.removeClient(AppHarness.LAPTOP_MAC);
		// the periodic check would race the calls below
		manager.cancelRemoveClientTask();
		try {
			ApConnectedDevice laptop = manager.connectedDevices.get(AppHarness.LAPTOP_MAC);
			// A last-seen time three minutes back makes the timeout check mark the laptop gone
			// (state -1), both in memory and in the database. A fresh time brings it back to 1.
			laptop.lastSeenDate = new Date(System.currentTimeMillis() - 180000);
			manager.checkConnectedDevicesTimeout();
			assertEquals(-1, (int) laptop.state);
			assertEquals(-1, (int) DataBase.getInstance().getApConnectedDeviceInfo(AppHarness.LAPTOP_MAC).state);
			laptop.lastSeenDate = new Date(System.currentTimeMillis());
			manager.checkConnectedDevicesTimeout();
			assertEquals(1, (int) laptop.state);
		} finally {
			// Re-adds the laptop to the gateway, even when an assertion failed, so later tests
			// find it there.
			AppHarness.gateway.addClient(AppHarness.LAPTOP_MAC, "Laptop");
		}
	}

	@Test
	public void networkChangesSwitchTheDeviceList() throws Exception {
		AppHarness.discover(main);
		// Same SSID but the satellite's BSSID. The app must announce the new access point and
		// store it as the network's mac.
		moveTo(AppHarness.SSID, AppHarness.SATELLITE_MAC);
		assertNotNull(AppHarness.awaitMessage("SETCURRENTNETWORK", data -> data.toString().contains(AppHarness.SATELLITE_MAC), 5000));
		assertEquals(AppHarness.SATELLITE_MAC, DataBase.getInstance().getNetwork("MeshHome").mac);

		// the stand-ins would answer on any network: off while the phone is elsewhere
		setApsRunning(false);
		moveTo("Elsewhere", "02:DD:00:00:00:01");
		assertNotNull(AppHarness.awaitMessage("REMOVEDEVICES", data -> hasMac(data, "accessPoints", AppHarness.GATEWAY_MAC), 5000));
		assertTrue(AppHarness.waitFor(() -> "Elsewhere".equals(manager.wirelessNetwork.ssid), 5000));
		assertNotNull(DataBase.getInstance().getNetwork("Elsewhere"));

		setApsRunning(true);
		// The servers run again, but the rest of this test checks what the database restores for a
		// network already known.
		JsonObject reloaded = returnToTheMesh();
		assertTrue("the known network's APs come back from the database", hasMac(reloaded, "accessPoints", AppHarness.SATELLITE_MAC));
		assertTrue("with the version the AP reported", reloaded.toString().contains("\"version\":\"1.2.0\""));
		// Finds the phone among the announced hosts; its ownDevice flag must survive the reload
		// from the database.
		JsonObject phone = reloaded.getAsJsonArray("hosts").asList().stream().map(JsonElement::getAsJsonObject)
				.filter(host -> host.get("mac").getAsString().equals(AppHarness.PHONE_MAC)).findFirst().get();
		assertEquals(1, phone.get("ownDevice").getAsInt());
		assertTrue(AppHarness.waitFor(() -> manager.wirelessNetwork.networkStatus == NetworkManager.NetworkEnum.ReachableViaWiFi.ordinal(), 5000));
	}

	/** Back on the mesh's Wi-Fi from another network; returns the APs and hosts then announced. */
	private JsonObject returnToTheMesh() {
		// Messages sent before this point belong to earlier steps and are ignored.
		int sent = AppHarness.sentToPage().size();
		moveTo(AppHarness.SSID, AppHarness.GATEWAY_MAC);
		JsonObject announced = new JsonObject();
		// Collects the first value seen for each key of the ADDDEVICES data after the switch,
		// because access points and hosts may arrive in separate messages.
		AppHarness.waitFor(() -> {
			boolean back = false;
			for (JsonObject m : AppHarness.sentSince(sent)) {
				String name = m.has("handlerName") ? m.get("handlerName").getAsString() : "";
				// what the other network's last rounds still send comes before the switch
				back |= name.equals("SETCURRENTNETWORK") && m.toString().contains(AppHarness.SSID);
				if (back && name.equals("ADDDEVICES"))
					m.getAsJsonObject("data").entrySet().stream().filter(list -> !announced.has(list.getKey()))
							.forEach(list -> announced.add(list.getKey(), list.getValue()));
			}
			// Waiting ends once both lists are announced, or after ten seconds. On timeout the
			// result may lack them, and the callers' assertions then fail.
			return announced.has("accessPoints") && announced.has("hosts");
		}, 10000);
		return announced;
	}

	@Test
	public void apsFailingVerificationAreReportedOnResumeAndNotReloaded() throws Exception {
		AppHarness.discover(main);
		setApsRunning(false);
		// Pausing and resuming with the APs stopped makes the app recheck its known APs. Each one
		// that fails is sent to the page as removed.
		controller.pause().resume();
		assertNotNull(AppHarness.awaitMessage("REMOVEDEVICES", data -> hasMac(data, "accessPoints", AppHarness.SATELLITE_MAC), 10000));
		moveTo("Elsewhere", "02:DD:00:00:00:01");
		assertTrue(AppHarness.waitFor(() -> "Elsewhere".equals(manager.wirelessNetwork.ssid), 5000));
		// The APs are still stopped here. Returning announces an empty access point list, because
		// APs that failed verification are not reloaded from the database.
		assertEquals(0, returnToTheMesh().getAsJsonArray("accessPoints").size());
		assertTrue(manager.apDevices.isEmpty());
	}

	@Test
	public void pageQueriesTheNetworkAndTheDeviceList() throws Exception {
		// Writes a client row whose lastSeenDate is not a valid date straight through SQL. The
		// handlers below must still answer, with the laptop present.
		SQLiteDatabase database = DataBase.getInstance().openDatabase();
		database.execSQL("insert into apConnectedDevice (mac, lastSeenDate) values (?, ?)", new Object[] { AppHarness.LAPTOP_MAC, "unreadable" });
		DataBase.getInstance().closeDatabase();
		// UIREADY reports success and leads to a SETCURRENTNETWORK message.
		assertTrue(AppHarness.call(main.bridge, "UIREADY", "{}").getAsJsonObject().getAsJsonObject("result").get("success").getAsBoolean());
		assertNotNull(AppHarness.awaitMessage("SETCURRENTNETWORK", data -> true, 1000));
		AppHarness.discover(main);
		AppHarness.awaitMessage("ADDDEVICES", data -> hasMac(data, "hosts", AppHarness.LAPTOP_MAC), 10000);
		AppHarness.call(main.bridge, "GETCURRENTNETWORK", "{}");
		int sent = AppHarness.sentToPage().size();
		AppHarness.call(main.bridge, "GETDEVICES", "{}");
		// Takes the first ADDDEVICES message holding both lists, which is the full list that
		// GETDEVICES sends.
		JsonObject devices = AppHarness.sentSince(sent).stream()
				.filter(m -> m.has("handlerName") && m.get("handlerName").getAsString().equals("ADDDEVICES")
						&& m.getAsJsonObject("data").has("hosts") && m.getAsJsonObject("data").has("accessPoints")).findFirst().get().getAsJsonObject("data");
		assertEquals(2, devices.getAsJsonArray("accessPoints").size());
		assertTrue(hasMac(devices, "hosts", AppHarness.LAPTOP_MAC));
		// The laptop is a host only, so it must not appear among the access points.
		assertFalse(hasMac(devices, "accessPoints", AppHarness.LAPTOP_MAC));
	}

	@Test
	public void devicesAreRelabelledAndRemoved() throws Exception {
		AppHarness.discover(main);
		AppHarness.awaitMessage("ADDDEVICES", data -> hasMac(data, "hosts", AppHarness.LAPTOP_MAC), 10000);
		AppHarness.call(main.bridge, "LOGIN", "{\"ip\":\"127.0.0.2\",\"data\":{\"username\":\"admin\",\"password\":\"\"}}");
		ApDevice satellite = manager.apDevices.get(AppHarness.SATELLITE_MAC);
		// x is set only in memory and is not part of the update. The row keeping 7 shows that
		// UPDATEDEVICE saves the live AP as a whole, not just the fields sent.
		satellite.x = 7;
		AppHarness.call(main.bridge, "UPDATEDEVICE", "{\"data\":{\"accessPoint\":{\"mac\":\"" + AppHarness.SATELLITE_MAC + "\",\"label\":\"Study\",\"y\":3}}}");
		assertEquals("Study", DataBase.getInstance().getApDevice(satellite.networkId, satellite.mac2).label);
		assertEquals(7, DataBase.getInstance().getApDevice(satellite.networkId, satellite.mac2).x);
		// The new label also becomes the satellite's system name, as GETSYSTEM on the satellite
		// shows.
		assertTrue(AppHarness.call(main.bridge, "GETSYSTEM", "{\"ip\":\"127.0.0.3\"}").toString().contains("\"name\":\"Study\""));
		// The accessPoint object may also sit at the top level instead of under data.
		AppHarness.call(main.bridge, "UPDATEDEVICE", "{\"accessPoint\":{\"mac\":\"" + AppHarness.SATELLITE_MAC + "\",\"label\":\"Bedroom\"}}");

		// deviceModel in the payload is stored as the client's deviceType, and the live client
		// gets the same y.
		AppHarness.call(main.bridge, "UPDATEDEVICE", "{\"host\":{\"mac\":\"" + AppHarness.LAPTOP_MAC + "\",\"label\":\"Work\",\"deviceModel\":3,\"x\":1,\"y\":2}}");
		ApConnectedDevice laptop = DataBase.getInstance().getApConnectedDeviceInfo(AppHarness.LAPTOP_MAC);
		assertEquals("Work", laptop.label);
		assertEquals(3, (int) laptop.deviceType);
		assertEquals(2, laptop.y);
		assertEquals("the live client too", 2, manager.connectedDevices.get(AppHarness.LAPTOP_MAC).y);
		// An unknown mac gives an error whose message names the kind of device not found;
		// REMOVEDEVICE uses the same message for APs.
		assertEquals("No found Ap", AppHarness.call(main.bridge, "UPDATEDEVICE", "{\"accessPoint\":{\"mac\":\"00:00:00:00:00:00\"}}")
				.getAsJsonObject().getAsJsonObject("error").get("message").getAsString());
		assertEquals("No found client", AppHarness.call(main.bridge, "UPDATEDEVICE", "{\"host\":{\"mac\":\"00:00:00:00:00:00\"}}")
				.getAsJsonObject().getAsJsonObject("error").get("message").getAsString());
		assertEquals("No found Ap", AppHarness.call(main.bridge, "REMOVEDEVICE", "{\"accessPoint\":{\"mac\":\"00:00:00:00:00:00\"}}")
				.getAsJsonObject().getAsJsonObject("error").get("message").getAsString());

		// One call removes an AP and a host together, and both come back in a single REMOVEDEVICES
		// message.
		AppHarness.call(main.bridge, "REMOVEDEVICE", "{\"data\":{\"accessPoint\":{\"mac\":\"" + AppHarness.SATELLITE_MAC + "\"},\"host\":{\"mac\":\"" + AppHarness.LAPTOP_MAC + "\"}}}");
		assertNotNull(AppHarness.awaitMessage("REMOVEDEVICES", data -> hasMac(data, "accessPoints", AppHarness.SATELLITE_MAC) && hasMac(data, "hosts", AppHarness.LAPTOP_MAC), 1000));
		assertNull(manager.apDevices.get(AppHarness.SATELLITE_MAC));
		assertNull(DataBase.getInstance().getApDevice(satellite.networkId, satellite.mac2));
		// The removed host's database row remains, with deviceId set to -1.
		assertEquals(-1, (int) DataBase.getInstance().getApConnectedDeviceInfo(AppHarness.LAPTOP_MAC).deviceId);
	}

	@Test
	public void friendlyNamesAreQueriedForEveryAp() throws Exception {
		// A client with an empty name sits beside the laptop, so the query runs while some names
		// are missing.
		AppHarness.gateway.addClient(NAMELESS_MAC, "");
		AppHarness.discover(main);
		assertTrue(AppHarness.waitFor(() -> manager.connectedDevices.containsKey(AppHarness.LAPTOP_MAC)
				&& "Laptop".equals(manager.connectedDevices.get(AppHarness.LAPTOP_MAC).label), 10000));
		// Clearing the label in memory proves that QUERYFRIENDLYNAMES fetches the names from the
		// APs again.
		manager.connectedDevices.get(AppHarness.LAPTOP_MAC).label = "";
		AppHarness.call(main.bridge, "QUERYFRIENDLYNAMES", "{}");
		assertEquals("Laptop", manager.connectedDevices.get(AppHarness.LAPTOP_MAC).label);
	}

	@Test
	public void initDatabaseClearsAndRestarts() throws Exception {
		AppHarness.discover(main);
		// A stored key shows that INITDATABASE wipes keys as well as networks and APs.
		AppHarness.call(main.bridge, "UPDATEKEY", "{\"data\":{\"key\":\"lang\",\"value\":\"tr\"}}");
		AppHarness.call(main.bridge, "INITDATABASE", "{}");
		assertNotNull(AppHarness.awaitMessage("REMOVEDEVICES", data -> hasMac(data, "accessPoints", AppHarness.GATEWAY_MAC), 1000));
		assertTrue(manager.apDevices.isEmpty());
		assertNull(DataBase.getInstance().getNetwork("MeshHome"));
		assertNull(DataBase.getInstance().readKey("lang"));
		// The toast's text is checked only by its start.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Uygulama"));
		assertNull("MainActivity restarted", main.bridge);
	}

	@Test
	public void apsOfAnotherMeshAreKeptOutOrPurged() throws Exception {
		AppHarness.discover(main);
		// An AP of another mesh whose parent is unknown here. The search must keep it out and log
		// the multiple-mesh line.
		extra = new AccessPointStandIn("127.0.0.4", "02:EE:00:00:00:04", "02:EE:00:00:00:05", "mesh-2", "Neighbour");
		extra.start();
		manager.searchDevices();
		assertTrue(AppHarness.waitFor(() -> logged("[LOCAL][MULTIPLE-MESH] new comming ap have different mesh id"), 10000));
		assertNull(manager.apDevices.get("02:EE:00:00:00:04"));
		extra.stop();

		// A gateway of the other mesh, with no parent. Once the known gateway stops answering
		// topology and is marked disconnected, the search drops the old mesh's APs, the satellite
		// among them, and takes in the new gateway.
		extra = new AccessPointStandIn("127.0.0.5", "02:EE:00:00:00:05", null, "mesh-2", "Other gateway");
		extra.start();
		AppHarness.gateway.setAnsweringTopology(false);
		manager.apDevices.get(AppHarness.GATEWAY_MAC).connected = 0;
		manager.searchDevices();
		assertNotNull(AppHarness.awaitMessage("REMOVEDEVICES", data -> hasMac(data, "accessPoints", AppHarness.SATELLITE_MAC), 10000));
		assertTrue(AppHarness.waitFor(() -> manager.apDevices.containsKey("02:EE:00:00:00:05"), 10000));
		assertNull(manager.apDevices.get(AppHarness.SATELLITE_MAC));
	}
}
