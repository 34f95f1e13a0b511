package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.mivino.applibrary.MDNS.NsdHelperManager;
import com.mivino.applibrary.Test.TestDatabseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import unnamed.ContextResources;
import unnamed.HitBuilders;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	@Before
	public void setUp() {
		AppHarness.resetApp();
	}

	@After
	public void tearDown() {
		AppHarness.resetApp();
	}

	@Test
	public void exceptionHitCarriesItsParameters() {
		Map<String, String> hit = new HitBuilders.ExceptionBuilder().setDescription("boom").setFatal(true).build();
		assertEquals("exception", hit.get("&t"));
		assertEquals("boom", hit.get("&exd"));
		assertEquals("1", hit.get("&exf"));
		assertEquals("0", new HitBuilders.ExceptionBuilder().setFatal(false).build().get("&exf"));

		Map<String, String> unnamed = new HitBuilders.ExceptionBuilder().set(null, "value").build();
		assertEquals(1, unnamed.size());
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("null paramName"));
	}

	@Test
	public void legacyResourcesLoadThroughTheDrawableManagerWhileTheContextLives() throws Exception {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).get();
		assertFalse(activity.getResources() instanceof ContextResources);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			Resources resources = activity.getResources();
			assertTrue(resources instanceof ContextResources);
			assertSame(resources, activity.getResources());
			assertNotNull(resources.getDrawable(android.R.drawable.btn_default));
			((WeakReference<?>) ReflectionHelpers.getField(resources, "contextRef")).clear();
			assertNotNull(resources.getDrawable(android.R.drawable.btn_default));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void databaseTestScreenRunsToItsEnd() {
		assertNotNull(Robolectric.buildActivity(TestDatabseActivity.class).setup().get());
		assertEquals("sdasdas", ShadowLog.getLogsForTag("dasd").get(0).msg);
	}

	@Test
	public void nsdHelperRegistersAndDiscoversTheGivenType() throws Exception {
		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		Intent intent = new Intent().putExtra("0", "_companion._tcp");
		NsdHelperManager helper = new NsdHelperManager(RuntimeEnvironment.getApplication(), intent, device -> { });
		Thread thread = new Thread(helper);
		thread.start();
		assertTrue(AppHarness.waitFor(() -> shadowOf(nsd).getDiscoveryListeners("_companion._tcp") != null, 5000));
		NsdServiceInfo registered = shadowOf(nsd).getRegisteredServiceInfo(ReflectionHelpers.getField(helper, "registrationListener"));
		assertEquals("_companion._tcp", registered.getServiceType());
		assertTrue(registered.getPort() > 0);
		thread.interrupt();
		thread.join(5000);
		List<?> discovering = shadowOf(nsd).getDiscoveryListeners("_companion._tcp");
		assertTrue("discovery stopped after its window", discovering == null || discovering.isEmpty());
	}
}
