/*
 * Mutable holder of the connection id that a persisted mapping points at. The no-argument
 * constructor leaves the id null until setConnectionId is called.
 */
package com.obnero.websocket;

import com.obnero.core.model.ws.messaging.Models;

public class WebSocketConnectionPersisted implements Models.BaseWebSocketConnectionPersisted {
    private String connectionId;

    public WebSocketConnectionPersisted() {

    }

    public WebSocketConnectionPersisted(String connectionId) {
        this.connectionId = connectionId;
    }

    @Override
    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }
}
