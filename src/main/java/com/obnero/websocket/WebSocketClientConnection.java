/*
 * Client side of a web socket. It turns a base HTTP address and a JWT into a ws or wss connect
 * URL, opens the socket through the wcs library, and attaches a listener that dispatches each
 * incoming text message. The registry passed to open is used twice: to parse the text into a
 * message, and to find the listener class registered for the body's runtime class. A new listener
 * instance is created for every message, so listeners keep no state between messages. The
 * webSocket field is null until open succeeds, and reopening replaces the previous socket.
 */
package com.obnero.websocket;

import com.obnero.core.model.ValidationErrorCollection;
import com.obnero.core.model.WebBaseUrl;
import com.obnero.core.model.ws.messaging.Models;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.jfarcand.wcs.TextListener;
import org.jfarcand.wcs.WebSocket;

public class WebSocketClientConnection extends WebSocketConnection {
    public WebSocket getWebSocket() {
        return webSocket;
    }

    protected WebSocket webSocket;
    private final WebBaseUrl webBaseUrl;
    private final Models.WebSocketMessageHeader webSocketMessageHeader;

    public WebSocketClientConnection(WebBaseUrl webBaseUrl, Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
        this.webBaseUrl = webBaseUrl;
        // The header starts with a null connection id; only the token and fixed part feed the
        // connect query string.
        this.webSocketMessageHeader = new Models.WebSocketMessageHeader(null, webBaseUrl.getJWTToken(), webSocketMessageHeaderFixed);
    }

    protected Map<String, String> getUrlVariables() {
        URI baseURI = URI.create(webBaseUrl.getBaseUrl());

        Map<String, String> valueMap = new HashMap<>();
        String baseUrlScheme = getWSScheme(baseURI);
        valueMap.put("protocol", baseUrlScheme);
        // URI.getPort returns -1 when the address has no explicit port, so the port is appended
        // only when one was given; for example, host "h" with port 8443 becomes "h:8443", and
        // without a port it stays "h".
        valueMap.put("host", baseURI.getPort() > 0 ? baseURI.getHost() + ":" + baseURI.getPort() : baseURI.getHost());
        valueMap.put("path", baseURI.getPath());

        return valueMap;
    }

    private static String getWSScheme(URI baseURI) {
        if (baseURI.getScheme().equalsIgnoreCase("http")) {
            return "ws";
        } else if (baseURI.getScheme().equalsIgnoreCase("https")) {
            return "wss";
        } else {
            return baseURI.getScheme();
        }
    }

    public String getConnectUrl() {
        Map<String, String> valueMap = getUrlVariables();
        StrSubstitutor strSubstitutor = new StrSubstitutor(valueMap);
        String connectUrlTemplate = "${protocol}://${host}${path}?";

        return strSubstitutor.replace(connectUrlTemplate) + webSocketMessageHeader.getConnectQueryString();
    }

    @Override
    public WebSocketConnection open(WebSocketMessageRegistry webSocketMessageRegistry) {
        // Returning this keeps one socket per connection object, so repeated opens do not leak
        // sockets.
        if (isOpen()) {
            return this; // already open no need to open again
        }

        // A socket that exists but is no longer open is shut down and closed before being
        // replaced, so the old reference does not linger.
        if (webSocket != null) {
            // if another web socket was already open shut down the reference
            webSocket.shutDown();
            webSocket.close();
        }

        String connectUrl = getConnectUrl();

        this.webSocket = WebSocket.apply().open(connectUrl);
        // The listener is attached after the socket is opened, so it only sees messages that
        // arrive after this point.
        webSocket.listener(new WebSocketMessageListenerRouter(webSocketMessageRegistry));

        return this;
    }

    @Override
    public boolean isOpen() {
        return webSocket != null && webSocket.webSocket().get().isOpen();
    }

    @Override
    public void send(String strMessage) {

        webSocket.send(strMessage);
    }

    @Override
    public void close() {

        webSocket.close();
    }

    public static class WebSocketMessageListenerRouter implements TextListener {
        private final WebSocketMessageRegistry webSocketMessageRegistry;

        public WebSocketMessageListenerRouter(WebSocketMessageRegistry webSocketMessageRegistry) {
            this.webSocketMessageRegistry = webSocketMessageRegistry;
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onClose(int code, String reason) {
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onMessage(String message) {
            System.out.println(message);
            Models.WebSocketMessage webSocketMessage = webSocketMessageRegistry.parseAsWebSocketMessage(message);

            // The lookup key is the body's concrete class, so a listener registered for a
            // superclass of the body is not found here.
            Class<? extends WebSocketMessageListener<? extends Models.WebSocketMessageBody>> registeredMessageListenerClazz = webSocketMessageRegistry.getRegisteredMessageListener(webSocketMessage.getWebSocketMessageBody().getClass());

            if (registeredMessageListenerClazz == null) {
                // nothing is listening to message no problem
                return;
            }


            WebSocketMessageListener<? extends Models.WebSocketMessageBody> webSocketMessageListener = null;
            try {
                // newInstance needs an accessible no-argument constructor; reflection failures are
                // rethrown unchecked, which ends the handling of this message.
                webSocketMessageListener = registeredMessageListenerClazz.newInstance();
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            // An errored body is routed to onError instead of onMessage, so a listener sees each
            // message through exactly one of the two hooks.
            if (webSocketMessage.getWebSocketMessageBody().isErrored()) {
                webSocketMessageListener.onError(webSocketMessage);
            } else {
                webSocketMessageListener.onMessage(webSocketMessage);
            }
        }

        @Override
        public void onMessage(byte[] message) {
            throw new IllegalStateException("The method is not implemented");
        }
    }

    /**
     * Base listener with no-op hooks; subclasses override only the hooks they need and must keep a
     * no-argument constructor for the reflective creation above.
     */
    public static class WebSocketMessageListener<T extends Models.WebSocketMessageBody> {
        public void onMessage(Models.WebSocketMessage<T> webSocketMessage) {

        }

        public void onError(ValidationErrorCollection errors) {

        }

        /**
         * Pulls the error collection out of the body and hands it to the collection overload, so a
         * subclass overriding only that overload still receives errors.
         */
        public void onError(Models.WebSocketMessage webSocketMessage) {
            onError(webSocketMessage.<T>getWebSocketMessageBody().getErrors());
        }
    }
}
