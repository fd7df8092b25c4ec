/*
 * Lazily starts one loopback HTTP server on port 8077 that serves regular files under stubs/www,
 * answers 404 for anything else, and returns request URLs. The server and latch are static, shared
 * by all tests; url() and stop() are synchronized on the class. For "slow.wav", call url() first
 * so the latch exists, then release() to let the held part go out.
 */
package com.calletor.kenangan1001;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * Serves stubs/www at the stand-in server's address (http://localhost:8077/) for the tests.
 * "slow.wav" is a 4 MiB body whose last MiB waits for release().
 */
final class TestServer {
	private static HttpServer server;
	/**
	 * Made anew by each url("slow.wav"), so release() before any such call finds null.
	 */
	private static CountDownLatch gate;

	static synchronized String url(String name) throws IOException {
		if (server == null) {
			Path root = Paths.get("stubs/www").toAbsolutePath();
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8077), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath().substring(1);
				Path file = root.resolve(path);
				// 4 << 20 is 4,194,304 zero bytes; the file on disk is not read.
				byte[] body = path.equals("slow.wav") ? new byte[4 << 20] : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						// 1 << 20 is 1,048,576 held, so 3,145,728 bytes are flushed first.
						int held = path.equals("slow.wav") ? 1 << 20 : 0;
						out.write(body, 0, body.length - held);
						out.flush();
						if (held > 0) {
							gate.await();
							out.write(body, body.length - held, held);
						}
					} catch (InterruptedException e) {
						// The held part is then never written, leaving the body short of its
						// declared length.
						Thread.currentThread().interrupt();
					}
				}
				exchange.close();
			});
			server.start();
		}
		if (name.equals("slow.wav"))
			gate = new CountDownLatch(1);
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	/** The server goes down; the next url() starts it again. */
	static synchronized void stop() {
		// A delay of 0 closes without waiting for open exchanges.
		server.stop(0);
		server = null;
	}

	static void release() {
		gate.countDown();
	}
}
