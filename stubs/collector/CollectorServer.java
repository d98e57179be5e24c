/*
 * Stand-in for the event collector server, on the test class path only: an HTTP server on
 * 127.0.0.1 (JDK's com.sun.net.httpserver) that keeps each uploaded body under its
 * X-GarroRel-FileID header, with the request's headers, and answers with the status and JSON body
 * its caller set (200 and {} unless told otherwise).
 */
package collector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CollectorServer implements AutoCloseable {
	private final HttpServer server;
	public final Map<String, byte[]> bodies = new LinkedHashMap<String, byte[]>();
	public final Map<String, Headers> headers = new LinkedHashMap<String, Headers>();
	private volatile int status = 200;
	private volatile String reply = "{}";

	public CollectorServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String fileId = exchange.getRequestHeaders().getFirst("X-GarroRel-FileID");
			synchronized (this) {
				bodies.put(fileId, body);
				headers.put(fileId, exchange.getRequestHeaders());
			}
			byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ac";
	}

	public void answer(int status, String reply) {
		this.status = status;
		this.reply = reply;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
