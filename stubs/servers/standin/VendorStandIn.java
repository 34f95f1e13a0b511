/*
 * Stand-in for the vendor's servers (they can't be had here). One small server on 127.0.0.1,
 * HTTP on port 80 and HTTPS on port 443 (certificate in stubs/vendor-keystore.p12), answering by
 * host name: the two connectivity checks, the mobile API (sendMail hands out an activation code
 * and remembers it for the email; getURL gives the remote URL of an email that has one; both
 * answer error 902 for an address without "@"), the registration server (keeps what it is sent)
 * and the update config (stubs/updates.json). The app reaches it through stubs/hosts and
 * stubs/vendor-truststore.p12, given to the JVM as settings.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorStandIn {
	private static final char[] PASSWORD = "standin".toCharArray();

	/** Every registration body companionapp2.vendor.example was sent, in order. */
	public final List<String> registrations = new CopyOnWriteArrayList<String>();
	private final Map<String, String> activationCodes = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();
	private volatile String updateConfig = null;
	private HttpServer http;
	private HttpsServer https;

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/vendor-keystore.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", this::serve);
			server.start();
		}
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** Serves this config instead of stubs/updates.json; null goes back to the file. */
	public void setUpdateConfig(String json) {
		updateConfig = json;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String body = null;
		if (path.equals("/ci.txt") && host.equals("connectivity.vendor.example")) {
			body = "Vendor Connected\n";
		} else if (path.equals("/ci.txt") && host.equals("connectivity-check.example")) {
			body = "Gateway Connected\n";
		} else if (path.equals("/updates.json") && host.equals("updates.example")) {
			body = updateConfig != null ? updateConfig : new String(Files.readAllBytes(Paths.get("stubs/updates.json")), StandardCharsets.UTF_8);
		} else if (path.equals("/api/") && host.equals("mobileapp2.vendor.example")) {
			body = api(request);
		} else if (host.equals("companionapp2.vendor.example") && exchange.getRequestMethod().equals("POST")) {
			registrations.add(request);
			body = "{}";
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String api(String request) {
		JsonArray answers = new JsonArray();
		for (JsonElement element : JsonParser.parseString(request).getAsJsonObject().getAsJsonArray("commands")) {
			JsonObject command = element.getAsJsonObject();
			JsonObject parameters = command.getAsJsonObject("parameters");
			String email = parameters.has("email") ? parameters.get("email").getAsString() : "";
			JsonObject answer = new JsonObject();
			String name = command.get("name").getAsString();
			if (name.equals("sendMail") && email.contains("@")) {
				String code = String.format("%06d", random.nextInt(1000000));
				activationCodes.put(email, code);
				answer.addProperty("key", code);
			} else if ((name.equals("sendMail") || name.equals("getURL")) && !email.contains("@")) {
				answer.addProperty("error", "902");
			} else if (name.equals("getURL") && activationCodes.containsKey(email)) {
				answer.addProperty("url", "https://remote.vendor.example/" + activationCodes.get(email));
				answer.addProperty("code", activationCodes.get(email));
			} else if (name.equals("getURL")) {
				answer.addProperty("code", "901");
			} else {
				answer.addProperty("error", "900");
			}
			answers.add(answer);
		}
		return answers.toString();
	}
}
