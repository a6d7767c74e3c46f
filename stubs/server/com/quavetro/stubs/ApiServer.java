/*
 * Stand-in for the QuaveTro back end, which cannot be had here: a small HTTP server on localhost
 * that serves the made-up catalogue under stubs/data (app configuration, channel configurations,
 * logos, thumbnails and the more page) and takes the share form posted to /share, answering 200 to
 * a complete form and 400 otherwise. A request without a cookie is given a session cookie.
 */
package com.quavetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ApiServer {
    /** The port that the app's remote_config names. */
    public static final int PORT = 8317;
    private static final String[] SHARE_FIELDS = {"app", "title", "thumbnail", "video", "path"};

    private final Path root;
    private final HttpServer server;
    private final List<Map<String, String>> shares = new ArrayList<>();
    private volatile CountDownLatch channelsHeld = new CountDownLatch(0);

    public ApiServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/share", this::takeShare);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds the answers to channel configurations (for at most 15 s) until they are released. */
    public void holdChannels() {
        channelsHeld = new CountDownLatch(1);
    }

    public void releaseChannels() {
        channelsHeld.countDown();
    }

    /** The share forms taken so far. */
    public synchronized List<Map<String, String>> getShares() {
        return new ArrayList<>(shares);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestHeaders().containsKey("Cookie")) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + System.nanoTime());
        }
        if (exchange.getRequestURI().getPath().startsWith("/channels/")) {
            try {
                channelsHeld.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
        } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
        }
    }

    private void takeShare(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        for (String field : SHARE_FIELDS) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                reply(exchange, 400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        synchronized (this) {
            shares.add(form);
        }
        reply(exchange, 200, "application/json", "{\"shared\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server on its own, serving the folder given (default stubs/data). */
    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        apiServer.start();
        System.out.println("stand-in API server on http://localhost:" + PORT + "/");
    }
}
