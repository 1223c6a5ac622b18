/*
 * Stand-in for the app's server, which can't be had here, at the port of the app's setting. It
 * stores forms (an empty one is refused) and appends each line of a body to the table of its
 * datasource. While a test sets appDisabled, it refuses every request with error code 22.
 */
package com.solrafen.snappii.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStub implements Closeable {
    public final List<String> forms = new ArrayList<>();
    public final Map<String, List<String>> tables = new HashMap<>();
    public volatile boolean appDisabled;

    private final HttpServer server;

    public ServerStub(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        if (appDisabled) {
            status = 403;
            reply = error(22, "The app is disabled");
        } else if (path.endsWith("/forms")) {
            if (body.isEmpty()) {
                status = 400;
                reply = error(0, "The form is empty");
            } else {
                forms.add(body);
                reply = "<results><result success=\"true\">Form " + forms.size() + " stored</result></results>";
            }
        } else {
            List<String> table = tables.computeIfAbsent(path.substring(path.lastIndexOf('/') + 1), k -> new ArrayList<>());
            table.addAll(Arrays.asList(body.split("\n")));
            reply = "<results><result success=\"true\">" + table.size() + " rows</result></results>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String error(int code, String message) {
        return "<error>\n  <code>" + code + "</code>\n  <message>" + message + "</message>\n</error>";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
