/*
 * Stand-in for one mesh access point (a device that can't be had here). It listens on a loopback
 * address of its own, port 80, and answers what the app asks of an AP: SSDP M-SEARCH with the
 * LOCATION of its UPnP description, /description.xml, /topology.txt, /friendly-info.txt and
 * JSON-RPC at /cgi-bin/jsonrpc. It keeps what updates set, checks credentials and tokens, and
 * counts the bytes of its links up with its uptime. Tests and the start run it in-process.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AccessPointStandIn {
	/** The AP's JSON-RPC error codes. */
	public static final int INVALID_LOGIN = 10001;
	public static final int INVALID_TOKEN = 10002;
	private static final String SSDP_GROUP = "239.255.255.250";

	public final String ip;
	public final String mac;
	public final String mac2g;
	private final String gatewayMac;
	/** UPnP description fields; a test may remove one to make the description invalid. */
	public final Map<String, String> description = new LinkedHashMap<String, String>();
	/** Connected clients: mac -> friendly name. */
	private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final JsonObject system = new JsonObject();
	private final Map<String, JsonObject> settings = new ConcurrentHashMap<String, JsonObject>();
	private volatile String password = "";
	private volatile boolean answeringTopology = true;
	/** The minimum app version get_configuration asks for. */
	public volatile String minAppVersion = "1.0.0";
	private final long startMillis = System.currentTimeMillis();
	private HttpServer http;
	private MulticastSocket ssdp;

	/** gatewayMac is null for the gateway AP itself, else the mac of the AP it meshes with. */
	public AccessPointStandIn(String ip, String mac, String gatewayMac, String meshId, String name) {
		this.ip = ip;
		this.mac = mac;
		this.mac2g = "12" + mac.substring(2);
		this.gatewayMac = gatewayMac;
		description.put("friendlyName", name);
		description.put("manufacturer", "Stand-in");
		description.put("modelName", "Mesh AP");
		description.put("modelNumber", "Air4920");
		description.put("serialNumber", "SN" + mac.replace(":", ""));
		description.put("UDN", "uuid:" + mac);
		description.put("presentationURL", "http://" + ip + "/");
		system.addProperty("name", name);
		system.addProperty("mesh_id", meshId);
		system.addProperty("is_default_placeholder", true);
		settings.put("my_network", parse("{\"name\":\"Home\",\"password\":\"secret\",\"is_enabled\":true}"));
		settings.put("guest_network", parse("{\"name\":\"Guest\",\"password\":\"guest\",\"is_enabled\":false,\"is_timeout_enabled\":false,\"timeout_duration\":0}"));
		settings.put("energy_saving", parse("{\"plan\":[]}"));
		settings.put("stats", parse("{\"is_dc_enabled\":false,\"url\":\"N/A\"}"));
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::serve);
		http.start();
		ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(InetAddress.getByName(SSDP_GROUP));
		Thread responder = new Thread(this::answerSearches, "ssdp-" + ip);
		responder.setDaemon(true);
		responder.start();
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (ssdp != null)
			ssdp.close();
	}

	public void addClient(String clientMac, String friendlyName) {
		clients.put(clientMac, friendlyName);
	}

	public void removeClient(String clientMac) {
		clients.remove(clientMac);
	}

	/** While false, topology.txt answers 503, as an AP that stopped answering. */
	public void setAnsweringTopology(boolean answering) {
		answeringTopology = answering;
	}

	/** Every token handed out so far stops working. */
	public void expireTokens() {
		tokens.clear();
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		try (DatagramSocket reply = new DatagramSocket(new InetSocketAddress(ip, 0))) {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				// Every M-SEARCH gets an answer, whatever its ST and with no MX delay, always
				// naming upnp:rootdevice, whereas a UPnP device answers only matching searches
				// after a random wait up to MX.
				if (!request.startsWith("M-SEARCH"))
					continue;
				byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + ip
						+ "/description.xml\r\nSERVER: Linux UPnP/1.0 stand-in\r\nST: upnp:rootdevice\r\nUSN: "
						+ description.get("UDN") + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				reply.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			}
		} catch (IOException closed) {
			// stop() closed the socket
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body;
		if (path.equals("/description.xml")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
					+ "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
					+ "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n");
			for (Map.Entry<String, String> field : description.entrySet())
				xml.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</").append(field.getKey()).append(">\n");
			body = xml.append("</device>\n</root>\n").toString();
		} else if (path.equals("/topology.txt") && answeringTopology) {
			body = topology();
		} else if (path.equals("/friendly-info.txt")) {
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> client : clients.entrySet())
				text.append("type=hostinfo,ownaddr=").append(mac).append(",mac=").append(client.getKey())
						.append(",friendlyname=").append(client.getValue()).append('\n');
			body = text.toString();
		} else if (path.equals("/cgi-bin/jsonrpc") && exchange.getRequestMethod().equals("POST")) {
			body = jsonRpc(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else {
			status = path.equals("/topology.txt") ? 503 : 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String topology() {
		double uptime = (System.currentTimeMillis() - startMillis) / 1000.0;
		StringBuilder text = new StringBuilder("type=config,ownaddr=" + mac + ",ownaddr2g=" + mac2g
				+ ",devicemodel=Air4920,devicetype=AP,gw=" + (gatewayMac == null ? 1 : 0) + ",fwversion=1.2.0,uptime="
				+ uptime + ",channel=36,channel2g=6\n");
		// links carry 1 Mbit/s each way (131072 bytes a second)
		long bytes = (long) (uptime * 131072);
		if (gatewayMac != null)
			text.append(link("mesh", gatewayMac, uptime, bytes));
		for (String client : clients.keySet())
			text.append(link("sta", client, uptime, bytes));
		return text.toString();
	}

	private String link(String type, String linkMac, double uptime, long bytes) {
		return "type=" + type + ",ownaddr=" + mac + ",mac=" + linkMac + ",uptime=" + uptime + ",dev=wlan0,rxpr=300,txpr=300,rxbytes=" + bytes
				+ ",txbytes=" + bytes + ",rssi=-45,snr=40,qual=90,band=5,bss=M\n";
	}

	private String jsonRpc(String requestText) {
		JsonObject request = parse(requestText);
		JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
		String method = request.get("method").getAsString();
		JsonObject answer = new JsonObject();
		answer.add("id", request.get("id"));
		try {
			answer.add("result", call(method, params));
		} catch (RpcError e) {
			JsonObject error = new JsonObject();
			error.addProperty("code", e.code);
			error.addProperty("message", e.getMessage());
			answer.add("error", error);
		}
		return answer.toString();
	}

	private synchronized JsonElement call(String method, JsonObject params) throws RpcError {
		switch (method) {
		case "get_version":
			return parse("{\"version\":\"1.2.0\"}");
		case "get_system":
			return system.deepCopy();
		case "get_configuration":
			return parse("{\"is_box_managable\":true,\"min_app_version\":\"" + minAppVersion + "\"}");
		case "login":
			if (!"admin".equals(text(params, "username")) || !password.equals(text(params, "password")))
				throw new RpcError(INVALID_LOGIN, "Invalid login");
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			JsonObject result = new JsonObject();
			result.addProperty("token", token);
			return result;
		default:
			break;
		}
		if (!tokens.contains(text(params, "token")))
			throw new RpcError(INVALID_TOKEN, "Invalid token");
		params.remove("token");
		params.remove("type");
		if (method.equals("update_system")) {
			system.add("name", params.get("name"));
			system.addProperty("is_default_placeholder", false);
			return system.deepCopy();
		}
		if (method.equals("update_login_password")) {
			password = text(params, "password");
			return new JsonObject();
		}
		String setting = method.replaceFirst("^(get|update)_", "");
		if (!settings.containsKey(setting))
			throw new RpcError(-32601, "Method not found");
		if (method.startsWith("update_")) {
			for (Map.Entry<String, JsonElement> value : params.entrySet())
				settings.get(setting).add(value.getKey(), value.getValue());
		}
		return settings.get(setting).deepCopy();
	}

	private static String text(JsonObject params, String key) {
		return params.has(key) && !params.get(key).isJsonNull() ? params.get(key).getAsString() : null;
	}

	private static JsonObject parse(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}

	private static class RpcError extends Exception {
		final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
