/*
 * Stand-in for the Crosswalk runtime's XWalkView (a web renderer no registry serves). It renders
 * nothing: it keeps the loaded url and the page's Java interfaces, and takes the calls that
 * MainActivity and the bridge make.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.HashMap;
import java.util.Map;

public class XWalkView extends View {
	private static final String URL_KEY = "org.xwalk.core.XWalkView.url";

	private String url;
	private boolean timersPaused;
	private final Map<String, Object> javascriptInterfaces = new HashMap<String, Object>();

	public XWalkView(Context context) {
		super(context);
	}

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the url only; unlike Crosswalk, nothing is loaded or rendered.
	 */
	public void load(String url, String content) {
		this.url = url;
	}

	public void addJavascriptInterface(Object object, String name) {
		javascriptInterfaces.put(name, object);
	}

	/**
	 * Runs no script: the callback gets null at once, where Crosswalk passes the script's result.
	 */
	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		if (callback != null)
			callback.onReceiveValue(null);
	}

	public boolean saveState(Bundle outState) {
		outState.putString(URL_KEY, url);
		return true;
	}

	public boolean restoreState(Bundle inState) {
		url = inState.getString(URL_KEY);
		return url != null;
	}

	public void pauseTimers() {
		timersPaused = true;
	}

	public void resumeTimers() {
		timersPaused = false;
	}

	public void onHide() {
		setVisibility(INVISIBLE);
	}

	public void onShow() {
		setVisibility(VISIBLE);
	}

	public void onDestroy() {
		javascriptInterfaces.clear();
		url = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}
}
