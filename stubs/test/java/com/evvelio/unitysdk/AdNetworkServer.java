// Stand-in for the ad network's server, which can't be had here: an HTTP server on loopback for the
// tests and the example. It answers app details by package name from the table it is given (404
// for an unknown one), keeps the heatmap bodies posted to it, and serves the files of a folder.
package com.evvelio.unitysdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AdNetworkServer {
	public final List<String> heatmapPosts = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	// apps: package name to {title, description}
	public AdNetworkServer(final Map<String, String[]> apps, final File files) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/getappdata/details/", exchange -> {
			String[] app = apps.get(exchange.getRequestURI().getPath().substring("/getappdata/details/".length()));
			answer(exchange, app == null ? null : ("{\"title\":" + JSONObject.quote(app[0])
					+ ",\"description\":" + JSONObject.quote(app[1]) + "}").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/heatmap/", exchange -> {
			heatmapPosts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(exchange, new byte[0]);
		});
		server.createContext("/files/", exchange -> {
			File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
			answer(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
		});
		server.start();
	}

	// the address the plugin's server settings are pointed at
	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// 200 with the body, or 404 for none
	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
