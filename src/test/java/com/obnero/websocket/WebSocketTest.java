package com.obnero.websocket;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.obnero.core.model.ValidationErrorRetriever;
import com.obnero.core.model.ws.messaging.Models;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WebSocketTest {

    public static class Greeting extends Models.WebSocketMessageBody {
        private String text;

        public Greeting() {
        }

        Greeting(String text) {
            this.text = text;
        }
    }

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
            super.configure();
            bind(Models.WebSocketMessageTypeRegistry.class).to(GreetingTypeRegistry.class);
        }
    }

    private final Injector injector = Guice.createInjector(new GreetingModule());

    @Test
    public void messageWrittenBySendIsReadBackByTheRegistry() {
        List<String> sent = new ArrayList<>();
        WebSocketConnection connection = new NullWSRemoteConnection() {
            @Override
            public void send(String strMessage) {
                sent.add(strMessage);
            }
        };
        WebSocketMessageRegistry registry = injector.getInstance(WebSocketMessageRegistry.class);
        Models.WebSocketMessageHeader header = new Models.WebSocketMessageHeader("c-1", "token", registry.getFixedHeaderForMessage(Greeting.class));

        connection.send(new Models.WebSocketMessage<>(header, new Greeting("hi")));
        connection.send(Models.WebSocketErrorMessage.getInstance(header, injector.getInstance(ValidationErrorRetriever.class).getValidationError(1023)));

        Models.WebSocketMessage<?> message = registry.parseAsWebSocketMessage(sent.get(0));
        assertEquals("c-1", message.getWebSocketMessageHeader().getConnectionId());
        assertEquals("token", message.getWebSocketMessageHeader().getAccessToken());
        assertEquals("greeting", message.getWebSocketMessageHeader().getMessageType());
        assertEquals("hi", ((Greeting) message.getWebSocketMessageBody()).text);
        assertFalse(message.getWebSocketMessageBody().isErrored());

        Models.WebSocketMessage<?> error = registry.parseAsWebSocketMessage(sent.get(1));
        assertTrue(error.getWebSocketMessageBody() instanceof Greeting);
        assertTrue(error.getWebSocketMessageBody().isErrored());
        assertEquals(1023, error.getWebSocketMessageBody().getErrors().getValidationErrors().get(0).getCode());
    }
}
