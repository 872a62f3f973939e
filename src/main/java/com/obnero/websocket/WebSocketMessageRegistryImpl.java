/*
 * Answers registry lookups by delegating message-type questions to an injected type registry that
 * maps each body class to its fixed header. The connection store and router are single injected
 * instances handed back for every class. Listener classes live in one static concurrent map, so
 * registrations made through any instance are seen by all instances, and Guice must inject the
 * three fields before any lookup runs.
 */
package com.obnero.websocket;

import com.google.inject.Inject;
import com.obnero.core.model.ws.messaging.Models;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WebSocketMessageRegistryImpl implements WebSocketMessageRegistry {

    /**
     * Keyed by body class, so a second registration for the same class replaces the first;
     * ConcurrentHashMap rejects a null class or listener with a NullPointerException.
     */
    private static ConcurrentMap<Class<? extends Models.WebSocketMessageBody>, Class<? extends WebSocketClientConnection.WebSocketMessageListener<? extends Models.WebSocketMessageBody>>> messageListeners = new ConcurrentHashMap<>();

    @Inject
    private Models.WebSocketMessageTypeRegistry webSocketMessageTypeRegistry;

    @Inject
    private WebSocketConnectionSingleton.WebSocketConnectionPersistedStore webSocketConnectionPersistedStore;

    @Inject
    private WebSocketConnectionSingleton.WebSocketMessageRouter webSocketMessageRouter;


    @Override
    public <T extends Models.WebSocketMessageBody> WebSocketConnectionSingleton.WebSocketConnectionPersistedStore getWSConnectionPersistedStoreByMessageType(Class<T> clazz) {

        // The class argument is ignored, so every message type shares this store.
        return webSocketConnectionPersistedStore;
    }

    @Override
    public <T extends Models.WebSocketMessageBody> WebSocketConnectionSingleton.WebSocketMessageRouter getWSMessageRouterByMessageType(Class<T> aClass) {
        return webSocketMessageRouter;
    }


    @Override
    public <T extends Models.WebSocketMessageBody> Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed getFixedHeaderForMessage(T messageBody) {
        // Looks up by the runtime class of the body, so the key must be the exact registered
        // class, not a supertype.
        return getFixedHeaderForMessage(messageBody.getClass());
    }

    @Override
    public <T extends Models.WebSocketMessageBody> Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed getFixedHeaderForMessage(Class<T> clazz) {
        return webSocketMessageTypeRegistry.getMessageTypes().get(clazz);
    }

    @Override
    public Class<? extends Models.WebSocketMessageBody> getMessageBodyClazzForMessageType(String messageType) {

        // Scans the registered types and matches the header's message type ignoring case, so
        // "CHAT" finds an entry whose type is "chat". If several match, the first in iteration
        // order wins, and if none does, get() throws NoSuchElementException.
        return webSocketMessageTypeRegistry.getMessageTypes().entrySet().stream()
                .filter(classWebSocketMessageHeaderFixedEntry -> classWebSocketMessageHeaderFixedEntry.getValue().getMessageType().equalsIgnoreCase(messageType))
                .findFirst()
                .get().getKey();

    }

    @Override
    public <T extends Models.WebSocketMessageBody> void registerMessageListener(Class<T> clazz, Class<? extends WebSocketClientConnection.WebSocketMessageListener<T>> webSocketMessageListenerClazz) {

        messageListeners.put(clazz, webSocketMessageListenerClazz);
    }

    @Override
    public <T extends Models.WebSocketMessageBody> Class<? extends WebSocketClientConnection.WebSocketMessageListener<T>> getRegisteredMessageListener(Class<T> aClass) {

        return (Class<? extends WebSocketClientConnection.WebSocketMessageListener<T>>)messageListeners.get(aClass);
    }

}
