/*
 * Drives the whole app end to end under Robolectric. It prepares the harness, starts the launcher
 * activity, waits for the splash to hand off to MainActivity and for its bridge to exist, then
 * replays a page script against that bridge. A script line is either a handler call, whose answer
 * and started activities are printed, or a wait that keeps printing outgoing messages. The printed
 * counter is shared between printMessages calls, so each message sent to the page is printed once
 * and in order.
 */
package com.mivino.applibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start (README): launches the app under Robolectric as Android does, with the stand-ins, and
 * plays a page file of lines "HANDLERNAME {json payload}" and "wait SECONDS" (-Dpage=FILE) through
 * the bridge's page-side entry point. It prints each call with its answer and every message the
 * app sends to the page. Run only when named: mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Index of the next unprinted entry in AppHarness.sentToPage(). It only grows, so no message
	 * is printed twice across calls.
	 */
	private int printed = 0;

	@Test
	public void start() throws Exception {
		AppHarness.prepare();
		System.out.println("[start] stand-ins up: vendor 127.0.0.1:80/443, APs 127.0.0.2 (gateway) and 127.0.0.3; Wi-Fi "
				+ AppHarness.SSID + " via " + AppHarness.GATEWAY_MAC);

		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		System.out.println("[start] launcher intent started " + launcher.getComponent().getClassName());
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand the started intent out. waitFor polls until
		// the splash has started an activity or five seconds pass.
		AppHarness.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 5000);
		System.out.println("[start] splash gave way to " + next[0].getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		// bridge stays null until the main activity's update check finishes, so the script must
		// not start earlier.
		AppHarness.waitFor(() -> main.bridge != null, 10000);
		WebView webView = main.findViewById(R.id.webView);
		System.out.println("[start] update check completed; page loaded: " + shadowOf(webView).getLastLoadedUrl());

		// The script path comes from the page system property, and falls back to the file under
		// stubs when none is given.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("page", "stubs/page.txt")), StandardCharsets.UTF_8);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// Splits only once, so the JSON payload keeps its inner spaces. For example, 'LOGIN
			// {"a": 1}' gives handler LOGIN and payload '{"a": 1}'.
			String[] parts = line.split("\\s+", 2);
			if (parts[0].equals("wait")) {
				// Fractional seconds work: wait 1.5 puts the end time 1500 ms ahead.
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(parts[1]) * 1000);
				while (System.currentTimeMillis() < end) {
					// A condition that is never true makes waitFor idle for 200 ms, after which
					// anything sent meanwhile is printed. The loop ends on the clock, not on any
					// message.
					AppHarness.waitFor(() -> false, 200);
					printMessages();
				}
				continue;
			}
			// A handler line without a payload is called with an empty JSON object.
			String payload = parts.length > 1 ? parts[1] : "{}";
			System.out.println("[page] -> " + parts[0] + " " + payload);
			JsonElement answer = AppHarness.call(main.bridge, parts[0], payload);
			System.out.println("[page] <- " + parts[0] + " answer: " + answer);
			// Drains every activity the call started, so none is left over to be printed under the
			// next line.
			for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null;)
				System.out.println("[app] started " + started.getAction() + " " + started.getDataString());
			printMessages();
		}
		for (String registration : AppHarness.vendor.registrations)
			System.out.println("[vendor] registration received: " + registration);
		AppHarness.resetApp();
	}

	/**
	 * Prints messages with a handlerName, or those with neither handlerName nor responseId.
	 * Replies carrying responseId are skipped, since call already returned and printed their
	 * answer.
	 */
	private void printMessages() {
		List<JsonObject> sent = AppHarness.sentToPage();
		for (; printed < sent.size(); printed++) {
			JsonObject message = sent.get(printed);
			if (message.has("handlerName"))
				System.out.println("[app -> page] " + message.get("handlerName").getAsString() + " " + message.get("data"));
			else if (!message.has("responseId"))
				System.out.println("[app -> page] (no handler) " + message);
		}
	}
}
