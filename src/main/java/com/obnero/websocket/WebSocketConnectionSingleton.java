/*
 * Central entry point for sending and relaying web socket messages. Sending builds a message with
 * the caller's JWT. The router maps the message to a persisted entry, the store turns that entry's
 * id into a live connection, and the message is sent. If no open connection turns up, a new client
 * connection is opened, stored, recorded against the token, and the send is retried. Relaying
 * looks up the target the same way and reports failures back on the sender's own connection. All
 * shared state lives in the injected stores.
 */
package com.obnero.websocket;

import com.google.inject.Inject;
import com.obnero.core.model.ValidationErrorRetriever;
import com.obnero.core.model.WebBaseUrl;
import com.obnero.core.model.ws.messaging.Models;

import org.apache.commons.lang3.StringUtils;

public class WebSocketConnectionSingleton {

    private final WebSocketConnectionPersistedStore webSocketConnectionPersistedStore;
    private final WebSocketConnectionStore webSocketConnectionStore;
    private final WebSocketMessageRegistry webSocketMessageRegistry;
    private final WebSocketMessageRouter webSocketMessageRouter;
    private final ValidationErrorRetriever validationErrorRetriever;

    public interface WebSocketConnectionPersistedStore<U extends Models.BaseWebSocketConnectionPersisted> {
        public <T extends Models.WebSocketMessageBody> U createWSPersistedForNewWSConnection(Models.WebSocketMessageHeader webSocketMessageHeader);

        public void removeWSPersistedForExistingWSConnection(Models.WebSocketMessageHeader webSocketMessageHeader);

        void clear();
    }

    public interface WebSocketMessageRouter {
        public <T extends Models.WebSocketMessageBody> Models.BaseWebSocketConnectionPersisted getWSConnectionMessageMustBeSentTo(Models.WebSocketMessage<T> webSocketMessage);
    }

    @Inject
    public WebSocketConnectionSingleton(WebSocketConnectionPersistedStore webSocketConnectionPersistedStore, WebSocketConnectionStore webSocketConnectionStore, WebSocketMessageRegistry webSocketMessageRegistry, WebSocketMessageRouter webSocketMessageRouter, ValidationErrorRetriever validationErrorRetriever) {
        this.webSocketConnectionPersistedStore = webSocketConnectionPersistedStore;
        this.webSocketConnectionStore = webSocketConnectionStore;
        this.webSocketMessageRegistry = webSocketMessageRegistry;
        this.webSocketMessageRouter = webSocketMessageRouter;
        this.validationErrorRetriever = validationErrorRetriever;
    }

    public <T extends Models.WebSocketMessageBody> void send(WebBaseUrl webBaseUrl, T messageBody) {

        Models.WebSocketMessage<T> webSocketMessage = getWebSocketMessage(webBaseUrl, messageBody);
        // A false result covers both "no mapping or stored connection" and "mapping points at a
        // closed connection".
        boolean isOpenConnectionFoundAndMessageSent = locateConnectionAndSend(webSocketMessage);

        if (isOpenConnectionFoundAndMessageSent) {
            return; // no need to start a new web socket
        }

        // open writes the new connection id into this same header object, so the retried send
        // below carries the new id.
        open(webBaseUrl, webSocketMessage.getWebSocketMessageHeader());
        boolean isSuccess = locateConnectionAndSend(webSocketMessage);
        // Java asserts are checked only when assertions are enabled, so without them a failed
        // retry passes silently.
        assert isSuccess;

    }

    public <T extends Models.WebSocketMessageBody> Models.WebSocketMessage<T> getWebSocketMessage(WebBaseUrl webBaseUrl, T messageBody) {
        Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed webSocketMessageHeaderFixed = webSocketMessageRegistry.getFixedHeaderForMessage(messageBody);
        // The empty connection id is replaced only if a new connection has to be opened.
        Models.WebSocketMessageHeader webSocketMessageHeader = new Models.WebSocketMessageHeader("", webBaseUrl.getJWTToken(), webSocketMessageHeaderFixed);
        return new Models.WebSocketMessage<>(webSocketMessageHeader, messageBody);
    }

