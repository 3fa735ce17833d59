// A stand-in for the ad server (see the class comment below and the README).
package com.syrodex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the ad server, for tests and the example: a small HTTP server on 127.0.0.1.
 * POST /ad_request answers the file "<app>.json" of the ads folder (the request's app form
 * parameter), or {"status":"error"} when there is none. GET of another path serves the file of
 * that name from the ads folder, or an empty 200 (tracking URLs). POST to another path answers an
 * empty 200. In served text files "{{SERVER}}" becomes baseUrl(). Each request is printed and kept
 * as one line: "METHOD /path params-or-body".
 *
 * Start: java stubs/adserver/com/syrodex/stub/StubAdServer.java PORT [ADS_FOLDER]
 */
public class StubAdServer {
	private final File adDir;
	private final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	public StubAdServer(File adDir) {
		this.adDir = adDir;
	}

	/** Listens on 127.0.0.1 at the port; 0 takes any free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** A copy of the request log, one line a request. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			boolean post = "POST".equalsIgnoreCase(method);
			boolean form = post && (contentType == null || contentType.contains("form-urlencoded"));
			Map<String, String> params = parseForm(post ? (form ? body : "") : exchange.getRequestURI().getRawQuery());
			String detail = (post && !form) ? body : join(params);
			String line = (method + " " + path + (detail.isEmpty() ? "" : " " + detail)).replaceAll("[\r\n]+", " ");
			synchronized (requests) {
				requests.add(line);
			}
			System.out.println(line);

			if (post && "/ad_request".equals(path)) {
				File file = new File(adDir, params.get("app") + ".json");
				if (params.get("app") != null && file.isFile()) {
					send(exchange, file);
				} else {
					send(exchange, "application/json", "{\"status\":\"error\"}".getBytes(StandardCharsets.UTF_8));
				}
			} else if (!post && new File(adDir, path).isFile()) {
				send(exchange, new File(adDir, path));
			} else {
				exchange.sendResponseHeaders(200, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private void send(HttpExchange exchange, File file) throws IOException {
		String name = file.getName();
		String type = name.endsWith(".json") ? "application/json" : URLConnection.guessContentTypeFromName(name);
		if (type == null) {
			type = name.endsWith(".js") ? "application/javascript" : "application/octet-stream";
		}
		byte[] data = Files.readAllBytes(file.toPath());
		if (type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("javascript")) {
			data = new String(data, StandardCharsets.UTF_8).replace("{{SERVER}}", baseUrl()).getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, type, data);
	}

	private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(data);
		}
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String join(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java StubAdServer.java PORT [ADS_FOLDER]");
			System.exit(2);
		}
		// By default the ads folder beside this file's package tree (stubs/adserver/ads).
		File source = new File(System.getProperty("jdk.launcher.sourcefile", "stubs/adserver/com/syrodex/stub/StubAdServer.java"));
		File adDir = args.length > 1 ? new File(args[1])
				: new File(source.getAbsoluteFile().getParentFile().getParentFile().getParentFile().getParentFile(), "ads");
		StubAdServer stub = new StubAdServer(adDir);
		stub.start(Integer.parseInt(args[0]));
		System.out.println("StubAdServer at " + stub.baseUrl() + " serving " + adDir);
	}
}
