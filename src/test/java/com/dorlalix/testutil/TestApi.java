package com.dorlalix.testutil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** A stand-in for the backend API on 127.0.0.1: answers routed paths, records every request. */
public final class TestApi implements AutoCloseable {

    /**
     * authorization is null when the request had no Authorization header; json() parses again on
     * each call and throws on a body that is not a JSON object.
     */
    public record Request(String method, String path, String authorization, String rawBody) {
        public JsonObject json() { return JsonParser.parseString(rawBody).getAsJsonObject(); }
    }

    private record Reply(int status, String body) {}

    private final HttpServer server;
    /**
     * Routes are set on the test thread and read on the server's thread, hence a concurrent map.
     */
    private final Map<String, Reply> routes = new ConcurrentHashMap<>();
    /**
     * Requests are added on the server thread and read on the test thread; copy-on-write lets
     * requests() stream a stable snapshot.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private TestApi() throws IOException {
        // Port 0 lets the OS pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TestApi start() {
        try {
            return new TestApi();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public TestApi route(String path, int status, String body) {
        // Replaces any earlier reply for the same path, which is how a test switches a route from
        // 500 to 200.
        routes.put(path, new Reply(status, body));
        return this;
    }

    public List<Request> requests(String path) {
        // Matches the exact path; the query string is never part of it.
        return requests.stream().filter(r -> r.path().equals(path)).toList();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Recorded before replying, so requests to paths with no route are listed too.
        requests.add(new Request(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Authorization"),
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Reply reply = routes.getOrDefault(path, new Reply(404, "{\"error\":\"no route\"}"));
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // In HttpServer, -1 means no body, while 0 would mean a chunked body.
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() { server.stop(0); }

    /** Polls until the condition holds, failing after five seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Deletes config/dorlalix under the working directory, where the mod keeps its files. */
    public static void deleteModConfig() {
        // The path is relative, so this resolves against the working directory.
        Path dir = Path.of("config/dorlalix");
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
