/*
 * Lazy singleton holding one OkHttpClient that posts JSON and returns the status and body as
 * strings in a map. Callers get the instance through getHttpsSecureOperation and then call
 * sendInfoToServer, which blocks until the whole body has been read.
 */
package com.mivino.applibrary.OkHttp;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts JSON to the vendor servers over HTTPS, trusting what the platform trusts.
 */
public class HttpsSecureOperation {
	/**
	 * Created on first use, under the class lock, in getHttpsSecureOperation.
	 */
	private static HttpsSecureOperation instance = null;
	private final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * synchronized so that two threads asking at the same time cannot build two instances.
	 */
	public static synchronized HttpsSecureOperation getHttpsSecureOperation() {
		if (instance == null)
			instance = new HttpsSecureOperation();
		return instance;
	}

	/**
	 * Returns the answer as {"responseCode": status, "value": body}.
	 */
	public Map<String, String> sendInfoToServer(String url, String json) throws NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException, KeyManagementException, IOException, CertificateException {
		Request request = new Request.Builder().url(url)
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build();
		Response response = httpClient.newCall(request).execute();
		Map<String, String> result = new HashMap<String, String>();
		// The status is stored as decimal text, for example "200", so callers have to parse it
		// back before comparing.
		result.put("responseCode", Integer.toString(response.code()));
		// Any status, error codes included, keeps its body here; reading it as a string consumes
		// the body.
		result.put("value", response.body().string());
		return result;
	}
}
