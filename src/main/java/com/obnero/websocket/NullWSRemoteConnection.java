package com.obnero.websocket;

/**
 * A noop remote connection,
 * Having this eliminates the need to have checks for null
 */
public class NullWSRemoteConnection extends WebSocketConnection {
    @Override
    public WebSocketConnection open(WebSocketMessageRegistry webSocketMessageRegistry) {
        return new NullWSRemoteConnection();
    }

    /**
     * Reports open so callers go on to send. Send and close both do nothing.
     */
    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void send(String strMessage) {

    }

    @Override
    public void close() {

    }


}
