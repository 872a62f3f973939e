package com.obnero.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a web service that the web client calls; it is not part of this project. A JDK
 * HttpServer on 127.0.0.1 that answers isalive with a small JSON object, keeps the JSON posted to a
 * path and gives it back on a GET of that path (404 before anything is posted there).
 */
public class WebServiceStub {

    private final HttpServer server;
    private final Map<String, byte[]> posted = new ConcurrentHashMap<>();

    private WebServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] body;
            if (path.equals("/api/isalive")) {
                body = ("{\"status\":\"ok\",\"stored\":" + posted.size() + "}").getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestMethod().equals("POST")) {
                body = exchange.getRequestBody().readAllBytes();
                posted.put(path, body);
            } else {
                body = posted.get(path);
                if (body == null) {
                    status = 404;
                    body = ("{\"error\":\"nothing was posted to " + path + "\"}").getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Port 0 takes any free port.
     */
    public static WebServiceStub startOn(int port) throws IOException {
        WebServiceStub stub = new WebServiceStub(port);
        stub.server.start();
        return stub;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }
}
