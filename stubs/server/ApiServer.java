/*
 * Replacement for the app's server, which can't be had here: the JDK's HTTP server serves the
 * files below a folder on 127.0.0.1, so that /web/bt_reader/bt.json is
 * stubs/server/web/bt_reader/bt.json. Api reaches it through the setting bt.api.host.
 * Run it alone from the project's root: java stubs/server/ApiServer.java [port] (8089 by default).
 */
package com.fenvodex.bt.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ApiServer {

    public static final int PORT = 8089;

    /**
     * Serves the files below root; any other path answers 404.
     */
    public static HttpServer start(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(base) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            String name = file.getFileName() == null ? "" : file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "image/png");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The folder of this file: stubs/server, or below the setting stubs.dir.
     */
    public static Path root() {
        return Paths.get(System.getProperty("stubs.dir", "stubs"), "server");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(root(), port);
        System.out.println("Serving " + root().toAbsolutePath() + " on http://127.0.0.1:" + port);
    }
}