    private <T extends Models.WebSocketMessageBody> boolean locateConnectionAndSend(Models.WebSocketMessage<T> webSocketMessage) {

        WebSocketConnection webSocketConnection = locateConnection(webSocketMessage);
        if (webSocketConnection == null) {
            return false;
        }

        // A closed connection counts as not found, which sends the caller down the open-and-retry
        // path.
        if (!webSocketConnection.isOpen()) {
            return false;
        }

        webSocketConnection.send(webSocketMessage);

        return true;
    }

    public <T extends Models.WebSocketMessageBody> WebSocketConnection locateConnection(Models.WebSocketMessage<T> webSocketMessage) {
        Models.BaseWebSocketConnectionPersisted webSocketConnectionPersisted = webSocketMessageRouter.getWSConnectionMessageMustBeSentTo(webSocketMessage);

        if (webSocketConnectionPersisted == null) {
            return null;
        }

        // An id of "-1" resolves to the no-op connection, which reports itself open, so sends to
        // it succeed without doing anything.
        return webSocketConnectionStore.getWebSocketConnectionByConnectionId(webSocketConnectionPersisted.getConnectionId());
    }

    public void open(WebBaseUrl webBaseUrl, Models.WebSocketMessageHeader webSocketMessageHeader) {
        // The order matters. The socket is opened first, then stored to obtain its id, then the id
        // is written into the header before the persisted mapping is created, so the mapping
        // records the real id.
        WebSocketConnection webSocketClientConnection = new WebSocketClientConnection(webBaseUrl, webSocketMessageHeader.getWebSocketMessageHeaderFixed());
        webSocketClientConnection.open(this.webSocketMessageRegistry);
        String connectionId = webSocketConnectionStore.addWebSocketConnection(webSocketClientConnection);
        webSocketMessageHeader.setConnectionId(connectionId);
        webSocketConnectionPersistedStore.createWSPersistedForNewWSConnection(webSocketMessageHeader);
    }

    public void routeMessage(Models.WebSocketMessage webSocketMessage) {
        Models.BaseWebSocketConnectionPersisted baseWebSocketConnectionPersisted = webSocketMessageRouter.getWSConnectionMessageMustBeSentTo(webSocketMessage);
        if (baseWebSocketConnectionPersisted == null) {
            // no connection known for the target client
            sendErrorOnSelfConnection(webSocketMessage, 1023L);
            return;
        }

        WebSocketConnection webSocketConnection = webSocketConnectionStore.getWebSocketConnectionByConnectionId(baseWebSocketConnectionPersisted.getConnectionId());

        if (!webSocketConnection.isOpen()) {
            // target connection is closed
            sendErrorOnSelfConnection(webSocketMessage, 1022L);
            return;
        }

        // The target id is written only after both checks pass, because the error path reads the
        // sender's id from this same header.
        webSocketMessage.getWebSocketMessageHeader().setConnectionId(baseWebSocketConnectionPersisted.getConnectionId());
        webSocketConnection.send(webSocketMessage);
    }

    private void sendErrorOnSelfConnection(Models.WebSocketMessage webSocketMessage, long errorCode) {
        String selfConnectionId = webSocketMessage.getWebSocketMessageHeader().getConnectionId();
        // The header's connection id is taken as the sender's own connection, which is where the
        // error is sent.
        assert !StringUtils.isBlank(selfConnectionId); // should never be the case here
        WebSocketConnection webSocketConnection = webSocketConnectionStore.getWebSocketConnectionByConnectionId(selfConnectionId);
        webSocketConnection.send(Models.WebSocketErrorMessage.getInstance(webSocketMessage.getWebSocketMessageHeader(), validationErrorRetriever.getValidationError(errorCode)));
    }

    /**
     * Registration is keyed by the body class, matching the lookup done by the client's listener
     * router.
     */
    public <T extends Models.WebSocketMessageBody> void listen(Class<T> clazz, Class<? extends WebSocketClientConnection.WebSocketMessageListener<T>> webSocketMessageListenerClazz) {
        webSocketMessageRegistry.registerMessageListener(clazz, webSocketMessageListenerClazz);
    }

    /**
     * Closing live connections before clearing the persisted mappings means no mapping is left
     * pointing at a connection that was just closed.
     */
    public void closeAllConnectionsAndRemoveFromStore() {
        this.webSocketConnectionStore.closeAllConnectionsAndRemove();
        this.webSocketConnectionPersistedStore.clear();
    }
}
