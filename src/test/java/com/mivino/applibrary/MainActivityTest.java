/*
 * Covers the activity side of the app. This includes the splash screen started by the launcher and
 * MainActivity's start-up, which waits for an update check before creating the bridge. It also
 * includes the choice between the platform WebView and Crosswalk, the page handlers that act on
 * Android itself, and the work done on pause, resume and destroy. Every test starts from
 * AppHarness.prepare and ends with resetApp, so activities see the same local AP servers and a
 * cleared app state. Bridge calls go through AppHarness.call, and messages to the page are read
 * back with sentToPage or awaitMessage.
 */
package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.mivino.applibrary.Network.WifiReceiver;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import unnamed.ApManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		AppHarness.prepare();
	}

	@After
	public void tearDown() {
		AppHarness.resetApp();
	}

	@Test
	public void launcherStartsSplashWhichReachesMainWithPageAndBridge() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The package's launch intent must name the splash activity.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Intent[] next = new Intent[1];
		// The array carries the started intent out of the lambda.
		assertTrue(AppHarness.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 5000));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		assertTrue(AppHarness.waitFor(() -> main.bridge != null, 10000));
		WebView webView = main.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// onPageFinished is called by hand. The first finish counts as the initial load, and a
		// second one on the same page is taken as a refresh that sets isRefresh.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		assertFalse(WebViewJavascriptBridge.isRefresh);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		assertTrue("the page loaded again", WebViewJavascriptBridge.isRefresh);
		assertEquals("1.0.0", AppHarness.call(main.bridge, "GETAPPVERSION", "{}").getAsJsonObject().get("appVersion").getAsString());
	}

	private static Intent nextStarted(SplashActivity splash) {
		// Pops the next activity the splash started. Each intent is returned once, so a later call
		// shows whether another one was started.
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void splashOpensMainOnceAfterTimeoutOrFirstInput() throws Exception {
		SplashActivity timed = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(nextStarted(timed));
		// Without input, the splash finishes on its own within five seconds, and only then has it
		// started MainActivity.
		assertTrue(AppHarness.waitFor(() -> timed.isFinishing(), 5000));
		assertEquals(MainActivity.class.getName(), nextStarted(timed).getComponent().getClassName());

		SplashActivity touched = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Touch, back and menu arrive in turn. The first opens MainActivity, and the others must
		// not open it again.
		touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		touched.onBackPressed();
		touched.onMenuOpened(0, null);
		assertNotNull(nextStarted(touched));
		// Idles for 2.5 seconds so that any pending timed start would have happened by now.
		AppHarness.waitFor(() -> false, 2500);
		assertNull("MainActivity is opened once", nextStarted(touched));
	}

	@Test
	public void splashLaunchedIntoExistingTaskClosesAtOnce() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
		// When the splash is not the task root, it finishes at once without starting MainActivity.
		shadowOf(controller.get()).setIsTaskRoot(false);
		controller.create();
		assertTrue("as Android demands, super.onCreate ran", (Boolean) ReflectionHelpers.getField(controller.get(), "mCalled"));
		assertTrue(controller.get().isFinishing());
		assertNull(nextStarted(controller.get()));
	}

	@Test
	public void mainWaitsForTheUpdateCheckAndARestartSkipsIt() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		// Right after setup the update check is still pending, so no bridge exists yet.
		assertNull("bridge waits for the update check", controller.get().bridge);
		assertTrue(AppHarness.waitFor(() -> controller.get().bridge != null, 10000));

		Bundle saved = new Bundle();
		// With a saved state bundle, the rebuilt activity counts as a restart and has its bridge
		// as soon as setup returns.
		controller.saveInstanceState(saved);
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup(saved).get();
		assertNotNull("no update check after a restart", restarted.bridge);
	}

	@Test
	public void crosswalkRunsThePageAndBridgeWhenChosen() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		// useCrosswalk must be set before setup, because the web view type is chosen during
		// creation.
		controller.get().useCrosswalk = true;
		controller.setup();
		MainActivity main = controller.get();
		assertTrue(AppHarness.waitFor(() -> main.bridge != null, 10000));
		// Only the Crosswalk view is in the layout; the platform WebView id finds nothing.
		assertTrue(main.findViewById(R.id.xwalkWebView) instanceof XWalkView);
		assertNull(main.findViewById(R.id.webView));
		assertEquals("1.0.0", AppHarness.call(main.bridge, "GETAPPVERSION", "{}").getAsJsonObject().get("appVersion").getAsString());
	}

	@Test
	public void keysAreWrittenAndReadBack() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		assertEquals("success", AppHarness.call(main.bridge, "UPDATEKEY", "{\"data\":{\"key\":\"lang\",\"value\":\"en\"}}")
				.getAsJsonObject().getAsJsonObject("result").get("status").getAsString());
		assertEquals("en", AppHarness.call(main.bridge, "READKEY", "{\"key\":\"lang\"}").getAsJsonObject().get("value").getAsString());
		// An UPDATEKEY without a value clears the key, so READKEY then answers with a JSON null
		// value. A payload that is not an object makes the whole answer null.
		AppHarness.call(main.bridge, "UPDATEKEY", "{\"data\":{\"key\":\"lang\"}}");
		assertTrue(AppHarness.call(main.bridge, "READKEY", "{\"key\":\"lang\"}").getAsJsonObject().get("value").isJsonNull());
		assertTrue(AppHarness.call(main.bridge, "READKEY", "\"not an object\"").isJsonNull());
	}

	@Test
	public void appInfoGivesVersionAndTheme() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		JsonElement info = AppHarness.call(main.bridge, "GETAPPINFO", "{}");
		assertEquals("1.0.0", info.getAsJsonObject().get("version").getAsString());
		assertEquals("default", info.getAsJsonObject().get("theme").getAsString());
	}

	@Test
	public void browserSpeedTestAndSettingsStartTheirIntents() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		AppHarness.call(main.bridge, "OPENDEFAULTBROWSER", "{\"url\":\"example.org\"}");
		assertEquals("http://example.org", shadowOf(main).getNextStartedActivity().getDataString());
		AppHarness.call(main.bridge, "OPENDEFAULTBROWSER", "{\"data\":{\"url\":\"https://example.org/a.pdf\"}}");
		assertEquals("https://docs.google.com/gview?embedded=true&url=https://example.org/a.pdf",
				shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(50002, AppHarness.call(main.bridge, "OPENDEFAULTBROWSER", "{}").getAsJsonObject()
				.getAsJsonObject("error").get("code").getAsInt());

		// The speed test handler opens a store page, and the two settings handlers open system
		// screens by action.
		AppHarness.call(main.bridge, "OPENSPEEDTEST", "{}");
		assertEquals("https://play.google.com/store/apps/details?id=org.zwanoo.android.speedtest",
				shadowOf(main).getNextStartedActivity().getDataString());
		AppHarness.call(main.bridge, "GOSETTINGSPAGE", "{}");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		AppHarness.call(main.bridge, "GOWIFISETTINGSPAGE", "{}");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void quitLogBackKeyAndDefaultHandler() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		// QUITAPP sends the task to the back.
		AppHarness.call(main.bridge, "QUITAPP", "{}");
		assertTrue(shadowOf(main).isTaskMovedToBack());
		// PRINTLOG takes a plain JSON string and writes it to the app's log tag.
		AppHarness.call(main.bridge, "PRINTLOG", "\"page says hi\"");
		assertEquals("page says hi", ShadowLog.getLogsForTag("Companino-app").get(0).msg);

		// A back key release is forwarded to the page as an ANDROIDBUTTON message.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("BUTTON_BACK", AppHarness.awaitMessage("ANDROIDBUTTON", data -> true, 1000)
				.getAsJsonObject().get("buttonName").getAsString());

		// A message without a handler name goes to the default handler. It replies through the
		// callbackId and also sends a message of its own without a handler name.
		main.bridge.handleMessageFromJs("{\"data\":\"hello\",\"callbackId\":\"cb_default\"}");
		assertTrue(AppHarness.sentToPage().stream().anyMatch(m -> m.has("responseId")
				&& m.get("responseData").getAsString().equals("Java said:Right back atcha")));
		assertTrue(AppHarness.sentToPage().stream().anyMatch(m -> !m.has("handlerName") && m.has("data")
				&& m.get("data").getAsString().equals("Hi")));
	}

	@Test
	public void lifecycleRegistersSuspendsAndShutsDown() throws Exception {
		ActivityController<MainActivity> controller = AppHarness.launchMain();
		MainActivity main = controller.get();
		AppHarness.discover(main);
		// Discovery leaves a WifiReceiver registered. Pausing must unregister it and shut the
		// scheduler down, and termination may take a while as running tasks finish.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof WifiReceiver));

		controller.pause();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof WifiReceiver));
		java.util.concurrent.ScheduledThreadPoolExecutor scheduler = ReflectionHelpers.getField(MainActivity.topologyManager, "scheduler");
		assertTrue("suspended", scheduler.isShutdown());
		assertTrue(AppHarness.waitFor(scheduler::isTerminated, 20000));

		controller.resume();
		// Resuming creates a new scheduler, so the field is read again.
		scheduler = ReflectionHelpers.getField(MainActivity.topologyManager, "scheduler");
		assertFalse("resumed", scheduler.isShutdown());

		// The multicast lock is held while the activity runs. Destroy releases it and also empties
		// the AP map.
		WifiManager.MulticastLock lock = ReflectionHelpers.getField(main, "multicastLock");
		assertTrue(lock.isHeld());
		ApManager manager = MainActivity.topologyManager;
		controller.pause().stop().destroy();
		assertFalse(lock.isHeld());
		assertTrue(manager.apDevices.isEmpty());
	}

	@Test
	public void appLaunchReachesTheSystemLog() throws Exception {
		MainActivity main = AppHarness.launchMain().get();
		AppHarness.discover(main);
		// Both the launch entry and an AP-found entry land in the log table, read through the
		// activity's database.
		assertTrue(main.database.getLogList().stream().anyMatch(log -> log.message.equals("[BEGIN] app launch")));
		assertTrue(main.database.getLogList().stream().anyMatch(log -> log.message.startsWith("[UI][AP-FOUND]")));
	}
}
