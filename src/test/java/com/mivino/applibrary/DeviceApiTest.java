/*
 * Exercises the bridge's device API handlers against the gateway and satellite AP servers that
 * AppHarness runs locally. Each test launches MainActivity and runs discovery first, so the
 * topology manager already knows the APs and logins can be stored per mesh id. tearDown resets the
 * app so stored logins and rows do not carry into the next test. Calls go through the page-side
 * entry point, and each answer is a JSON object holding either result fields or an error with a
 * numeric code.
 */
package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.DeviceApi.Model.LoginManager;
import com.mivino.applibrary.DeviceApi.Model.Version;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.util.ConfigurationFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.JsonRpcTask;

@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {
	/**
	 * Opening of a payload aimed at the gateway. Callers close it with "}" or append a data object
	 * and two closing braces.
	 */
	private static final String GW = "{\"ip\":\"127.0.0.2\"";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHarness.prepare();
		// launchMain returns a controller; get() gives the started activity, whose bridge every
		// call uses.
		main = AppHarness.launchMain().get();
		// Discovery must finish first, because the handlers look up APs and mesh ids found here.
		AppHarness.discover(main);
	}

	@After
	public void tearDown() {
		AppHarness.resetApp();
	}

	private JsonObject call(String handler, String payload) throws Exception {
		return AppHarness.call(main.bridge, handler, payload).getAsJsonObject();
	}

	/**
	 * Reads error.code. If the answer has no error object this throws, so the test fails when a
	 * call unexpectedly succeeds.
	 */
	private static int errorCode(JsonObject answer) {
		return answer.getAsJsonObject("error").get("code").getAsInt();
	}

	@Test
	public void versionSystemAndLogin() throws Exception {
		assertEquals("1.2.0", call("GETVERSION", GW + "}").get("version").getAsString());
		assertNotNull(AppHarness.awaitMessage("GETVERSIONRESPONSE", data -> true, 1000));

		ApDevice gateway = MainActivity.topologyManager.apDevices.get(AppHarness.GATEWAY_MAC);
		// A stale in-memory mesh id proves that GETSYSTEM refreshes both the live ApDevice and its
		// database row from the AP's answer.
		gateway.meshId = "stale";
		JsonObject system = call("GETSYSTEM", GW + "}");
		assertEquals("mesh-1", system.get("mesh_id").getAsString());
		assertEquals("mesh-1", gateway.meshId);
		assertEquals("mesh-1", DataBase.getInstance().getApDevice(gateway.networkId, gateway.mac2).meshId);

		JsonObject login = call("LOGIN", GW + ",\"data\":{\"username\":\"admin\",\"password\":\"\"}}");
		assertTrue(login.has("token"));
		assertEquals("admin", DataBase.getInstance().getLogin("mesh-1").name);
		// The AP address may also arrive as targetIp. The stored password stays the empty one used
		// for the login.
		call("LOGIN", "{\"targetIp\":\"127.0.0.2\",\"data\":{\"username\":\"admin\",\"password\":\"\"}}");
		assertEquals("", DataBase.getInstance().getLogin("mesh-1").password);

		JsonObject refused = call("LOGIN", GW + ",\"data\":{\"username\":\"admin\",\"password\":\"wrong\"}}");
		assertEquals(ConfigurationFile.INVALID_LOGIN, errorCode(refused));

		// Nothing listens at this address, so all three handlers must answer with the connection
		// error code instead of hanging or throwing.
		String nothingThere = "{\"ip\":\"127.0.0.9\",\"data\":{\"username\":\"admin\",\"password\":\"\"}}";
		assertEquals(ConfigurationFile.ERROR_HTTP_CONNECTION, errorCode(call("GETVERSION", nothingThere)));
		assertEquals(ConfigurationFile.ERROR_HTTP_CONNECTION, errorCode(call("GETSYSTEM", nothingThere)));
		assertEquals(ConfigurationFile.ERROR_HTTP_CONNECTION, errorCode(call("LOGIN", nothingThere)));
	}

	@Test
	public void whatAnUpdateSendsTheNextGetReturns() throws Exception {
		// Counts the messages already sent, so only those produced by the update are searched.
		int sent = AppHarness.sentToPage().size();
		call("UPDATEMYNETWORK", GW + ",\"data\":{\"name\":\"Mesh\",\"password\":\"p4ssword\",\"is_enabled\":true}}");
		// Two access points are expected: the gateway and the satellite found by discovery.
		assertTrue("the device list follows an update", AppHarness.sentSince(sent).stream()
				.anyMatch(m -> m.has("handlerName") && m.get("handlerName").getAsString().equals("UPDATEDEVICES")
						&& m.getAsJsonObject("data").has("accessPoints") && m.getAsJsonObject("data").getAsJsonArray("accessPoints").size() == 2));
		assertEquals("p4ssword", call("GETMYNETWORK", GW + "}").get("password").getAsString());

		call("UPDATEGUESTNETWORK", GW + ",\"data\":{\"name\":\"Visitors\",\"is_enabled\":true,\"timeout_duration\":60,\"is_timeout_enabled\":true}}");
		JsonObject guest = call("GETGUESTNETWORK", GW + "}");
		assertEquals("Visitors", guest.get("name").getAsString());
		assertEquals(60, guest.get("timeout_duration").getAsInt());

		call("UPDATESTATS", GW + ",\"data\":{\"is_dc_enabled\":true}}");
		JsonObject stats = call("GETSTATS", GW + "}");
		assertTrue(stats.get("is_dc_enabled").getAsBoolean());
		assertEquals("N/A", stats.get("url").getAsString());

		call("UPDATESYSTEM", GW + ",\"data\":{\"name\":\"Hall\"}}");
		assertEquals("Hall", call("GETSYSTEM", GW + "}").get("name").getAsString());
		// Puts the name back so the gateway's changed state does not carry over into other tests.
		call("UPDATESYSTEM", GW + ",\"data\":{\"name\":\"Living room\"}}");
	}

	@Test
	public void updateLoginChangesThePassword() throws Exception {
		call("LOGIN", GW + ",\"data\":{\"username\":\"admin\",\"password\":\"\"}}");
		assertFalse(call("UPDATELOGIN", GW + ",\"data\":{\"password\":\"n3w\"}}").has("error"));
		// The finally block restores the empty password even when an assertion fails. The gateway
		// server is shared, and later logins use the empty password.
		try {
			assertEquals(ConfigurationFile.INVALID_LOGIN, errorCode(call("LOGIN", GW + ",\"data\":{\"username\":\"admin\",\"password\":\"\"}}")));
			assertTrue(call("LOGIN", GW + ",\"data\":{\"username\":\"admin\",\"password\":\"n3w\"}}").has("token"));
		} finally {
			AppHarness.call(main.bridge, "UPDATELOGIN", GW + ",\"data\":{\"password\":\"\"}}");
		}
	}

	@Test
	public void energySavingPlanGoesThroughTheParamManager() throws Exception {
		// The plan holds a daily range, a Monday range and a range under an unknown day key. The
		// GET that follows shows that only known days were stored.
		call("UPDATENERGYSAVING", GW + ",\"data\":{\"plan\":[{\"is_enabled\":true,\"repeat\":\"weekly\","
				+ "\"daily\":[{\"start\":\"22:00\",\"end\":\"06:00\"}],\"mon\":[{\"start\":\"01:00\",\"end\":\"05:00\"}],"
				+ "\"someday\":[{\"start\":\"02:00\",\"end\":\"03:00\"}]}]}}");
		assertNotNull(AppHarness.awaitMessage("UPDATEENERGYSAVINGRESPONSE", data -> true, 1000));
		JsonObject plan = call("GETENERGYSAVING", GW + "}").getAsJsonArray("plan").get(0).getAsJsonObject();
		assertEquals("weekly", plan.get("repeat").getAsString());
		assertEquals("22:00", plan.getAsJsonArray("daily").get(0).getAsJsonObject().get("start").getAsString());
		assertEquals("05:00", plan.getAsJsonArray("mon").get(0).getAsJsonObject().get("end").getAsString());
		assertFalse("a range under an unknown day is skipped", plan.has("someday"));

		// An item without a repeat key is still accepted, and its daily range replaces the earlier
		// one.
		call("UPDATENERGYSAVING", GW + ",\"data\":{\"plan\":[{\"is_enabled\":false,\"daily\":[{\"start\":\"23:00\",\"end\":\"05:00\"}]}]}}");
		plan = call("GETENERGYSAVING", GW + "}").getAsJsonArray("plan").get(0).getAsJsonObject();
		assertEquals("an item without repeat", "23:00", plan.getAsJsonArray("daily").get(0).getAsJsonObject().get("start").getAsString());
	}

	@Test
	public void validateApiLogsInWithDefaultsRetriesExpiredTokensAndRejectsUnknownAps() throws Exception {
		// No mesh is chosen for this login yet. GETMYNETWORK without an ip must therefore pick the
		// AP itself and log in with the default admin credentials.
		assertNull(DataBase.getInstance().getLogin("mesh-1").currentlyMeshId);
		JsonObject network = call("GETMYNETWORK", "{}");
		assertTrue(network.toString(), network.has("name"));
		assertEquals("admin", DataBase.getInstance().getLogin("mesh-1").name);

		// With the gateway's tokens expired, this call only succeeds if the app logs in again and
		// retries.
		AppHarness.gateway.expireTokens();
		assertTrue(call("GETMYNETWORK", GW + "}").has("name"));

		assertEquals(ConfigurationFile.ERROR_HTTP_CONNECTION, errorCode(call("GETMYNETWORK", "{\"ip\":\"127.0.0.9\"}")));
		// With the login state reset and no known APs, there is no AP to address, so GETSTATS
		// without an ip ends in the connection error code.
		LoginManager.getInstance().reset();
		MainActivity.topologyManager.apDevices.clear();
		assertEquals(ConfigurationFile.ERROR_HTTP_CONNECTION, errorCode(call("GETSTATS", "{}")));
	}

	@Test
	public void configurationAndRpcErrorsReachTheCaller() throws Exception {
		JsonObject configuration = call("GETCONFIGURATION", GW + "}");
		assertTrue(configuration.get("is_box_managable").getAsBoolean());
		assertEquals("1.0.0", configuration.get("min_app_version").getAsString());

		// initGetOperation prepares the version query. The same object then backs direct
		// JsonRpcTask calls made outside the bridge.
		Version version = new Version();
		version.initGetOperation();
		// execute returns the reply text directly. For an unreachable host, that text carries the
		// connection error code.
		String failed = new JsonRpcTask(1, "1.0.0", version.getMetodName(), version, "127.0.0.9", null).execute();
		assertTrue(failed.contains("\"code\":" + ConfigurationFile.ERROR_HTTP_CONNECTION));

		BlockingQueue<String> answers = new ArrayBlockingQueue<String>(2);
		// run passes each reply to the consumer instead. The polls below expect the reachable
		// gateway's answer first and the failure second.
		new JsonRpcTask(2, "1.0.0", version.getMetodName(), version, "127.0.0.2", answers::add).run();
		new JsonRpcTask(3, "1.0.0", version.getMetodName(), version, "127.0.0.9", answers::add).run();
		assertTrue(answers.poll(1, TimeUnit.SECONDS).contains("\"version\":\"1.2.0\""));
		assertTrue(answers.poll(1, TimeUnit.SECONDS).contains("Could not connect to server"));
	}
}
