/*
 * Loads the bundled HTML page into either a Crosswalk view or the platform WebView, chosen by a
 * configuration flag, and connects it to Java through a JavaScript bridge. onCreate records the
 * wlan0 MAC address, prefers IPv4, takes a Wi-Fi multicast lock, and then either starts an update
 * check or goes straight to bridge setup. When an update check runs, onUpdateCheckCompleted
 * continues to bridge setup. setupBridgeAndHandlers builds the bridge once and hands it to the
 * shared topology manager and device API helper. It then registers named handlers the page calls
 * for key storage, app info, settings screens, browser links and exit. When the topology manager
 * reports back, the bridge is cleared and the activity is recreated, and lifecycle callbacks pass
 * pause, resume and destroy on to the Crosswalk view and the topology manager.
 */
package com.mivino.applibrary;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivino.applibrary.Database.DataBase;
import com.mivino.applibrary.DeviceApi.Model.DeviceApiRequestModel;
import com.mivino.applibrary.Model.SysLog;
import com.mivino.applibrary.Network.WifiReceiver;
import com.mivino.applibrary.Operations.TopologyCallBack;
import com.mivino.applibrary.WebviewJavaScriptBridge.WebViewJavascriptBridge;
import com.mivino.applibrary.base.BaseActivity;
import com.mivino.applibrary.util.AirLog;
import com.mivino.applibrary.util.ConfigurationFile;
import com.mivino.applibrary.util.HandlerNameEnum;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.chromium.base.CommandLine;
import org.json.JSONException;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

import tr.com.turkcellteknoloji.turkcellupdater.Message;

import unnamed.DeviceApiHandler;
import org.json.JSONObject;
import unnamed.SysLogStore;
import unnamed.ApManager;
import unnamed.UpdateChecker;

public class MainActivity extends BaseActivity implements UpdateChecker.Listener {
	/**
	 * Set only when useCrosswalk is false; otherwise it stays null.
	 */
	private WebView webView;

	/**
	 * Set only when useCrosswalk is true; the lifecycle callbacks test it for null to decide
	 * whether to forward events to Crosswalk.
	 */
	private XWalkView crosswalkView;

	/**
	 * Created only on the path where checkForUpdates actually runs an update check.
	 */
	private UpdateChecker updateChecker;

	private Context context;

	/* UpdateChecker variables */
	private boolean updateCheckCompleted;

	/* Global device variables */
	public static String wlanMacAddress;
	/**
	 * Null means the next setupBridgeAndHandlers call must build a new bridge; the topology
	 * callback and onDestroy (Crosswalk mode only) set it back to null.
	 */
	public WebViewJavascriptBridge bridge = null;

	/* Communication Managers */
	public static ApManager topologyManager = null;
	/**
	 * Static like topologyManager, so it outlives a recreate; each bridge rebuild reassigns both
	 * and gives them the new bridge.
	 */
	public static DeviceApiHandler bridgeHelper = null;

	/* DataBase */
	public DataBase database = null;

	/**
	 * Read once at construction; it decides which layout onCreate inflates and which bridge setup
	 * runs.
	 */
	public boolean useCrosswalk = ConfigurationFile.ENABLE_CROSSWALK_PROJECT;
	/**
	 * Set just before a recreate and carried through the saved bundle. The new instance's first
	 * onResume then skips topologyManager.resume() once and clears the flag.
	 */
	private boolean comeFromRecreate = false;

	/**
	 * Registered in onResume and unregistered in onPause, so it only hears connectivity changes
	 * while the activity is in the foreground.
	 */
	private final BroadcastReceiver wifiReceiver = new WifiReceiver();
	/**
	 * Acquired once in onCreate and released in onDestroy if still held.
	 */
	private WifiManager.MulticastLock multicastLock = null;
	/**
	 * Kept so onUpdateCheckCompleted, which runs later without a bundle argument, can pass the
	 * original bundle on to bridge setup.
	 */
	private Bundle savedState = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		savedState = savedInstanceState;

		// Restoring both flags lets a recreated instance skip the update check and the first
		// topology resume.
		if (savedInstanceState != null) {
			updateCheckCompleted = savedInstanceState.getBoolean("updateCheckCompleted");
			comeFromRecreate = savedInstanceState.getBoolean("isComeFromRecreate");
		}

