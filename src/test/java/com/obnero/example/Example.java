/*
 * Drives both clients end to end. It starts an HTTP service and an echo websocket server on free
 * ports, then makes a ping, a post and a get through WebClient. Next it registers a custom note
 * body type through Guice, sends two notes, waits for their echoes and shuts everything down.
 */
package com.obnero.example;

import com.google.inject.Guice;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.obnero.core.model.WebBaseUrl;
import com.obnero.core.model.ws.messaging.Models;
import com.obnero.stubs.EchoWebSocketServer;
import com.obnero.stubs.WebServiceStub;
import com.obnero.websocket.WebSocketClientConnection;
import com.obnero.websocket.WebSocketConnectionSingleton;
import com.obnero.websocket.WebSocketGuiceModule;
import com.obnero.ws.rs.client.WebClient;
import com.typesafe.config.ConfigRenderOptions;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Calls the stand-in web service with a WebClient, then sends two websocket messages to the
 * stand-in messaging server and prints what comes back.
 */
public class Example {

    /**
     * A body type of its own: the public text field is what travels, alongside the inherited
     * errors.
     */
    public static class Note extends Models.WebSocketMessageBody {
        public String text;
    }

    /**
     * Adds the note type to the ping type that the base constructor registers; "note" is the
     * message type headers carry.
     */
    public static class NoteTypes extends Models.BaseWebSocketMessageTypeRegistry {
        public NoteTypes() {
            getMessageTypes().put(Note.class, new Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed("note"));
        }
    }

    public static class NoteModule extends WebSocketGuiceModule.WebSocketClientModule {
        @Override
        protected void configure() {
            // Calling super first keeps the client module's bindings; the extra binding then
            // replaces the registry the interface names by default.
            super.configure();
            bind(Models.WebSocketMessageTypeRegistry.class).to(NoteTypes.class);
        }
    }

    /**
     * Counts down once per echoed note, matching the two notes sent below.
     */
    static final CountDownLatch notesToReceive = new CountDownLatch(2);

    public static class NotePrinter extends WebSocketClientConnection.WebSocketMessageListener<Note> {
        @Override
        public void onMessage(Models.WebSocketMessage<Note> webSocketMessage) {
            System.out.println("received note: " + webSocketMessage.getWebSocketMessageBody().text);
            notesToReceive.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets each server take any free port, which getUrl reports back.
        WebServiceStub service = WebServiceStub.startOn(0);
        EchoWebSocketServer messaging = EchoWebSocketServer.startOn(0);

        // HTTP calls carry the Authorization value and no JWT; try-with-resources closes the
        // client before the websocket part starts.
        try (WebClient webClient = new WebClient(new WebBaseUrl(service.getUrl(), "Bearer example", null))) {
            System.out.println("ping: " + webClient.ping().root().render(ConfigRenderOptions.concise()));
            System.out.println("posted: " + webClient.postUrl("orders/7", Map.of("item", "tea", "count", 2), Map.class).getOutput());
            System.out.println("fetched: " + webClient.getUrl("orders/7", Map.class).getOutput());
        }

        WebSocketConnectionSingleton webSockets = Guice.createInjector(new NoteModule()).getInstance(WebSocketConnectionSingleton.class);
        // Registers the listener class for note bodies, so each echoed note reaches a NotePrinter.
        webSockets.listen(Note.class, NotePrinter.class);
        // An unsigned JWT with a subject identifies the caller; the websocket base url carries it
        // in place of an auth token.
        String jwt = new PlainJWT(new JWTClaimsSet.Builder().subject("ada").build()).serialize();
        WebBaseUrl messagingUrl = new WebBaseUrl(messaging.getUrl(), null, jwt);
        for (String text : new String[] {"hello", "how are you?"}) {
            Note note = new Note();
            note.text = text;
            webSockets.send(messagingUrl, note);
        }
        // Waits at most ten seconds and ignores whether both notes arrived, so shutdown runs
        // either way.
        notesToReceive.await(10, TimeUnit.SECONDS);

        webSockets.closeAllConnectionsAndRemoveFromStore();
        messaging.stop(1000);
        service.stop();
        // the websocket client's own threads would keep the JVM running
        System.exit(0);
    }
}
