/*
 * Parses incoming websocket text into a header plus a typed body and, through the abstract
 * methods, maps each body class to its fixed header, listener class, connection store and router.
 * Parsing runs in a fixed order: the text is read as config, the two sub-objects are rendered to
 * JSON, the header is decoded first, and the message type it carries picks the body class via
 * getMessageBodyClazzForMessageType before the body is decoded.
 */
package com.obnero.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.obnero.core.model.SerDeHelper;
import com.obnero.core.model.ws.messaging.Models;

import java.io.IOException;

public interface WebSocketMessageRegistry {

    <T extends Models.WebSocketMessageBody> WebSocketConnectionSingleton.WebSocketConnectionPersistedStore getWSConnectionPersistedStoreByMessageType(Class<T> clazz);

    <T extends Models.WebSocketMessageBody> WebSocketConnectionSingleton.WebSocketMessageRouter getWSMessageRouterByMessageType(Class<T> clazz);

    <T extends Models.WebSocketMessageBody> Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed getFixedHeaderForMessage(T messageBody);

    <T extends Models.WebSocketMessageBody> Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed getFixedHeaderForMessage(Class<T> clazz);

    Class<? extends Models.WebSocketMessageBody> getMessageBodyClazzForMessageType(String messageType);

    <T extends Models.WebSocketMessageBody> void registerMessageListener(Class<T> clazz, Class<? extends WebSocketClientConnection.WebSocketMessageListener<T>> listenerClazz);

    <T extends Models.WebSocketMessageBody> Class<? extends WebSocketClientConnection.WebSocketMessageListener<? extends Models.WebSocketMessageBody>> getRegisteredMessageListener(Class<T> clazz);

    /**
     * Expects a top-level object with webSocketMessageHeader and webSocketMessageBody entries,
     * each of which must be an object, since getConfig rejects a missing key or a non-object value
     * with an unchecked ConfigException that the catch below does not wrap.
     */
    default Models.WebSocketMessage<? extends Models.WebSocketMessageBody> parseAsWebSocketMessage(String message) {

        try {

            // A new mapper is built on every call, so nothing is shared between parses.
            ObjectMapper objectMapper = SerDeHelper.createObjectMapperV2();
            // Typesafe Config parses HOCON, a JSON superset, so the incoming text need not be
            // strict JSON; it is re-rendered as JSON below for Jackson. Includes are refused.
            Config messageAsConfig = ConfigFactory.parseString(message, ConfigParseOptions.defaults().setIncluder(new RefusingConfigIncluder()));

            String messageHeaderPart = messageAsConfig.getConfig("webSocketMessageHeader").root().render(ConfigRenderOptions.concise().setJson(true));
            String messageBodyPart = messageAsConfig.getConfig("webSocketMessageBody").root().render(ConfigRenderOptions.concise().setJson(true));

            Models.WebSocketMessageHeader webSocketMessageHeader = objectMapper.readValue(messageHeaderPart, Models.WebSocketMessageHeader.class);

            // The body cannot be decoded until its concrete class is known, which is why the
            // header is read first.
            Class<? extends Models.WebSocketMessageBody> webSocketMessageBodyClass = getMessageBodyClazzForMessageType(webSocketMessageHeader.getMessageType());
            Models.WebSocketMessageBody webSocketMessageBody = objectMapper.readValue(messageBodyPart, webSocketMessageBodyClass);

            return new Models.WebSocketMessage(webSocketMessageHeader, webSocketMessageBody);

        } catch (IOException e) {

            throw new RuntimeException(e);
        }
    }
}
