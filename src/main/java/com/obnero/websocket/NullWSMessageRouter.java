/*
 * Answers every routing question with a new Models.NullWSConnectionPersisted, so callers of this
 * router never receive null from it.
 */
package com.obnero.websocket;

import com.obnero.core.model.ws.messaging.Models;

public class NullWSMessageRouter implements WebSocketConnectionSingleton.WebSocketMessageRouter {
    @Override
    public <T extends Models.WebSocketMessageBody> Models.BaseWebSocketConnectionPersisted getWSConnectionMessageMustBeSentTo(Models.WebSocketMessage<T> webSocketMessage) {
        return new Models.NullWSConnectionPersisted();
    }
}
