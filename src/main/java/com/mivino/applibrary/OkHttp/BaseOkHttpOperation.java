/*
 * Static helpers that run blocking HTTP calls on one OkHttpClient shared by all callers, so they
 * have to be called off the UI thread.
 */
package com.mivino.applibrary.OkHttp;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class BaseOkHttpOperation {
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * One client for the whole process, so connections are pooled and reused between calls.
	 */
	private static final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * GETs the url; retries is how many more tries follow a failed one. Never null: a failure
	 * leaves a non-200 status.
	 */
	public static BaseOkHttpItem getResponse(String url, int retries) {
		BaseOkHttpItem item = new BaseOkHttpItem();
		// With retries 0 the loop runs once; with retries 2, up to three requests go out, stopping
		// at the first 200.
		for (int attempt = 0; attempt <= retries; attempt++) {
			try {
				Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
				item.responseStatus = response.code();
				// A non-200 answer keeps its status and body, so when every try gets a non-200
				// answer, the last answer's values are returned.
				item.response = response.body().string();
				if (item.responseStatus == 200)
					break;
			} catch (IOException e) {
				// An IOException resets both fields, so a last try that throws shows status 0 and
				// an empty body, even when an earlier try got a response.
				item.responseStatus = 0;
				item.response = "";
			}
		}
		return item;
	}

	/**
	 * POSTs the JSON text and returns the answer's body.
	 */
	public static String getResponseFromJsonApi(String url, String json) throws IOException {
		Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
		return httpClient.newCall(request).execute().body().string();
	}
}
