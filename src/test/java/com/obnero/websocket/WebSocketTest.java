/*
 * Runs the websocket client against an echo server started on a free port for each test. A Guice
 * module adds a greeting body type, and a listener passes what it gets to a static queue. The
 * tests cover writing messages and reading them back through the registry, one connection per
 * caller, echoed messages and errors reaching the listener, routing with errors 1022 and 1023 sent
 * back to the sender, closing every connection, pinging an idle connection, and the null objects
 * that stand for an absent connection.
 */
package com.obnero.websocket;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.obnero.core.model.ValidationError;
import com.obnero.core.model.ValidationErrorCollection;
import com.obnero.core.model.ValidationErrorRetriever;
import com.obnero.core.model.WebBaseUrl;
import com.obnero.core.model.ws.messaging.Models;
import com.obnero.stubs.EchoWebSocketServer;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WebSocketTest {

    /**
     * A test body whose private text field travels with the message; tests in this class read it
     * directly after parsing.
     */
    public static class Greeting extends Models.WebSocketMessageBody {
        private String text;

        public Greeting() {
        }

        Greeting(String text) {
            this.text = text;
        }
    }

    /**
     * Adds greeting to the ping type the base constructor registers; the string is the message
     * type written into headers.
     */
    public static class GreetingTypeRegistry extends Models.BaseWebSocketMessageTypeRegistry {
        public GreetingTypeRegistry() {
            getMessageTypes().put(Greeting.class, new Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed("greeting"));
        }
    }

    /**
     * How a caller adds its own body types.
     */
    public static class GreetingModule extends WebSocketGuiceModule.WebSocketClientModule {
        @Override
        protected void configure() {
            // Super first keeps the client module's bindings; the registry binding then overrides
            // the interface's default implementation.
            super.configure();
            bind(Models.WebSocketMessageTypeRegistry.class).to(GreetingTypeRegistry.class);
        }
    }

    /**
     * Made anew for each message, so it hands what it gets to the test through a static queue.
     */
    public static class GreetingListener extends WebSocketClientConnection.WebSocketMessageListener<Greeting> {
        /**
         * Holds bodies from onMessage and error collections from onError in arrival order, so
         * tests cast each item they poll to what they expect.
         */
        static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(Models.WebSocketMessage<Greeting> webSocketMessage) {
            received.add(webSocketMessage.getWebSocketMessageBody());
        }

        @Override
        public void onError(ValidationErrorCollection errors) {
            received.add(errors);
        }
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own injector, while the store's
     * connection map is static and shared across tests.
     */
    private final Injector injector = Guice.createInjector(new GreetingModule());
    private final WebSocketConnectionSingleton webSockets = injector.getInstance(WebSocketConnectionSingleton.class);
    private final WebSocketConnectionStore store = injector.getInstance(WebSocketConnectionStore.class);
    private EchoWebSocketServer server;

    @Before
    public void startServer() throws InterruptedException {
        // Clearing the static queue drops anything an earlier test left behind before this test's
        // listener is registered.
        server = EchoWebSocketServer.startOn(0);
        GreetingListener.received.clear();
        webSockets.listen(Greeting.class, GreetingListener.class);
    }

    @After
    public void stopServer() throws InterruptedException {
        // Connections sit in a static store, so they are closed and removed here before the server
        // stops.
        webSockets.closeAllConnectionsAndRemoveFromStore();
        server.stop(1000);
    }

    private WebBaseUrl caller(String subject) {
        // An unsigned JWT whose subject tells callers apart; a different subject means a different
        // connection.
        String jwt = new PlainJWT(new JWTClaimsSet.Builder().subject(subject).build()).serialize();
        return new WebBaseUrl(server.getUrl(), null, jwt);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about five seconds, then a final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Models.WebSocketMessage<? extends Models.WebSocketMessageBody> received(int index) {
        // Parses the index-th raw message the server recorded through the registry, so tests see
        // the header the client wrote.
        return injector.getInstance(WebSocketMessageRegistry.class).parseAsWebSocketMessage(server.messages.get(index));
    }

    private String connectionIdOf(WebBaseUrl caller) {
        // Builds a message only to locate the caller's connection and look up its id; nothing is
        // sent.
        return store.getConnectionIdByWSConnection(webSockets.locateConnection(webSockets.getWebSocketMessage(caller, new Greeting())));
    }

    private ValidationError nextError() throws InterruptedException {
        // Waits up to five seconds for the next queued item, expects an error collection and
        // returns its first error.
        return ((ValidationErrorCollection) GreetingListener.received.poll(5, TimeUnit.SECONDS)).getValidationErrors().get(0);
    }

    @Test
    public void messageWrittenBySendIsReadBackByTheRegistry() throws IOException {
        List<String> sent = new ArrayList<>();
        // Overriding send(String) captures the text instead of writing to a socket; the test
        // relies on sending a message going through it.
        WebSocketConnection connection = new NullWSRemoteConnection() {
            @Override
            public void send(String strMessage) {
                sent.add(strMessage);
            }
        };
        WebSocketMessageRegistry registry = injector.getInstance(WebSocketMessageRegistry.class);
        Models.WebSocketMessageHeader header = new Models.WebSocketMessageHeader("c-1", "token", registry.getFixedHeaderForMessage(Greeting.class));

        connection.send(new Models.WebSocketMessage<>(header, new Greeting("hi")));
        // An error message with the greeting header and code 1023, whose message comes from the
        // retriever's table.
        connection.send(Models.WebSocketErrorMessage.getInstance(header, injector.getInstance(ValidationErrorRetriever.class).getValidationError(1023)));

        Models.WebSocketMessage<?> message = registry.parseAsWebSocketMessage(sent.get(0));
        assertEquals("c-1", message.getWebSocketMessageHeader().getConnectionId());
        assertEquals("token", message.getWebSocketMessageHeader().getAccessToken());
        assertEquals("greeting", message.getWebSocketMessageHeader().getMessageType());
        assertEquals("hi", ((Greeting) message.getWebSocketMessageBody()).text);
        assertFalse(message.getWebSocketMessageBody().isErrored());

        Models.WebSocketMessage<?> error = registry.parseAsWebSocketMessage(sent.get(1));
        // The error reads back as a Greeting because its header names greeting, although the body
        // sent was plain.
        assertTrue(error.getWebSocketMessageBody() instanceof Greeting);
        assertTrue(error.getWebSocketMessageBody().isErrored());
        assertEquals(1023, error.getWebSocketMessageBody().getErrors().getValidationErrors().get(0).getCode());

        Path headerFile = Files.createTempFile("header", ".conf");
        Files.writeString(headerFile, "webSocketMessageHeader { webSocketMessageHeaderFixed { messageType = greeting } }");
        // An include in the message text must fail the parse instead of pulling the header in from
        // the temporary file.
        assertThrows(ConfigException.class, () -> registry.parseAsWebSocketMessage("include file(\"" + headerFile + "\")\nwebSocketMessageBody { text = hi }"));
        Files.delete(headerFile);
    }

    @Test
    public void sendOpensOneConnectionPerCaller() throws InterruptedException {
        WebBaseUrl ada = caller("ada");
        webSockets.send(ada, new Greeting("one"));
        webSockets.send(ada, new Greeting("two"));
        await(() -> server.messages.size() == 2);

        // Both sends for the same caller share one connection, so the server saw one connect,
        // carrying the JWT as the access token.
        assertEquals(1, server.connectQueries.size());
        assertTrue(server.connectQueries.get(0).contains("accessToken=" + ada.getJWTToken()));
        // Index 1 is the second greeting, so order is kept.
        assertEquals("two", ((Greeting) received(1).getWebSocketMessageBody()).text);

        webSockets.send(caller("bob"), new Greeting("three"));
        await(() -> server.messages.size() == 3);
        // A second subject opens a second connection.
        assertEquals(2, server.connectQueries.size());
    }

    @Test
    public void listenerGetsTheEchoedMessageAndErrors() throws InterruptedException {
        WebBaseUrl ada = caller("ada");
        webSockets.send(ada, new Greeting("hello"));
        // The server echoes the greeting, and the listener's onMessage receives it.
        assertEquals("hello", ((Greeting) GreetingListener.received.poll(5, TimeUnit.SECONDS)).text);

        Models.WebSocketMessage<Greeting> message = webSockets.getWebSocketMessage(ada, new Greeting());
        // An error message sent on the caller's connection comes back through the echo to onError
        // instead of onMessage.
        webSockets.locateConnection(message).send(Models.WebSocketErrorMessage.getInstance(message.getWebSocketMessageHeader(), new ValidationError(9, "text is missing")));
        assertEquals("text is missing", nextError().getMessage());
    }

    @Test
    public void routeSendsToTheTargetOrTheErrorBackToTheSender() throws InterruptedException {
        WebBaseUrl ada = caller("ada");
        WebBaseUrl bob = caller("bob");
        webSockets.send(ada, new Greeting("from ada"));
        webSockets.send(bob, new Greeting("from bob"));
        // Waits for both echoes so each caller has an open connection, then clears them from the
        // queue.
        await(() -> GreetingListener.received.size() == 2);
        GreetingListener.received.clear();

        // A message addressed to its own sender's connection is delivered there; it is the third
        // message the server records.
        webSockets.routeMessage(webSockets.getWebSocketMessage(ada, new Greeting("to ada")));
        assertEquals("to ada", ((Greeting) GreetingListener.received.poll(5, TimeUnit.SECONDS)).text);
        assertEquals(connectionIdOf(ada), received(2).getWebSocketMessageHeader().getConnectionId());

        // The target is a caller that never connected, while the header's connection id points at
        // the other caller, who is expected to get error 1023 back.
        Models.WebSocketMessage<Greeting> toUnknown = webSockets.getWebSocketMessage(caller("cy"), new Greeting("to cy"));
        toUnknown.getWebSocketMessageHeader().setConnectionId(connectionIdOf(bob));
        webSockets.routeMessage(toUnknown);
        assertEquals(1023, nextError().getCode());

        WebSocketConnection adaConnection = store.getWebSocketConnectionByConnectionId(connectionIdOf(ada));
        // Once the first caller's connection is closed, routing to that caller is expected to give
        // the sender error 1022 instead.
        adaConnection.close();
        await(() -> !adaConnection.isOpen());
        Models.WebSocketMessage<Greeting> toClosed = webSockets.getWebSocketMessage(ada, new Greeting("to closed ada"));
        toClosed.getWebSocketMessageHeader().setConnectionId(connectionIdOf(bob));
        webSockets.routeMessage(toClosed);
        assertEquals(1022, nextError().getCode());
    }

    @Test
    public void closeAllClosesEveryConnectionAndTheNextSendOpensANewOne() throws InterruptedException {
        webSockets.send(caller("ada"), new Greeting("one"));
        webSockets.send(caller("bob"), new Greeting("two"));
        // Two subjects give two connections on the server side.
        await(() -> server.getConnections().size() == 2);

        // After everything is closed the server drops both connections, and the next send must
        // open a new one, for three connects in all.
        webSockets.closeAllConnectionsAndRemoveFromStore();
        await(() -> server.getConnections().isEmpty());

        webSockets.send(caller("ada"), new Greeting("three"));
        await(() -> server.getConnections().size() == 1);
        assertEquals(3, server.connectQueries.size());
    }

    @Test
    public void idleConnectionIsPinged() throws InterruptedException {
        // Reports its last activity as five minutes ago, so it counts as idle at once.
        WebSocketConnection idle = new WebSocketClientConnection(caller("ada"), new Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed("greeting")) {
            @Override
            public Instant getLastActiveTimeStamp() {
                return Instant.now().minus(Duration.ofMinutes(5));
            }
        };
        // never sent on, so it has no last-active time; its key comes first in the map's iteration
        WebSocketConnectionStoreImpl.webSocketConnections.put("", new NullWSRemoteConnection());
        // Opened with the registry and added to the store directly rather than through send, so no
        // greeting is ever sent on it.
        store.addWebSocketConnection(idle.open(injector.getInstance(WebSocketMessageRegistry.class)));

        // Waits up to 75 one-second steps for the first message the server records, which must be
        // a ping.
        for (int i = 0; i < 75 && server.messages.isEmpty(); i++) {
            Thread.sleep(1000);
        }
        assertEquals("ping", received(0).getWebSocketMessageHeader().getMessageType());
        assertTrue(received(0).getWebSocketMessageBody() instanceof Models.PingMessageBody);
    }

    @Test
    public void nullObjectsStandInForMissingConnections() {
        // A module without the greeting registry still knows the ping type from the base registry.
        WebSocketConnectionSingleton plain = Guice.createInjector(new WebSocketGuiceModule.WebSocketClientModule()).getInstance(WebSocketConnectionSingleton.class);
        Models.WebSocketMessage<Models.PingMessageBody> ping = plain.getWebSocketMessage(caller("ada"), new Models.PingMessageBody());

        // The null router names connection -1, and the store answers that id with a null
        // connection rather than a real one.
        assertEquals("-1", new NullWSMessageRouter().getWSConnectionMessageMustBeSentTo(ping).getConnectionId());
        assertTrue(store.getWebSocketConnectionByConnectionId("-1") instanceof NullWSRemoteConnection);
        // A blank id is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.getWebSocketConnectionByConnectionId(" "));
    }
}
