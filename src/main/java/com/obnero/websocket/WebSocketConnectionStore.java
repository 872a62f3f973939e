/*
 * Contract for keeping live connections under string ids, with lookups in both directions and one
 * call that closes and drops everything.
 */
package com.obnero.websocket;

public interface WebSocketConnectionStore {

    public WebSocketConnection getWebSocketConnectionByConnectionId(String connectionId);

    public String addWebSocketConnection(WebSocketConnection webSocketClientConnection);

    public String getConnectionIdByWSConnection(WebSocketConnection webSocketClientConnection);

    public void closeAllConnectionsAndRemove();
}
