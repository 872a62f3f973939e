package com.obnero.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the messaging server that the websocket clients connect to; it is not part of this
 * project. It listens on 127.0.0.1, sends every text message back on the connection it came from,
 * and keeps the connect query of each connection it accepted and every message it received.
 */
public class EchoWebSocketServer extends WebSocketServer {

    public final List<String> connectQueries = new CopyOnWriteArrayList<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private EchoWebSocketServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /**
     * Starts and waits until it listens; port 0 takes any free port.
     */
    public static EchoWebSocketServer startOn(int port) throws InterruptedException {
        EchoWebSocketServer server = new EchoWebSocketServer(port);
        server.start();
        server.started.await();
        return server;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/messaging";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        connectQueries.add(resource.substring(resource.indexOf('?') + 1));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        messages.add(message);
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
