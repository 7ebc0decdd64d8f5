/*
 * Serves HTTP on loopback at a port the system picks. One handler on "/" answers by path from
 * answers, with the status from codes, or 200 when an answer exists and 404 otherwise. It logs
 * each method and URI, plus the last body and x-api-secret header per path. The handler runs on
 * the server's thread while tests read from theirs, hence the concurrent collections.
 */
package com.melvelio.noize;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The tests' own HTTP server on 127.0.0.1: a fixed answer per path, and a log of what was asked. */
final class TestServer implements AutoCloseable {
    private final HttpServer http;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final Map<String, String> secrets = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 asks for a free port, and a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Stored even when empty, so each request overwrites the previous body for its path.
            bodies.put(path, new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String secret = ex.getRequestHeaders().getFirst("x-api-secret");
            if (secret != null) secrets.put(path, secret);
            // The URI includes the query string, which is what asked() matches against.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            byte[] out = answers.getOrDefault(path, "{\"success\":false,\"error\":\"Route inconnue\"}").getBytes(UTF_8);
            ex.sendResponseHeaders(codes.getOrDefault(path, answers.containsKey(path) ? 200 : 404), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
    }

    String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Single quotes in the answer stand for double quotes. */
    TestServer answer(String path, int code, String json) { answers.put(path, json.replace('\'', '"')); codes.put(path, code); return this; }
    TestServer answer(String path, String json) { return answer(path, 200, json); }

    /**
     * True if any logged "METHOD uri" starts with the given text.
     */
    boolean asked(String start) { for (String r : requests) if (r.startsWith(start)) return true; return false; }

    /**
     * stop(0) closes at once without waiting for exchanges in progress.
     */
    @Override public void close() { http.stop(0); }
}
