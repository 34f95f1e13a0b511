package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() throws Exception {
		AppHarness.resetApp();
		AppHarness.startStandIns();
		AppHarness.connectWifi(AppHarness.SSID, AppHarness.GATEWAY_MAC);
	}

	@After
	public void tearDown() {
		AppHarness.resetApp();
	}

	@Test
	public void launcherStartsSplashWhichReachesMainWithPageAndBridge() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Intent[] next = new Intent[1];
		assertTrue(AppHarness.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 5000));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		assertTrue(AppHarness.waitFor(() -> main.bridge != null, 10000));
		assertEquals("file:///android_asset/www/index.html", shadowOf(main.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("1.0.0", AppHarness.call(main.bridge, "GETAPPVERSION", "{}").getAsJsonObject().get("appVersion").getAsString());
	}
}
