package com.mivorio.dev442089.app465876;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The machine's own server for the tracks' localhost URLs (port 8765): answers each path that a
 * test serves with its body and content type, every other path with 404.
 */
final class LocalServer implements AutoCloseable {
	static final String BASE = "http://localhost:8765";
	private final HttpServer server;

	LocalServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.start();
	}

	LocalServer serve(String path, final String contentType, final byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	LocalServer serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
