/*
 * Holds live connections in one static map keyed by random UUID strings, so every instance shares
 * the same connections. A daemon scheduler started when the class loads pings idle connections so
 * they stay active. Lookups by id go through the base class checks first.
 */
package com.obnero.websocket;

import com.obnero.core.model.ws.messaging.Models;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebSocketConnectionStoreImpl extends BaseWSConnectionStore {
    public static ConcurrentMap<String, WebSocketConnection> webSocketConnections = new ConcurrentHashMap<>();

    static {
        // every minute, ping the connections that have been inactive for more than a minute
        // a daemon thread, so the scheduler does not keep the JVM running
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        executorService.scheduleAtFixedRate(() -> {
            webSocketConnections.forEach((connectionId, webSocketConnection) -> {
                // a connection that was never active, or whose ping fails, must not end the pings of the others
                try {
                    // toMinutes truncates, so at least two full minutes of inactivity are needed;
                    // for example, 90 seconds gives 1 and no ping is sent.
                    if (Duration.between(webSocketConnection.getLastActiveTimeStamp(), Instant.now()).toMinutes() > 1) {
                        // The ping carries the map key as its connection id and an empty token,
                        // and going through the typed send refreshes the last-active time.
                        webSocketConnection.send(new Models.PingWSMessage(new Models.WebSocketMessageHeader(connectionId, "", Models.BaseWebSocketMessageTypeRegistry.PING_MESSAGE_FIXED_HEADER), new Models.PingMessageBody()));

                    }
                } catch (RuntimeException e) {
                    // skipped until the next run
                }
            });
        }, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    protected WebSocketConnection getWSConnectionByConnectionIdInternal(String connectionId) {
        return webSocketConnections.get(connectionId);
    }


    @Override
    public String addWebSocketConnection(WebSocketConnection webSocketClientConnection) {
        // Each call produces a fresh id, so adding the same connection object twice stores it
        // under two ids.
        String connectionId = UUID.randomUUID().toString();
        webSocketConnections.put(connectionId, webSocketClientConnection);

        return connectionId;
    }

    @Override
    public String getConnectionIdByWSConnection(WebSocketConnection webSocketClientConnection) {
        // Linear scan by equals; the connection must already be stored, because findFirst().get()
        // throws NoSuchElementException on an empty result.
        return webSocketConnections.entrySet().stream().filter(stringWebSocketConnectionEntry -> stringWebSocketConnectionEntry.getValue().equals(webSocketClientConnection)).findFirst().get().getKey();
    }

    @Override
    public void closeAllConnectionsAndRemove() {
        // Every connection is closed before the map is cleared, so none is dropped while still
        // open; a close that throws stops the loop before the clear.
        webSocketConnections.values().stream().forEach(webSocketConnection -> webSocketConnection.close());
        webSocketConnections.clear();
    }
}
