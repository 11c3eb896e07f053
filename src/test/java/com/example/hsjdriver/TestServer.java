/*
 * In-process JDK HttpServer that stands in for the app's backend during tests. The constructor
 * binds a free localhost port, starts serving, and points AppInfo.baseUrl at it, so it must be
 * built before the app makes URLs. Every request is recorded with its path, body and decoded form
 * fields. The reply is then chosen by exact path from the map filled by reply(). Tests set
 * replies, run the app, read the recorded requests back with to(), and end with stop().
 */
package com.example.hsjdriver;

import com.example.hsjdriver.app.AppInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server in the tests: answers each path with the JSON the test gives and records what the
 * app sent. AppInfo.baseUrl points at it while it runs.
 */
public class TestServer {

	public static class Request {
		public final String path;
		public final String body;
		public final Map<String, String> form = new HashMap<String, String>();

		Request(String path, String type, String body) {
			this.path = path;
			this.body = body;
			// Only url-encoded bodies are parsed; any other content type leaves form empty.
			for (String pair : type.startsWith("application/x-www-form-urlencoded") ? body.split("&") : new String[0]) {
				// The split limit of 2 keeps any later '=' inside the value, so "a=b=c" gives key
				// a and value "b=c". A pair without '=' is dropped, and a repeated key keeps its
				// last value.
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
		}
	}

	/**
	 * The handler adds entries on the server's thread while the test thread reads them. A
	 * copy-on-write list lets the test iterate without locking.
	 */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, String> replies = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The "/" context matches every path, so all requests reach this one handler.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(new Request(path, exchange.getRequestHeaders().getFirst("Content-Type"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// The reply is looked up when the request arrives, so reply() affects only later
			// requests. A path with no reply gets "{}".
			byte[] reply = replies.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			// Sending the exact length gives a fixed-length body rather than a chunked one.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		AppInfo.baseUrl = "http://localhost:" + server.getAddress().getPort();
	}

	public void reply(String path, String json) {
		replies.put(path, json);
	}

	/** The requests to path so far, oldest first. */
	public List<Request> to(String path) {
		// The result is a new list filtered by exact path. Requests recorded afterwards do not
		// change it.
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	public void stop() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}
}
