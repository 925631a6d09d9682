package com.telnono.homepainter;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' update server on 127.0.0.1, reached as AppUpdater's ServerUrl through the JVM's http
 * proxy settings: Check and Compare answer what the test sets, other paths the files it sets.
 */
class UpdateServer {
	final HttpServer server;
	volatile String check = "\"false\"";
	volatile String compare = "[]";
	final Map<String, String> files = new ConcurrentHashMap<>();
	/** Each request's path and body. */
	final List<String> requests = new CopyOnWriteArrayList<>();

	UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			// Compare's answer is a JSON string holding the list.
			String answer = path.equals("/Updater/Check") ? check
					: path.equals("/Updater/Compare") ? "\"" + compare.replace("\"", "\\\"") + "\"" : files.get(path);
			byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
