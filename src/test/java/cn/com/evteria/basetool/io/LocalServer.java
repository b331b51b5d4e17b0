/*
 * Serves canned answers to the tests and records each request line, plus the last headers and
 * body, from HttpServer's handler thread. The fields are volatile or copy-on-write, so the test
 * thread sees those writes. Tests set status, body and dropNext before sending, and proxyTo lets
 * the server stand in for a proxy by pointing http.proxyHost and http.proxyPort at it.
 */
package cn.com.evteria.basetool.io;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on 127.0.0.1 that answers every path and remembers what it was sent. */
final class LocalServer implements AutoCloseable {
	final List<String> requests = new CopyOnWriteArrayList<String>();
	volatile Headers lastHeaders;
	volatile String lastBody;
	volatile int status = 200;
	volatile String body = "hello";
	/** How many of the next requests are cut off with no answer. */
	volatile int dropNext;
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, which port() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The URI is recorded as received: a bare path for a direct request and an absolute URL
		// for a proxied one.
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		lastHeaders = exchange.getRequestHeaders();
		// The body is read before any drop, so lastBody is set even for a request that gets cut
		// off.
		lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (dropNext > 0) {
			dropNext--;
			// Throwing out of the handler ends the exchange without a response, so the client's
			// read fails.
			throw new IOException("cut off");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A port on 127.0.0.1 that nothing listens on. */
	static int closedPort() throws IOException {
		// The socket is closed on return, so the port is left with nothing listening and
		// connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	/** Points the JVM's HTTP proxy at a port on 127.0.0.1, or clears it when port is 0. */
	static void proxyTo(int port) {
		if (port == 0) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		} else {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
