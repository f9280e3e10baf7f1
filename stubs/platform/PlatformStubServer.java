// Stand-in for the mobile platforms' servers (XT, WX, DingTalk, WeLink, KccLight), which can't be
// had here: it takes the pushes on localhost and answers with message ids.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Takes a push on any path (one per platform) of the host and port of the address it is given,
 * keeps it in the inbox of each receiver with its path and a fresh message id, prints it and
 * answers {"success": true, "msgId": ...}; a push with no receivers is refused.
 */
public class PlatformStubServer {
	private final HttpServer server;
	private final Map<String, List<JSONObject>> inboxes = new HashMap<String, List<JSONObject>>();

	public PlatformStubServer(String address) throws IOException {
		URL url = new URL(address);
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				receive(exchange);
			}
		});
		server.start();
	}

	/** The messages a receiver got, oldest first. */
	public synchronized List<JSONObject> inbox(String receiver) {
		List<JSONObject> inbox = inboxes.get(receiver);
		return inbox == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(inbox);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void receive(HttpExchange exchange) throws IOException {
		JSONObject message = new JSONObject(new JSONTokener(new InputStreamReader(exchange.getRequestBody(), "UTF-8")));
		List<String> receivers = new ArrayList<String>();
		JSONArray users = message.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			if (users.optString(i).length() > 0) {
				receivers.add(users.optString(i));
			}
		}
		JSONObject reply = new JSONObject();
		if (receivers.isEmpty()) {
			reply.put("success", false).put("error", "no receivers");
		} else {
			String msgId = UUID.randomUUID().toString();
			message.put("path", exchange.getRequestURI().getPath()).put("msgId", msgId);
			for (String receiver : receivers) {
				List<JSONObject> inbox = inboxes.get(receiver);
				if (inbox == null) {
					inbox = new ArrayList<JSONObject>();
					inboxes.put(receiver, inbox);
				}
				inbox.add(message);
			}
			System.out.println("[platform stub] received " + message.toString(2));
			reply.put("success", true).put("msgId", msgId);
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(receivers.isEmpty() ? 400 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}
}
