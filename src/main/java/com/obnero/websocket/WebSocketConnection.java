/*
 * Base for every connection kind. Subclasses supply open, close and raw string sending. The typed
 * send serializes a message to JSON, sends it, and then records the time of the send.
 */
package com.obnero.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obnero.core.model.SerDeHelper;
import com.obnero.core.model.ws.messaging.Models;

import java.time.Instant;

public abstract class WebSocketConnection {
    private Instant lastActiveTimeStamp;

    abstract public WebSocketConnection open(WebSocketMessageRegistry webSocketMessageRegistry);

    abstract public boolean isOpen();

    abstract public void send(String strMessage);

    public Instant getLastActiveTimeStamp() {
        return lastActiveTimeStamp;
    }

    public <T extends Models.WebSocketMessage> void send(T message) {
        String strMessage = "";

        try {
            strMessage = SerDeHelper.createObjectMapperV2().writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        send(strMessage);
        // The timestamp is set only after a typed send returns without throwing. It stays null
        // until the first such send, and raw string sends never update it.
        lastActiveTimeStamp = Instant.now();
    }

    abstract public void close();
}
