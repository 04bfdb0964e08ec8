// Stand-in for the wrapper's own server: a JDK HttpServer on localhost serving stubs/wd-server.json and taking event reports.
package com.dalvilix.wd.server;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * GET /adSwitch?param=N answers the data file's "adSwitch" entry for N with the file's "needLogin"
 * added (404 for a param the file lacks); /report logs the event it gets and answers {"code":0}.
 * The data file is read on every request, relative to the working directory (the project's root).
 */
public final class WdStubServer {

    private static final String TAG = "WdStubServer";
    private static final Path DATA_FILE = Paths.get("stubs", "wd-server.json");

    private final HttpServer server;

    private WdStubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address; port 0 picks a free one. */
    public static WdStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adSwitch", WdStubServer::adSwitch);
        server.createContext("/report", WdStubServer::report);
        server.start();
        Log.i(TAG, "listening on port " + server.getAddress().getPort());
        return new WdStubServer(server);
    }

    /** The value for the manifest's "wd_server_url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void adSwitch(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Log.i(TAG, "adSwitch " + query);
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA_FILE), StandardCharsets.UTF_8));
            JSONObject entry = data.getJSONObject("adSwitch").optJSONObject(queryValue(query, "param"));
            if (entry == null) {
                answer(exchange, 404, "{}");
                return;
            }
            if (data.has("needLogin")) {
                entry.put("needLogin", data.getBoolean("needLogin"));
            }
            answer(exchange, 200, entry.toString());
        } catch (Exception e) {
            Log.e(TAG, "adSwitch failed", e);
            answer(exchange, 500, "{}");
        }
    }

    private static void report(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Log.i(TAG, "report " + exchange.getRequestURI().getQuery() + " " + new String(body, StandardCharsets.UTF_8));
        answer(exchange, 200, "{\"code\":0}");
    }

    private static String queryValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
