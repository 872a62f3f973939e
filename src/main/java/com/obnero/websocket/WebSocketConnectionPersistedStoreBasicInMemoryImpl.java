/*
 * Keeps an in-memory map from a key derived from the sender's JWT claims to the persisted
 * connection for that sender. The same object both records mappings when connections are created
 * and answers routing lookups from a message's header. Every instance works on one static map, so
 * separately injected instances see the same entries.
 */
package com.obnero.websocket;

import com.google.inject.Inject;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.obnero.core.model.ws.messaging.Models;

import java.text.ParseException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WebSocketConnectionPersistedStoreBasicInMemoryImpl implements WebSocketConnectionSingleton.WebSocketConnectionPersistedStore, WebSocketConnectionSingleton.WebSocketMessageRouter {

    /**
     * Static so that the instances created for the store binding and for the router binding share
     * the same entries.
     */
    private static ConcurrentMap<Integer, WebSocketConnectionPersisted> webSocketConnectionsPersisted = new ConcurrentHashMap<>();

    @Inject
    public WebSocketConnectionPersistedStoreBasicInMemoryImpl() {

    }


    @Override
    public Models.BaseWebSocketConnectionPersisted createWSPersistedForNewWSConnection(Models.WebSocketMessageHeader webSocketMessageHeader) {
        WebSocketConnectionPersisted webSocketConnectionPersisted = new WebSocketConnectionPersisted(webSocketMessageHeader.getConnectionId());
        int keyFromToken = getKeyFromToken(webSocketMessageHeader);

        webSocketConnectionsPersisted.put(keyFromToken, webSocketConnectionPersisted);

        return webSocketConnectionPersisted;
    }

    private <T extends Models.WebSocketMessageHeader> int getKeyFromToken(T webSocketMessageHeader) {
        try {
            JWT jwt = JWTParser.parse(webSocketMessageHeader.getAccessToken());
            // The key is the hash of the claims map, so two tokens with equal claims share a key,
            // and a later create replaces the earlier entry. A token that does not parse causes a
            // RuntimeException.
            return jwt.getJWTClaimsSet().getClaims().hashCode();

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends Models.WebSocketMessageBody> Models.BaseWebSocketConnectionPersisted getWSConnectionMessageMustBeSentTo(Models.WebSocketMessage<T> webSocketMessage) {
        int keyFromToken = getKeyFromToken(webSocketMessage.getWebSocketMessageHeader());

        // Returns null when nothing is stored for the key; the connection singleton treats that as
        // "open a new connection".
        return webSocketConnectionsPersisted.get(keyFromToken);
    }

    @Override
    public void removeWSPersistedForExistingWSConnection(Models.WebSocketMessageHeader webSocketMessageHeader) {
        int keyFromToken = getKeyFromToken(webSocketMessageHeader);

        webSocketConnectionsPersisted.remove(keyFromToken);
    }

    @Override
    public void clear() {
        webSocketConnectionsPersisted.clear();
    }
}
