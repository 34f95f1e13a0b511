package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.Network.NetworkManager;
import com.mivino.applibrary.util.ConfigurationFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import tr.com.turkcellteknoloji.turkcellupdater.Message;
import unnamed.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class VendorTest {
	/**
	 * A complete registration wrapped in data, the shape REGISTERATIONINFO takes; variants are
	 * made from it with replace.
	 */
	private static final String ADA = "{\"data\":{\"name\":\"Ada\",\"surname\":\"Lovelace\",\"email\":\"ada@example.org\"}}";

	@Before
	public void setUp() throws Exception {
		AppHarness.prepare();
	}

	@After
	public void tearDown() {
		AppHarness.vendor.setUpdateConfig(null);
		AppHarness.resetApp();
	}

	private static JsonObject call(MainActivity main, String handler, String payload) throws Exception {
		return AppHarness.call(main.bridge, handler, payload).getAsJsonObject();
	}

	@Test
	public void registrationIsStoredAndSyncedOncePerChange() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		// Name is present, so the error is expected to name surname, the field left out.
		JsonObject missing = call(main, "REGISTERATIONINFO", "{\"data\":{\"name\":\"Ada\"}}");
		assertEquals(ConfigurationFile.ERROR_PARAMETER_MISSING, missing.getAsJsonObject("error").get("code").getAsInt());
		assertEquals("Parameter missing  -> surname", missing.getAsJsonObject("error").get("message").getAsString());
		assertTrue(call(main, "REGISTERATIONINFO", ADA).getAsJsonObject("result").get("success").getAsBoolean());
		assertTrue(DataBase.getInstance().readKey("RegistrationInfo").contains("ada@example.org"));

		// Once the network is reachable over Wi-Fi, a UPnP find (null suffices here) is expected
		// to send one registration with the email, then mark the gateway row isSentToGasso = 1.
		AppHarness.discover(main);
		assertTrue(AppHarness.waitFor(() -> MainActivity.topologyManager.wirelessNetwork.networkStatus == NetworkManager.NetworkEnum.ReachableViaWiFi.ordinal(), 5000));
		MainActivity.topologyManager.onUpnpDeviceFound(null);
		assertTrue(AppHarness.waitFor(() -> sentWith("\"StMailAddress\":\"ada@example.org\"") == 1, 5000));
		ApDevice gateway = MainActivity.topologyManager.apDevices.get(AppHarness.GATEWAY_MAC);
		assertTrue(AppHarness.waitFor(() -> DataBase.getInstance().getApDevice(gateway.networkId, gateway.mac2).isSentToGasso == 1, 5000));

		MainActivity.topologyManager.onUpnpDeviceFound(null);
		// waitFor on a condition that never holds acts as a fixed 1 s pause; a count still at 1
		// shows an unchanged registration is not sent again.
		AppHarness.waitFor(() -> false, 1000);
		assertEquals("nothing new to send", 1, sentWith("SN02AA00000002"));

		call(main, "REGISTERATIONINFO", ADA.replace("ada@", "countess@"));
		MainActivity.topologyManager.onUpnpDeviceFound(null);
		assertTrue(AppHarness.waitFor(() -> sentWith("countess@example.org") == 1, 5000));

		// a new start on this network reloads a stored registration that lacks the email
		DataBase.getInstance().writeKey("RegistrationInfo", "{\"name\":\"Ada\",\"surname\":\"Lovelace\"}");
		AppHarness.resetApp();
		MainActivity restarted = AppHarness.launchMain().get();
		AppHarness.call(restarted.bridge, "BRIDGEREADY", "{}");
		assertTrue(AppHarness.waitFor(() -> MainActivity.topologyManager.apDevices.containsKey(AppHarness.GATEWAY_MAC)
				&& MainActivity.topologyManager.wirelessNetwork.networkStatus == NetworkManager.NetworkEnum.ReachableViaWiFi.ordinal(), 10000));
		call(restarted, "REGISTERATIONINFO", ADA);
		MainActivity.topologyManager.onUpnpDeviceFound(null);
		assertTrue(AppHarness.waitFor(() -> sentWith("ada@example.org") == 2, 5000));
	}

	/** How many registrations the vendor stand-in got that hold the text; each holds the APs' serials. */
	private static long sentWith(String text) {
		return AppHarness.vendor.registrations.stream().filter(body -> body.contains(text) && body.contains("SN02AA00000002")).count();
	}

	@Test
	public void activationCodeAndRemoteUrlComeFromTheMobileApi() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		// An empty data object gives ERROR_AP_OR_CLIENT_NOT_FOUND, and asking for the url before
		// any code was issued for the email gives apiError 901.
		assertEquals(ConfigurationFile.ERROR_AP_OR_CLIENT_NOT_FOUND, call(main, "SENDACTIVITIONCODE", "{\"data\":{}}").getAsJsonObject("error").get("code").getAsInt());
		assertEquals("901", call(main, "SENDREMOTEURL", "{\"data\":{\"email\":\"bob@example.org\"}}").getAsJsonObject("apiError").get("code").getAsString());

		JsonObject code = call(main, "SENDACTIVITIONCODE", "{\"data\":{\"email\":\"bob@example.org\",\"name\":\"Bob\",\"surname\":\"B\",\"lang\":\"en\"}}");
		assertEquals("success", code.get("result").getAsString());
		String activationCode = code.get("activationCode").getAsString();
		// The url request for the same email must return the code just issued, with the url ending
		// in it.
		JsonObject url = call(main, "SENDREMOTEURL", "{\"data\":{\"email\":\"bob@example.org\"}}");
		assertEquals(activationCode, url.get("code").getAsString());
		assertTrue(url.get("url").getAsString().endsWith(activationCode));
		assertEquals("902", call(main, "SENDACTIVITIONCODE", "{\"data\":{\"email\":\"no-at-sign\"}}").getAsJsonObject("apiError").get("code").getAsString());
		assertEquals("902", call(main, "SENDREMOTEURL", "{\"data\":{\"email\":\"no-at-sign\"}}").getAsJsonObject("apiError").get("code").getAsString());

		// With the vendor stopped, apiError 100 is expected; the finally restarts it so tearDown
		// and later tests find it running.
		AppHarness.vendor.stop();
		try {
			assertEquals("100", call(main, "SENDACTIVITIONCODE", "{\"data\":{\"email\":\"bob@example.org\"}}").getAsJsonObject("apiError").get("code").getAsString());
		} finally {
			AppHarness.vendor.start();
		}
	}

	@Test
	public void reachabilityFollowsTheConnectivityChecks() throws Exception {
		// A one-slot array lets the callback hand its result out of the lambda; the generic array
		// creation is unchecked.
		LinkedHashMap<String, String>[] info = new LinkedHashMap[1];
		// The answer comes through the callback, hence the wait; with the vendor up,
		// reachabilityInfo should be "1" and bssid the gateway mac.
		new NetworkManager().fetchSSIDInfo(response -> info[0] = response, RuntimeEnvironment.getApplication());
		assertTrue(AppHarness.waitFor(() -> info[0] != null, 5000));
		assertEquals("1", info[0].get("reachabilityInfo"));
		assertEquals(AppHarness.GATEWAY_MAC, info[0].get("bssid"));

		MainActivity main = AppHarness.launchMain().get();
		// With the vendor down the same check gives "0", and BRIDGEREADY is expected to set the
		// network status to NotReachable.
		AppHarness.vendor.stop();
		try {
			info[0] = null;
			new NetworkManager().fetchSSIDInfo(response -> info[0] = response, RuntimeEnvironment.getApplication());
			assertTrue(AppHarness.waitFor(() -> info[0] != null, 5000));
			assertEquals("0", info[0].get("reachabilityInfo"));
			AppHarness.call(main.bridge, "BRIDGEREADY", "{}");
			assertTrue(AppHarness.waitFor(() -> MainActivity.topologyManager.wirelessNetwork.networkStatus == NetworkManager.NetworkEnum.NotReachable.ordinal(), 5000));
		} finally {
			AppHarness.vendor.start();
		}
	}

	@Test
	public void updateConfigReachesTheCheckerInTheNormalStart() {
		// Set before launch so the start's update check reads it; a message with versionCode 1 is
		// expected to show as a toast.
		AppHarness.vendor.setUpdateConfig("{\"versionCode\": 1, \"message\": \"Maintenance tonight\"}");
		MainActivity main = AppHarness.launchMain().get();
		assertEquals("Maintenance tonight", ShadowToast.getTextOfLatestToast());
		assertTrue(main.bridge != null);
	}

	@Test
	public void updateCheckerOutcomes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> heard = new ArrayList<String>();
		UpdateChecker.Listener listener = new UpdateChecker.Listener() {
			public void finishActivity() {
				heard.add("finish");
			}

			public boolean handleUpdateMessage(Message message) {
				heard.add("message " + message.description);
				return true;
			}

			public void onUpdateCheckCompleted() {
				heard.add("completed");
			}
		};
		// By the expected outcomes, versionCode 1 is no update, so even forced it only completes;
		// version 2 with a message reports it and completes; forced version 2 only finishes;
		// non-JSON only completes.
		String[] configs = { "{\"versionCode\": 1, \"forceUpdate\": true, \"url\": \"https://updates.example/app.apk\"}",
				"{\"versionCode\": 2, \"message\": \"New version\", \"url\": \"https://updates.example/app.apk\"}",
				"{\"versionCode\": 2, \"forceUpdate\": true, \"url\": \"https://updates.example/app.apk\"}",
				"not json" };
		String[] expected = { "[completed]", "[message New version, completed]", "[finish]", "[completed]" };
		for (int i = 0; i < configs.length; i++) {
			heard.clear();
			AppHarness.vendor.setUpdateConfig(configs[i]);
			UpdateChecker checker = new UpdateChecker("https://updates.example/updates.json");
			checker.init(activity, listener);
			checker.setActivity(activity);
			// A message is always followed by completed, so the wait ends only when the last event
			// is not a message.
			assertTrue(AppHarness.waitFor(() -> !heard.isEmpty() && !heard.get(heard.size() - 1).startsWith("message"), 5000));
			assertEquals(configs[i], expected[i], heard.toString());
		}
		// Across all four runs exactly one activity start is expected, opening the apk url, and no
		// toast at all.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://updates.example/app.apk", opened.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowToast.shownToastCount() > 0);
	}
}
