/*
 * Runs a JDK HttpServer on the loopback address so that SDK upload URLs can point at it and tests
 * can read what was sent. The handler decodes each body and appends it to one list. await, bodies
 * and the handler all lock that same list, and the handler wakes any waiter after each append.
 * close stops the server without delay.
 */
package com.belsalix.app.guandan;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** The test's own HTTP receiver on 127.0.0.1 (ephemeral port): keeps each request body as text. */
public final class LocalReceiver implements AutoCloseable {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();

    public LocalReceiver() throws IOException {
        // Port 0 asks for any free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            // Bodies sent gzip-compressed are unpacked, so tests can search them as plain text.
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            synchronized (bodies) {
                bodies.add(out.toString(StandardCharsets.UTF_8));
                bodies.notifyAll();
            }
            // A length of -1 means no response body, and close then ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits up to ms for the first body that contains text, or null. */
    public String await(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (bodies) {
            while (true) {
                // All stored bodies are checked before each wait, so a body that arrived earlier
                // is found at once.
                for (String body : bodies) {
                    if (body.contains(text)) return body;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                // The wait releases the lock so the handler can append. The time left is computed
                // again after every wakeup, so wakeups from unrelated bodies never extend the
                // deadline.
                bodies.wait(left);
            }
        }
    }

    public List<String> bodies() {
        synchronized (bodies) {
            // A copy is returned so callers can iterate it without holding the lock.
            return new ArrayList<>(bodies);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
