/*
 * Models websocket messages as a header plus a body: the header's fixed part carries the message
 * type, and a registry maps each body class to its fixed header, so the type written out picks the
 * class read back. A body may carry errors; an error message reuses the failed message's header
 * with a bare body holding one error. Registries extend the base one, which starts with the ping
 * type, by adding to its live map in their constructors. The persisted-connection interface and
 * its null object let callers name a connection by id alone.
 */
package com.obnero.core.model.ws.messaging;

import com.google.inject.ImplementedBy;
import com.obnero.core.model.ValidationError;
import com.obnero.core.model.ValidationErrorCollection;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The websocket messages: a header naming the connection, the caller's token and the message
 * type, and a body whose class the message type decides.
 */
public class Models {

    public static class WebSocketMessageBody {
        /**
         * Null or empty means the body carries no error; in this file only
         * WebSocketErrorMessage.getInstance sets it, reaching the private field from a sibling
         * nested class.
         */
        private ValidationErrorCollection errors;

        /**
         * Derived from errors rather than stored, so a null collection and an empty list both read
         * as not errored.
         */
        public boolean isErrored() {
            return errors != null && !errors.getValidationErrors().isEmpty();
        }

        public ValidationErrorCollection getErrors() {
            return errors;
        }
    }

    /**
     * The type parameter ties a message to one body class; the error message uses the base body
     * type because its header, not its body, names the type.
     */
    public static class WebSocketMessage<T extends WebSocketMessageBody> {
        private final WebSocketMessageHeader webSocketMessageHeader;
        private final T webSocketMessageBody;

        public WebSocketMessage(WebSocketMessageHeader webSocketMessageHeader, T webSocketMessageBody) {
            this.webSocketMessageHeader = webSocketMessageHeader;
            this.webSocketMessageBody = webSocketMessageBody;
        }

        public WebSocketMessageHeader getWebSocketMessageHeader() {
            return webSocketMessageHeader;
        }

        public T getWebSocketMessageBody() {
            return webSocketMessageBody;
        }
    }

    /**
     * The message type lives in the shared fixed part, while the connection id and access token
     * vary per message; the private constructor leaves all three null for a field-binding reader.
     */
    public static class WebSocketMessageHeader {
        private String connectionId;
        private String accessToken;
        private WebSocketMessageHeaderFixed webSocketMessageHeaderFixed;

        private WebSocketMessageHeader() {
        }

        public WebSocketMessageHeader(String connectionId, String accessToken, WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
            this.connectionId = connectionId;
            this.accessToken = accessToken;
            this.webSocketMessageHeaderFixed = webSocketMessageHeaderFixed;
        }

        public String getConnectionId() {
            return connectionId;
        }

        /**
         * The only setter, so a built message can be readdressed to another connection, as the
         * routing tests do before routing.
         */
        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        /**
         * Delegates to the fixed part, so a header whose fixed part was never filled in has no
         * type to give.
         */
        public String getMessageType() {
            return webSocketMessageHeaderFixed.getMessageType();
        }

        public WebSocketMessageHeaderFixed getWebSocketMessageHeaderFixed() {
            return webSocketMessageHeaderFixed;
        }

        /**
         * Both values are URL-encoded in UTF-8, so a token holding '&' or '=' cannot split the
         * query; for example token a=b with type ping gives accessToken=a%3Db&messageType=ping.
         */
        public String getConnectQueryString() {
            return "accessToken=" + URLEncoder.encode(accessToken, StandardCharsets.UTF_8)
                    + "&messageType=" + URLEncoder.encode(getMessageType(), StandardCharsets.UTF_8);
        }

        /**
         * The part of a header that is the same for every message of one body type.
         */
        public static class WebSocketMessageHeaderFixed {
            private String messageType;

            private WebSocketMessageHeaderFixed() {
            }

            public WebSocketMessageHeaderFixed(String messageType) {
                this.messageType = messageType;
            }

            public String getMessageType() {
                return messageType;
            }
        }
    }

    /**
     * The body classes that can be sent and received, each with its fixed header. Bind it to a
     * subclass of BaseWebSocketMessageTypeRegistry to add body types.
     */
    @ImplementedBy(BaseWebSocketMessageTypeRegistry.class)
    public interface WebSocketMessageTypeRegistry {
        /**
         * The map returned is the registry's live state; subclasses and callers add entries to it
         * directly.
         */
        Map<Class<? extends WebSocketMessageBody>, WebSocketMessageHeader.WebSocketMessageHeaderFixed> getMessageTypes();
    }

    public static class BaseWebSocketMessageTypeRegistry implements WebSocketMessageTypeRegistry {
        public static final WebSocketMessageHeader.WebSocketMessageHeaderFixed PING_MESSAGE_FIXED_HEADER = new WebSocketMessageHeader.WebSocketMessageHeaderFixed("ping");

        /**
         * A concurrent map, since it is changed through getMessageTypes after construction, as
         * subclass constructors do.
         */
        private final Map<Class<? extends WebSocketMessageBody>, WebSocketMessageHeader.WebSocketMessageHeaderFixed> messageTypes = new ConcurrentHashMap<>();

        public BaseWebSocketMessageTypeRegistry() {
            // Every registry, subclasses included through their implicit super call, starts with
            // the ping body type.
            messageTypes.put(PingMessageBody.class, PING_MESSAGE_FIXED_HEADER);
        }

        @Override
        public Map<Class<? extends WebSocketMessageBody>, WebSocketMessageHeader.WebSocketMessageHeaderFixed> getMessageTypes() {
            return messageTypes;
        }
    }

    public static class PingMessageBody extends WebSocketMessageBody {
    }

    public static class PingWSMessage extends WebSocketMessage<PingMessageBody> {
        public PingWSMessage(WebSocketMessageHeader webSocketMessageHeader, PingMessageBody pingMessageBody) {
            super(webSocketMessageHeader, pingMessageBody);
        }
    }

    /**
     * Keeps the header of the message that failed, so the error is read back as that message type
     * with its errors set.
     */
    public static class WebSocketErrorMessage extends WebSocketMessage<WebSocketMessageBody> {
        /**
         * Private so getInstance is the only way in, and it always supplies a body with exactly
         * one error.
         */
        private WebSocketErrorMessage(WebSocketMessageHeader webSocketMessageHeader, WebSocketMessageBody webSocketMessageBody) {
            super(webSocketMessageHeader, webSocketMessageBody);
        }

        public static WebSocketErrorMessage getInstance(WebSocketMessageHeader webSocketMessageHeader, ValidationError validationError) {
            WebSocketMessageBody webSocketMessageBody = new WebSocketMessageBody();
            // The body is a plain WebSocketMessageBody, not the failed message's class; on
            // reading, the header's type decides the class, so a greeting header reads back as a
            // greeting body with errors set.
            webSocketMessageBody.errors = new ValidationErrorCollection(List.of(validationError));
            return new WebSocketErrorMessage(webSocketMessageHeader, webSocketMessageBody);
        }
    }

    public interface BaseWebSocketConnectionPersisted {
        String getConnectionId();
    }

    /**
     * Sends to the connection id "-1", which the connection store answers with a connection that
     * does nothing.
     */
    public static class NullWSConnectionPersisted implements BaseWebSocketConnectionPersisted {
        @Override
        public String getConnectionId() {
            return "-1";
        }
    }
}
