/*
 * Validates connection ids before any concrete store is consulted. Blank ids are rejected with an
 * exception, the id "-1" (case-insensitive compare) gets a fresh no-op connection that reports
 * itself open, and every other id goes to the subclass lookup.
 */
package com.obnero.websocket;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseWSConnectionStore implements WebSocketConnectionStore {

    @Override
    public WebSocketConnection getWebSocketConnectionByConnectionId(String connectionId) {
        if (StringUtils.isBlank(connectionId)){
            throw new IllegalArgumentException("connectionId cannot be blank");
        }

        if (connectionId.equalsIgnoreCase("-1")){
            return new NullWSRemoteConnection();
        }

        return getWSConnectionByConnectionIdInternal(connectionId);
    }

    abstract protected WebSocketConnection getWSConnectionByConnectionIdInternal(String connectionId);
}
