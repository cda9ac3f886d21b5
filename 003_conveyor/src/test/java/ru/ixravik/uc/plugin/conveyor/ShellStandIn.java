/*
 * One HttpServer with a root context sends every path to handle. handle records the request, then
 * answers from the answers map. Tests fill answers with JSON keyed by "METHOD path" or by path
 * alone, then query what was called through find. The server's thread writes while the test thread
 * reads, which is why requests and answers are concurrent collections.
 */
package ru.ixravik.uc.plugin.conveyor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test stand-in for the shell (004) and for VKORD on a local port: answers the calls the conveyor makes
 * with the stored JSON for the path (or 404) and records every request for the assertions.
 */
class ShellStandIn {
    record Request(String method, String uri, String contentType, String body) {
    }

    final HttpServer server;
    final List<Request> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Source for "NEXT_ID" answers. incrementAndGet makes the first such answer 101, then 102, and
     * so on.
     */
    private final AtomicLong ids = new AtomicLong(100);

    ShellStandIn(int port) throws IOException {
        // Backlog 0 leaves the queue length to the system. A port of 0 lets the system pick one,
        // which port() then reports.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(),
                ex.getRequestHeaders().getFirst("Content-Type"), body));
        // A method-specific key wins over a path-only one, so "POST /x" overrides "/x". Keys use
        // getPath, so the query string never takes part in the lookup.
        String answer = answers.get(ex.getRequestMethod() + " " + path);
        if (answer == null) {
            answer = answers.get(path);
        }
        if ("NEXT_ID".equals(answer)) {
            answer = String.valueOf(ids.incrementAndGet());
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", path.endsWith(".js") ? "application/javascript" : "application/json");
        // A length of -1 tells HttpServer that no body follows. An unmatched path therefore gets a
        // bare 404, and an empty stored answer a bare 200.
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    List<Request> find(String method, String pathPrefix) {
        // Matches the prefix against the full URI, query included, so callers can require a
        // specific query such as actionTypeId=CONVEYOR_START.
        return requests.stream().filter(r -> r.method().equals(method) && r.uri().startsWith(pathPrefix)).toList();
    }
}