		setContentView(R.layout.activity_main);

		/* Initialize Webview */
		final RelativeLayout baseRelativeLayout = (RelativeLayout) findViewById(R.id.relative_layout_base);
		// Only one of the two views is created; every later use depends on which one is non-null.
		if (useCrosswalk) { //XpWalk View Initialize
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.crosswalk, null);
			baseRelativeLayout.addView(layout);
			crosswalkView = (XWalkView) layout.findViewById(R.id.xwalkWebView);
		}else { // Native View initialize
			final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.nativeview, null);
			baseRelativeLayout.addView(layout);
			webView = (WebView) layout.findViewById(R.id.webView);
		}

		
		/* Get Mac Address of this device */
		wlanMacAddress = getMacAddress("wlan0");

		// The MAC address is an empty string if wlan0 is missing or has no hardware address, so
		// the log entry may carry an empty MAC.
		SysLogStore.getInstance().addLog(new SysLog(null, "[BEGIN] app launch", wlanMacAddress));
		

		/* Set IPV4 properties */
		final Properties props = System.getProperties();
		// The property only affects sockets opened after this point, so it is set before any
		// networking starts.
		props.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperties(props);

		/* Set Multicast Lock */
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// With reference counting on, each acquire needs one release; this class does exactly one
		// of each.
		multicastLock = wifi.createMulticastLock("multicastLock");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();

		AirLog.levelCode = ConfigurationFile.AIRLOG_LEVEL_CODE;
		
		// In the update-check path, bridge setup does not happen here but waits for
		// onUpdateCheckCompleted.
		checkForUpdates(savedInstanceState);
	}

	/*
	 * Get Mac Addres of the interface which is specified by the input param of
	 * "name"
	 */
	public static String getMacAddress(String name) {
		// The result stays empty when no interface matches or enumeration throws. A null name
		// matches the first interface listed.
		String mac = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// The match ignores case, so asking for "WLAN0" also selects wlan0.
				if ((name != null) && (!intf.getName().equalsIgnoreCase(name)))
					continue;
				byte[] mac_addr = intf.getHardwareAddress();
				// The loop stops at the first matching interface even if it has no hardware
				// address; a later interface with the same name is never checked.
				if (mac_addr == null)
					return "";

				StringBuilder buf = new StringBuilder();
				// Each byte becomes two upper-case hex digits and a colon, so bytes 0x0A and 0xB1
				// give "0A:B1:", which the trim below turns into "0A:B1".
				for (int idx = 0; idx < mac_addr.length; idx++)
					buf.append(String.format("%02X:", mac_addr[idx]));
				// Guards against a zero-length address, which would leave no trailing colon to
				// remove.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				mac = buf.toString();
				break;
			}
		} catch (Exception ex) {
		}
		return mac;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The Crosswalk page state goes into the same bundle, and setupCrosswalk restores it from
		// there.
		if (useCrosswalk && crosswalkView != null)
			crosswalkView.saveState(outState);

		outState.putBoolean("updateCheckCompleted", updateCheckCompleted);
		outState.putBoolean("isComeFromRecreate", comeFromRecreate);
	}

	/**
	 * The update check runs only before any check has completed and only when the launch intent
	 * names this exact class. A completed check, a null intent or a launch through another
	 * component name goes straight to setup.
	 */
	void checkForUpdates(final Bundle savedInstanceState) {
		if (updateCheckCompleted) {
			setupBridgeAndHandlers(savedInstanceState);
			return;
		}

		Intent intentFromLauncher = this.getIntent();

		if (intentFromLauncher == null) {
			setupBridgeAndHandlers(savedInstanceState);
		} else {
			String classNameFromIntent = intentFromLauncher.getComponent().getClassName();
			if (!classNameFromIntent.equals(this.getClass().getCanonicalName())) {
				setupBridgeAndHandlers(savedInstanceState);
			} else {
				// The checker gets this activity as its listener; its completion callback,
				// onUpdateCheckCompleted, then runs bridge setup.
				updateChecker = new UpdateChecker("https://updates.example/updates.json");
				updateChecker.init(this, this);
				updateChecker.setActivity(this);
				updateChecker.setListener(this);
			}
		}
	}

	/* loads the page into the native webview and creates the webview-java bridge */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setupWebViewBridge() {
		webView.getSettings().setAllowFileAccessFromFileURLs(true);

		webView.loadUrl("file:///android_asset/www/index.html");

		// Default handler passed to the bridge. It logs the data, answers the callback if one was
		// given, and then sends two messages to the page, the first one asking for a reply.
		class JsMessageHandler implements WebViewJavascriptBridge.MessageHandler {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
				Log.d("", "Received message from javascript: " + data);
				if (jsCallback != null) {
					jsCallback.callback("Java said:Right back atcha");
				}
				bridge.send("I expect a response!", new WebViewJavascriptBridge.ResponseCallback() {
					@Override
					public void callback(Object responseData) {
						Log.d("test", "Got response! " + responseData);
					}
				});
				bridge.send("Hi");
			}
		}
		bridge = new WebViewJavascriptBridge(this, webView, new JsMessageHandler());
	}

	public void setupCrosswalk(Bundle savedInstanceState) {
		// With a saved bundle the view restores its previous state. The debugging preference and
		// the command-line switch are applied only on a fresh load of the start page.
		if (savedInstanceState != null) {
			crosswalkView.restoreState(savedInstanceState);
		} else {
			XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
			CommandLine.getInstance().c("--disable-pull-to-refresh-effect");
			crosswalkView.load("file:///android_asset/www/index.html", null);
		}

		// Unlike the WebView path, no default handler is passed here.
		bridge = new WebViewJavascriptBridge(this, crosswalkView, null);
	}

	public void setupBridgeAndHandlers(Bundle savedInstanceState) {
		// The one-time work runs only while bridge is null. The topology manager and device helper
		// receive the bridge, so bridge creation must come first.
		if (bridge == null) {

			if (useCrosswalk)
				setupCrosswalk(savedInstanceState);
			else
				setupWebViewBridge();

			topologyManager = ApManager.getInstance(this);

			// Clearing bridge before the restart makes the recreated activity build a fresh bridge
			// instead of reusing this one.
			topologyManager.setTopologyCallBack(new TopologyCallBack( ) {

				@Override
				public void onResponse(String message) { 
					AirLog.Log_i("bridge set null", -8);
					bridge = null;
					restartWithMessage(message);
				}			
			});

			bridgeHelper = DeviceApiHandler.getInstance(bridge);
			topologyManager.setBridge(bridge);
			bridgeHelper.registerHandlers(bridge);

			// The UPDATEKEY and READKEY handlers and exitAppWithMessage use database, so it is set
			// before the page can call them.
			database = DataBase.getInstance();
			database.initializeInstance(this);
		}

		// The handlers below are registered on every call, whether or not the bridge was just
		// built.
		bridge.registerHandler(HandlerNameEnum.UPDATEKEY.toString(), new WebViewJavascriptBridge.MessageHandler() {

			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
				JSONObject jsonObject = null;
				try {
					// Key and value are read from the nested "data" object. A parse failure, or no
					// "data" object, writes nothing and is answered with an error.
					jsonObject = new JSONObject(data).getJSONObject("data");
				} catch (JSONException e) {
					jsCallback.callback(DeviceApiRequestModel.createErrorResponse(50002, "Request Json Does Not include data", ""));
					return;
				}

				if (jsonObject != null) {
					// Key and value write the value, key alone writes null, and no key writes
					// nothing. The reply is "success" in each of these cases.
					if (jsonObject.has("key") && jsonObject.has("value"))
						database.writeKey(jsonObject.getString("key"), jsonObject.getString("value"));
					else if (jsonObject.has("key"))
						database.writeKey(jsonObject.getString("key"), null);
				}

				// Example: {"data":{"key":"lang","value":"en"}} stores lang=en and replies
				// {"result":{"status":"success"}}.
				Map<Object, Object> responseMap = new HashMap<Object, Object>();
				responseMap.put("status", "success");

				Map<Object, Object> responseData = new HashMap<Object, Object>();
				responseData.put("result", responseMap);
				jsCallback.callback(responseData);
			}
		});

		// Start topoloy manager
		bridge.registerHandler(HandlerNameEnum.BRIDGEREADY.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
				// The topology manager starts only when the page reports that its bridge is ready;
				// the request data is echoed back as the reply.
				topologyManager.start();
				jsCallback.callback(data);
			}
		});

		// Print javascript log
		bridge.registerHandler(HandlerNameEnum.PRINTLOG.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
				// No reply is sent for log messages.
				Log.d("Companino-app", data);
			}
		});

		bridge.registerHandler(HandlerNameEnum.OPENSPEEDTEST.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
				// Opens this package if it is installed, otherwise its store page in the default
				// handler for that URL.
				String appPackageName = "org.zwanoo.android.speedtest";
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
				if (launchIntent == null)
					launchIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
				startActivity(launchIntent);
			}
		});

		// Read value from persistance by given key
		bridge.registerHandler(HandlerNameEnum.READKEY.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) {
				try {
					// Unlike UPDATEKEY, "key" is read from the top level, not from a nested "data"
					// object. Bad JSON or a missing key gets a null reply.
					JSONObject jsonObject = new JSONObject(data);
					String value = database.readKey(jsonObject.getString("key"));

					Map<Object, Object> responseMap = new HashMap<Object, Object>();
					responseMap.put("value", value);

					jsCallback.callback(responseMap);
				} catch (JSONException e) {
					jsCallback.callback(null);
				}
			}
		});

		bridge.registerHandler(HandlerNameEnum.QUITAPP.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
				// Passing null skips the toast and the one-second wait, so the task just moves to
				// the background.
				exitAppWithMessage(null);
			}
		});

		bridge.registerHandler(HandlerNameEnum.GOSETTINGSPAGE.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
				// The new-task flag starts the system settings screen in its own task.
				Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
			}
		});

		bridge.registerHandler(HandlerNameEnum.GOWIFISETTINGSPAGE.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
				Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
			}
		});

		bridge.registerHandler(HandlerNameEnum.GETAPPVERSION.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
				PackageInfo pInfo;
				try {
					// A package-name lookup failure replies null instead of a version map.
					pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					String versionName = pInfo.versionName;

					//return versionName
					Map<Object, Object> responseMap = new HashMap<Object, Object>();
					responseMap.put("appVersion", versionName);
					jsCallback.callback(responseMap);
					
				} catch (PackageManager.NameNotFoundException e) {
					jsCallback.callback(null);
				}
			}
		});

		bridge.registerHandler(HandlerNameEnum.GETAPPINFO.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {
				PackageInfo pInfo;
				try {
					String packageName  = context.getPackageName();
					pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
					String versionName = pInfo.versionName;

					//return versionName
					Map<Object, Object> responseMap = new HashMap<Object, Object>();
					responseMap.put("version", versionName);
					
					
					// A theme is added only for these two package names; any other package gets a
					// reply that holds only the version.
					if(packageName.equals("com.mivino.companionapp")){
						responseMap.put("theme", "default");
					} else if(packageName.equals("com.mivino.waooandroid")){
						responseMap.put("theme", "waoo");

					}
					
					jsCallback.callback(responseMap);
					
				} catch (PackageManager.NameNotFoundException e) {
					jsCallback.callback(null);
				}
			}
		});
		
		bridge.registerHandler(HandlerNameEnum.OPENDEFAULTBROWSER.toString(), new WebViewJavascriptBridge.MessageHandler() {
			@Override
			public void handle(String data, WebViewJavascriptBridge.ResponseCallback jsCallback) throws JSONException {



				JSONObject jsonObject;
				Map<Object, Object> responseMap = null;

				try {
					jsonObject = new JSONObject(data);
					JSONObject jsonData = null;

					// If "data" is present it must be an object, and the url is then read from it;
					// otherwise the url is read from the top level.
					if (jsonObject.has("data"))
						jsonData = jsonObject.getJSONObject("data");

					if (jsonData != null)
						jsonObject = jsonData;

					if (jsonObject.has("url")) {
						String url = jsonObject.getString("url");
						
						// http or https check
						if(!url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://"+url;
						
						// if pdf, follow google link
						if(url.endsWith(".pdf"))
							url = "https://docs.google.com/gview?embedded=true&url="+url;
						
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);

						responseMap = new HashMap<Object, Object>();
						Map<Object, Object> responseData = new HashMap<Object, Object>();
						responseData.put("status", "success");
						responseMap.put("result", responseData);
					}else{
						// A missing url and bad JSON get the same error reply with code 50002.
						responseMap = DeviceApiRequestModel.createErrorResponse(50002,"Request Json Does Not include url in Data","");	
					}
				} catch (JSONException e) {
					responseMap = DeviceApiRequestModel.createErrorResponse(50002,"Request Json Does Not include url in Data","");
				}

				jsCallback.callback(responseMap);
			}
		});

	}

	/**
	 * The toast is posted to the UI thread, and then the calling thread sleeps one second before
	 * the restart is posted. With a null message there is no toast and no wait.
	 */
	public void restartWithMessage(final String message) {
		if (message != null) {
			final Context activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Setting the flag before the restart lets onSaveInstanceState store it for the
				// new instance.
				comeFromRecreate = true;
				// recreate() exists from API 11. Older versions finish and restart the same intent
				// with transition animations turned off.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					recreate();
				} else {
					Intent intent = getIntent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			}
		});
	}

	/**
	 * The map is keyed by language code, and the entry for the stored "lang" value is shown. A
	 * language missing from the map looks up null.
	 */
	public void exitAppWithMessage(LinkedHashMap<String, String> message) {
		if (message != null) {
			String _lang = database.readKey("lang");
			// fall back to Turkish when no language is stored
			if (_lang == null)
				_lang = "tr";

			final Context activity = this;
			final String lang = _lang;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message.get(lang), Toast.LENGTH_LONG).show();
				}
			});
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Moves the whole task to the background without finishing the activity, so the page and
		// bridge stay alive.
		moveTaskToBack(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AirLog.Log_i("onPause", 2);

		if (crosswalkView != null) {
			crosswalkView.pauseTimers();
			crosswalkView.onHide();
		}

		// Pairs with the registration in onResume.
		unregisterReceiver(wifiReceiver);

		if (topologyManager != null)
			topologyManager.suspend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AirLog.Log_i("onResume", 2);

		if (crosswalkView != null) {
			crosswalkView.resumeTimers();
			crosswalkView.onShow();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(wifiReceiver, intentFilter);

		// refreshAccessPoints runs on every resume. Only resume() is skipped, and only once, right
		// after a recreate.
		if (topologyManager != null) {
			topologyManager.refreshAccessPoints();
			if (!comeFromRecreate)
				topologyManager.resume();
			else
				comeFromRecreate = false;
		}
	}

	@Override
	protected void onDestroy() {
		AirLog.Log_i("onDestroy", 2);

		if (crosswalkView != null) {
			crosswalkView.onDestroy();
			// The bridge is cleared here only in Crosswalk mode.
			bridge = null;
		}

		if (topologyManager != null)
			topologyManager.shutdown();

		// The isHeld check avoids calling release() on a reference-counted lock that is no longer
		// held, which would throw.
		if (multicastLock != null && multicastLock.isHeld())
			multicastLock.release();

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AirLog.Log_i("onActivity", 2);
		// Results and new intents are passed on only in Crosswalk mode.
		if (crosswalkView != null) {
			crosswalkView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AirLog.Log_i("onNewIntent", 2);
		if (crosswalkView != null)
			crosswalkView.onNewIntent(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// The Back key-down event still goes to the default dispatch. Every other Back event is
		// consumed and forwarded to the page as an ANDROIDBUTTON call, or dropped if there is no
		// bridge.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
			
			// send android button back info
    		Map<Object, Object> dataMap = new HashMap<Object, Object>();
            dataMap.put("buttonName", "BUTTON_BACK");

            if(bridge!=null)
            	bridge.callHandler(dataMap,HandlerNameEnum.ANDROIDBUTTON.toString(),null);        	
			
		} else
			result = super.dispatchKeyEvent(event);

		return result;
	}

	@Override
	public void finishActivity() {
		// Called through the update listener interface, and simply finishes this activity.
		finish();
	}

	// update messages are not handled here
	@Override
	public boolean handleUpdateMessage(final Message updaterMessage) {
		return false;
	}

	@Override
	public void onUpdateCheckCompleted() {
		// Setting the flag first means a later recreate skips the update check; setup uses the
		// bundle saved in onCreate.
		updateCheckCompleted = true;
		setupBridgeAndHandlers(savedState);
	}

}
