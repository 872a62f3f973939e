/*
 * Guice wiring. The base module makes the connection singleton a real singleton, and the client
 * module binds the stores, router and registry to their in-memory implementations.
 */
package com.obnero.websocket;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class WebSocketGuiceModule {
    public static abstract class WebSocketModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(WebSocketConnectionSingleton.class).in(Scopes.SINGLETON);
        }

    }

    public static class WebSocketClientModule extends WebSocketModule {
        @Override
        protected void configure() {
            super.configure();
            bind(WebSocketConnectionStore.class).to(WebSocketConnectionStoreImpl.class);
            bind(WebSocketConnectionSingleton.WebSocketConnectionPersistedStore.class).to(WebSocketConnectionPersistedStoreBasicInMemoryImpl.class);
            // The router and the persisted store share one implementation class, whose static map
            // links the mappings created on open to later routing lookups.
            bind(WebSocketConnectionSingleton.WebSocketMessageRouter.class).to(WebSocketConnectionPersistedStoreBasicInMemoryImpl.class);
            bind(WebSocketMessageRegistry.class).to(WebSocketMessageRegistryImpl.class);
        }


    }
}
