/*
 * Robolectric tests that each drive one part of the app on its own: the analytics exception hit
 * builder, the ContextResources wrapper that activities hand out on an old SDK level, the database
 * test screen, the upgrade of a version 1 database file, and NsdHelperManager's registration and
 * discovery on its own thread. Every test starts and ends with AppHarness.resetApp, so no test
 * sees state left by another. In the NSD tests the test plays the system's part by calling the
 * listeners the NsdManager shadow recorded.
 */
package com.mivino.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import android.database.sqlite.SQLiteDatabase;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.Database.DatabaseHelper;
import com.mivino.applibrary.DeviceApi.Model.LoginManager;
import com.mivino.applibrary.MDNS.NsdHelperManager;
import com.mivino.applibrary.Model.ApConnectedDevice;
import com.mivino.applibrary.Model.ApDevice;
import com.mivino.applibrary.Model.SysLog;
import com.mivino.applibrary.Test.TestDatabseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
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
		// The expectations fix the wire format: hit type under &t, description under &exd, and the
		// fatal flag as the string "1" or "0" under &exf.
		Map<String, String> hit = new HitBuilders.ExceptionBuilder().setDescription("boom").setFatal(true).build();
		assertEquals("exception", hit.get("&t"));
		assertEquals("boom", hit.get("&exd"));
		assertEquals("1", hit.get("&exf"));
		assertEquals("0", new HitBuilders.ExceptionBuilder().setFatal(false).build().get("&exf"));

		// A null parameter name must not throw: the built map is expected to hold just one entry,
		// and the first log under the Analytics tag is expected to mention the null name.
		Map<String, String> unnamed = new HitBuilders.ExceptionBuilder().set(null, "value").build();
		assertEquals(1, unnamed.size());
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("null paramName"));
	}

	@Test
	public void legacyResourcesLoadThroughTheDrawableManagerWhileTheContextLives() throws Exception {
		// get() without setup() leaves the activity uncreated, and at the run's normal SDK level
		// its resources are expected not to be wrapped.
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).get();
		assertFalse(activity.getResources() instanceof ContextResources);
		// Forcing SDK_INT to 19 by reflection sends getResources down the legacy path; the finally
		// block sets 35 back even when an assertion fails.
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
		// setup() runs the activity through create, start and resume; its first log under the tag
		// dasd is expected to read sdasdas.
		assertNotNull(Robolectric.buildActivity(TestDatabseActivity.class).setup().get());
		assertEquals("sdasdas", ShadowLog.getLogsForTag("dasd").get(0).msg);
	}

	@Test
	public void aVersionOneDatabaseIsUpgradedToTheCurrentSchema() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The file is built by hand: apDevice has no meshId or isSentToGasso column,
		// apConnectedDevice no isChanged column, and there is no login or log table, yet the saves
		// below are expected to read back once the app has opened it.
		SQLiteDatabase old = context.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
		old.execSQL("create table network (id integer primary key autoincrement, ssid text, mac text)");
		old.execSQL("create table apDevice (id integer primary key autoincrement, networkId integer, name text, mac1 text, mac2 text, mac2g text, "
				+ "ip text, sn text, mn text, pUrl text, source integer, label text, x integer, y integer, isCCAEnabled integer, "
				+ "deviceModelType text, deviceModelNumber text, uptime real)");
		old.execSQL("create table apConnectedDevice (id integer primary key autoincrement, apId integer, ip text, mac text, label text, "
				+ "deviceType integer, x integer, y integer, isActive integer, apMac text, lastSeenDate datetime)");
		old.execSQL("create table keys(id integer primary key autoincrement, key text, value text)");
		// setVersion stores SQLite's user_version, the number SQLiteOpenHelper compares with its
		// own to decide on onUpgrade; closing lets the app open the file itself.
		old.setVersion(1);
		old.close();

		DataBase database = DataBase.getInstance();
		database.initializeInstance(context);
		ApDevice ap = new ApDevice();
		ap.networkId = 1;
		ap.mac2 = "02:AA:00:00:00:02";
		ap.meshId = "mesh-1";
		ap.isSentToGasso = 1;
		database.saveApDevice(ap);
		assertEquals("mesh-1", database.getApDevice(1, ap.mac2).meshId);
		assertEquals(1, database.getApDevice(1, ap.mac2).isSentToGasso);
		ApConnectedDevice client = new ApConnectedDevice();
		client.apId = ap.apId;
		client.isChanged = true;
		database.saveApConnectedDevice(client);
		assertTrue(database.getApConnectedDevices(1).get(0).isChanged);
		LoginManager login = LoginManager.getInstance();
		login.currentlyMeshId = "mesh-1";
		login.name = "admin";
		database.saveLogin(login);
		assertEquals("admin", database.getLogin("mesh-1").name);
		ArrayList<SysLog> logs = new ArrayList<SysLog>();
		logs.add(new SysLog("MeshHome", "upgraded", "2026-12-16T08:00:00Z", "02:BB:00:00:00:01"));
		database.saveLogList(logs);
		assertEquals("upgraded", database.getLogList().get(0).message);
	}

	@Test
	public void nsdHelperRegistersAndDiscoversTheGivenType() throws Exception {
		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		// The service type travels in the extra named "0"; the last test passes no extra and
		// expects a default type.
		Intent intent = new Intent().putExtra("0", "_companion._tcp");
		List<ApConnectedDevice> found = new ArrayList<ApConnectedDevice>();
		NsdHelperManager helper = new NsdHelperManager(RuntimeEnvironment.getApplication(), intent, found::add);
		// The helper runs on its own thread, so the test polls up to 5 s for the shadow to record
		// a discovery listener for the type.
		Thread thread = new Thread(helper);
		thread.start();
		assertTrue(AppHarness.waitFor(() -> shadowOf(nsd).getDiscoveryListeners("_companion._tcp") != null, 5000));
		// The shadow looks registered services up by listener, hence the reflective read; a
		// positive port shows a real port was registered.
		NsdServiceInfo registered = shadowOf(nsd).getRegisteredServiceInfo(ReflectionHelpers.getField(helper, "registrationListener"));
		assertEquals("_companion._tcp", registered.getServiceType());
		assertTrue(registered.getPort() > 0);

		// the system reports a peer of that type, with a trailing dot, and then resolves it
		NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_companion._tcp").get(0);
		NsdServiceInfo peer = new NsdServiceInfo();
		peer.setServiceName("MiviNo (2)");
		// The helper is expected to accept the type despite the trailing dot and ask for a
		// resolve; otherwise get(0) below finds no resolve listener.
		peer.setServiceType("_companion._tcp.");
		discovery.onServiceFound(peer);
		NsdManager.ResolveListener resolve = shadowOf(nsd).getResolveListeners(peer).get(0);
		// The host is set only now, as a resolve would, and the device is expected to take its ip
		// from the host and its label from the service name.
		peer.setHost(InetAddress.getByName("127.0.0.7"));
		resolve.onServiceResolved(peer);
		assertEquals("127.0.0.7", found.get(0).ip);
		assertEquals("MiviNo (2)", found.get(0).label);
		// Interrupting ends the helper's discovery window early; the bounded join keeps a stuck
		// helper from hanging the test.
		thread.interrupt();
		thread.join(5000);
		List<?> discovering = shadowOf(nsd).getDiscoveryListeners("_companion._tcp");
		assertTrue("discovery stopped after its window", discovering == null || discovering.isEmpty());
	}

	@Test
	public void nsdHelperBearsADiscoveryThatFailedToStart() throws Exception {
		NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
		// An empty intent carries no type, and discovery is then expected for _apple-mobdev2._tcp.
		NsdHelperManager helper = new NsdHelperManager(RuntimeEnvironment.getApplication(), new Intent(), device -> { });
		Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(helper);
		// An exception on another thread does not fail the test by itself, so the handler captures
		// it for the final assertion.
		thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
		thread.start();
		assertTrue(AppHarness.waitFor(() -> shadowOf(nsd).getDiscoveryListeners("_apple-mobdev2._tcp") != null, 5000));
		NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners("_apple-mobdev2._tcp").get(0);
		// the system forgets a listener whose start failed, then tells it
		ShadowNsdManager.reset();
		discovery.onStartDiscoveryFailed("_apple-mobdev2._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
		thread.interrupt();
		thread.join(5000);
		// Null means the run ended without throwing, even though the shadow no longer holds the
		// listener.
		assertNull("the run ends normally", failure[0]);
	}
}
