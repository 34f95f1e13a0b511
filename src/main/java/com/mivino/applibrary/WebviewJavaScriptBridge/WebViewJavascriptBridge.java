/*
 * Two-way message channel between a page in a WebView or an XWalkView and Java handlers. JSON from
 * the page arrives at handleMessageFromJs. If it carries a responseId, it completes a pending Java
 * callback; otherwise a handler is picked by handlerName, or defaultHandler when there is none,
 * and given a callback that answers under the page's callbackId. Outgoing calls and answers both
 * go through dispatch, which serialises with gson and evaluates the script on the UI thread.
 * responseCallbacks, keyed by ids from uniqueId, is the state the two directions share.
 */
package com.mivino.applibrary.WebviewJavaScriptBridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

/**
 * Joins the page and Java. The page posts {"handlerName", "data", "callbackId"} or
 * {"responseId", "responseData"} to handleMessageFromJs; Java answers and calls the page's
 * handlers through WebViewJavascriptBridge._handleMessageFromJava on the page.
 */
public class WebViewJavascriptBridge {
	private static final String TAG = "WebViewJavascriptBridge";
	private static final String INTERFACE_NAME = "_WebViewJavascriptBridge";

	/** Set when the page loads again after its first load. */
	public static boolean isRefresh = false;

	public interface MessageHandler {
		/** data is the JSON text of the page's payload. */
		void handle(String data, ResponseCallback jsCallback) throws JSONException;
	}

	public interface ResponseCallback {
		void callback(Object data);
	}

	/**
	 * Converts org.json values by reparsing their JSON text, so Gson nests them as real JSON
	 * rather than serialising their internal fields.
	 */
	private static final JsonSerializer<Object> ORG_JSON = (src, type, context) -> JsonParser.parseString(src.toString());
	/**
	 * serializeNulls keeps null members in the output, and JSONObject.NULL is written as a JSON
	 * null.
	 */
	private final Gson gson = new GsonBuilder().serializeNulls()
			.registerTypeHierarchyAdapter(JSONObject.class, ORG_JSON)
			.registerTypeHierarchyAdapter(JSONArray.class, ORG_JSON)
			.registerTypeAdapter(JSONObject.NULL.getClass(), (JsonSerializer<Object>) (src, type, context) -> JsonNull.INSTANCE)
			.create();

	private final Activity activity;
	private WebView webView;
	private XWalkView crosswalkView;
	private final MessageHandler defaultHandler;
	/**
	 * Concurrent maps, because page calls reach handleMessageFromJs on a thread other than the
	 * ones Java code may use to register handlers or send.
	 */
	private final Map<String, MessageHandler> messageHandlers = new ConcurrentHashMap<String, MessageHandler>();
	/**
	 * Pending Java callbacks by id. Each is removed when its answer arrives, so an answer is
	 * delivered at most once, and an id that is never answered stays in the map.
	 */
	private final Map<String, ResponseCallback> responseCallbacks = new ConcurrentHashMap<String, ResponseCallback>();
	/**
	 * incrementAndGet starts the ids at java_cb_1, unique within this bridge instance.
	 */
	private final AtomicLong uniqueId = new AtomicLong();
	private boolean pageLoaded = false;

	public WebViewJavascriptBridge(Activity activity, WebView webView, MessageHandler handler) {
		this.activity = activity;
		this.webView = webView;
		this.defaultHandler = handler;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this, INTERFACE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The first finished load only sets pageLoaded; every later load sets the static
				// isRefresh, which all bridges share.
				if (pageLoaded)
					isRefresh = true;
				pageLoaded = true;
			}
		});
	}

	public WebViewJavascriptBridge(Activity activity, XWalkView crosswalkView, MessageHandler handler) {
		this.activity = activity;
		this.crosswalkView = crosswalkView;
		this.defaultHandler = handler;
		// This constructor installs no page client, so pageLoaded and isRefresh never change on
		// this path.
		crosswalkView.addJavascriptInterface(this, INTERFACE_NAME);
	}

	public void registerHandler(String handlerName, MessageHandler handler) {
		// Registering the same name again replaces the earlier handler.
		messageHandlers.put(handlerName, handler);
	}

	public void send(String data) {
		send(data, null);
	}

	public void send(String data, ResponseCallback responseCallback) {
		callHandler(data, null, responseCallback);
	}

	public void callHandler(Object data, String handlerName, ResponseCallback responseCallback) {
		JsonObject message = new JsonObject();
		// Null data becomes JsonNull, and because this gson serialises nulls it still appears as
		// "data":null.
		message.add("data", gson.toJsonTree(data));
		if (handlerName != null)
			message.addProperty("handlerName", handlerName);
		if (responseCallback != null) {
			// The callback is stored before dispatch, so even a fast answer finds it.
			String callbackId = "java_cb_" + uniqueId.incrementAndGet();
			responseCallbacks.put(callbackId, responseCallback);
			message.addProperty("callbackId", callbackId);
		}
		dispatch(message);
	}

	/**
	 * The page's entry point: a message from the page, as JSON text.
	 */
	@JavascriptInterface
	@org.xwalk.core.JavascriptInterface
	public void handleMessageFromJs(String json) throws JSONException {
		JSONObject message = new JSONObject(json);
		// A message with responseId answers an earlier Java call and never reaches a handler; an
		// unknown or already answered id is dropped.
		if (message.has("responseId")) {
			ResponseCallback responseCallback = responseCallbacks.remove(message.getString("responseId"));
			if (responseCallback != null)
				responseCallback.callback(message.opt("responseData"));
			return;
		}
		ResponseCallback jsCallback = null;
		if (message.has("callbackId")) {
			final String callbackId = message.getString("callbackId");
			// The answer echoes the page's callbackId as responseId so the page can match it;
			// without a callbackId, the handler receives null.
			jsCallback = new ResponseCallback() {
				@Override
				public void callback(Object data) {
					JsonObject response = new JsonObject();
					response.addProperty("responseId", callbackId);
					response.add("responseData", gson.toJsonTree(data));
					dispatch(response);
				}
			};
		}
		// data is handed on as text: an object or array prints as JSON, and a string as its plain
		// content without quotes.
		String data = message.has("data") ? message.get("data").toString() : null;
		MessageHandler handler = message.has("handlerName") ? messageHandlers.get(message.getString("handlerName")) : defaultHandler;
		// An unknown name, or a null defaultHandler, is logged and dropped, and the page's
		// callback never gets an answer.
		if (handler == null) {
			Log.w(TAG, "no handler for " + json);
			return;
		}
		handler.handle(data, jsCallback);
	}

	private void dispatch(JsonElement message) {
		String json = gson.toJson(message);
		// Every outgoing message is logged with this prefix; AppHarness.sentToPage reads these log
		// lines to learn what the page was sent.
		Log.d(TAG, "to page: " + json);
		final String script = "WebViewJavascriptBridge._handleMessageFromJava(" + json + ");";
		// Script evaluation has to run on the UI thread, while dispatch may be called from the
		// page's bridge thread or from any worker.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// webView is set only by the WebView constructor, so null means this bridge was
				// built for crosswalkView.
				if (webView != null)
					webView.evaluateJavascript(script, null);
				else
					crosswalkView.evaluateJavascript(script, null);
			}
		});
	}
}
