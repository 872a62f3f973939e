/*
 * Runs WebClient against an in-process JDK HttpServer under /api/ whose answers each test scripts
 * per path, falling back to echoing the request as JSON. Tests check URL templates and query
 * parameters, the auth and context headers, JSON bodies, sync and async calls, ping status, how
 * failing statuses become exceptions, and which statuses are retried and how often. The thread's
 * configuration context is cleared after each test because it is thread-local.
 */
package com.obnero.ws.rs.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnero.aws.configuration.ConfigurationContext;
import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.core.model.ValidationException;
import com.obnero.core.model.WebBaseUrl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class WebClientTest {

    /**
     * What the echo handler saw of a request.
     */
    public static class Echo {
        /**
         * Public fields named like the echo map's keys, so the JSON the handler writes binds
         * straight back.
         */
        public String method;
        public String uri;
        public String authorization;
        public String context;
        public String body;
    }

    private HttpServer server;
    private WebClient webClient;
    /** Answers (status, body) by path below /api/; the last one repeats. A path with none is echoed. */
    private final Map<String, Deque<Object[]>> answers = new ConcurrentHashMap<>();
    /**
     * Requests per path, counted before answering, so retry tests can tell how many attempts were
     * made.
     */
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            // Paths are keyed without the /api/ prefix, matching the keys given to answer and
            // callsTo.
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            calls.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Deque<Object[]> scripted = answers.get(path);
            // With more than one scripted answer left, the head is removed, otherwise it is only
            // peeked, so the last one repeats; for example 503, 503, 200 answers the first two
            // calls with 503 and every later call with 200.
            Object[] answer = scripted == null ? new Object[] {200, echo(exchange)} : scripted.size() > 1 ? scripted.poll() : scripted.peek();
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // A body starting with [ or { is labelled JSON and anything else plain text, so a body
            // such as no such order reaches the client as text.
            exchange.getResponseHeaders().add("Content-Type", ((String) answer[1]).matches("[\\[{].*") ? "application/json" : "text/plain");
            // A length of -1 tells HttpServer there is no body, which an empty scripted answer
            // such as a bare 503 needs.
            exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Each test gets a client bound to this server's free port.
        webClient = new WebClient(baseUrl(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        ConfigurationManager.setCurrentConfigurationContext(null);
        webClient.close();
        server.stop(0);
    }

    private static WebBaseUrl baseUrl(int port) {
        // The auth token is set and the JWT left null, since these are HTTP calls only.
        return new WebBaseUrl("http://127.0.0.1:" + port + "/api", "Bearer abc", null);
    }

    private static String echo(HttpExchange exchange) throws IOException {
        Map<String, String> seen = new HashMap<>();
        seen.put("method", exchange.getRequestMethod());
        seen.put("uri", exchange.getRequestURI().toString());
        seen.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
        // Null when the header is absent, which the pass-through test checks for.
        seen.put("context", exchange.getRequestHeaders().getFirst("client-configuration-context"));
        seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        return new ObjectMapper().writeValueAsString(seen);
    }

    private void answer(String path, Object... statusAndBody) {
        Deque<Object[]> scripted = new ArrayDeque<>();
        // Arguments come as status, body pairs and are read two at a time.
        for (int i = 0; i < statusAndBody.length; i += 2) {
            scripted.add(new Object[] {statusAndBody[i], statusAndBody[i + 1]});
        }
        answers.put(path, scripted);
    }

    private int callsTo(String path) {
        // Only for paths already requested; a path never hit has no counter.
        return calls.get(path).get();
    }

    private static void setContext() {
        ConfigurationManager.setCurrentConfigurationContext(new ConfigurationContext(Map.of("tenant", "acme")));
    }

    @Test
    public void getResolvesTheTemplateAndQueryAndSendsTheAuthToken() {
        // {id} is filled from the map and the single query parameter appended, giving
        // /api/echo/7?q=x.
        Echo echo = webClient.getUrl("echo/{id}", Echo.class, Map.of("id", 7), webClient.getSingleQueryParam("q", "x")).getOutput();

        assertEquals("GET", echo.method);
        assertEquals("/api/echo/7?q=x", echo.uri);
        assertEquals("Bearer abc", echo.authorization);

        answer("list", 200, "[1,2,3]");
        // The anonymous GenericType subclass keeps the List<Integer> element type for reading the
        // JSON array.
        assertEquals(List.of(1, 2, 3), webClient.getGenericUrl("list", new GenericType<List<Integer>>() {}).getOutput());
    }

    @Test
    public void postSendsTheInputAsJson() {
        Echo echo = webClient.postUrl("echo", Map.of("name", "ada"), Echo.class).getOutput();

        assertEquals("POST", echo.method);
        assertEquals("{\"name\":\"ada\"}", echo.body);
    }

    @Test
    public void asyncPostCompletesWithTheOutput() throws Exception {
        Echo echo = webClient.postUrlAsync("echo", Map.of("name", "ada"), Echo.class, MediaType.APPLICATION_JSON, null, null).get().getOutput();

        assertEquals("{\"name\":\"ada\"}", echo.body);
    }

    @Test
    public void deleteReachesTheServer() {
        assertEquals("DELETE", webClient.deleteUrl("echo", Echo.class, null, null).getOutput().method);
    }

    @Test
    public void pingIsUpWithTheBodyOrDownWithTheException() throws IOException {
        answer("isalive", 200, "{\"version\":\"1.2\"}");
        // A server that answers gives up plus the status code, with the body's own fields, such as
        // version, merged into the same config.
        Config up = webClient.ping();
        assertEquals("up", up.getString("server-status"));
        assertEquals(200, up.getInt("http-status-code"));
        assertEquals("1.2", up.getString("version"));

        int closedPort;
        // Binding a socket and closing it leaves a port with nothing listening, so the ping below
        // gets a refused connection instead of waiting.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        try (WebClient down = new WebClient(baseUrl(closedPort))) {
            // Ping does not throw when the server is unreachable; it reports down with the
            // exception's text.
            Config status = down.ping();
            assertEquals("down", status.getString("server-status"));
            assertTrue(status.getString("server-exception").contains("Connection refused"));
        }
    }

    @Test
    public void failingStatusesThrowWithWhatTheServerSent() {
        answer("invalid", 422, "{\"validationErrors\":[{\"code\":7,\"message\":\"name is missing\"}]}");
        // 422 and 522 answers do not throw at the call; the exception comes when the output is
        // read.
        HttpResponse<Echo> invalid = webClient.deleteUrl("invalid", Echo.class, null, null);
        // The 422 body is bound into the collection, and the exception message is that single
        // error's message.
        ValidationException validationException = assertThrows(ValidationException.class, invalid::getOutput);
        assertEquals(7, validationException.getValidationErrorCollection().getValidationErrors().get(0).getCode());
        assertEquals("name is missing", validationException.getMessage());

        answer("crash", 522, "{\"stackTrace\":\"NullPointerException at Orders.java:12\"}");
        HttpResponse<Echo> crash = webClient.deleteUrl("crash", Echo.class, null, null);
        HttpResponse.HttpResponseException crashed = assertThrows(HttpResponse.HttpResponseException.class, crash::getOutput);
        assertTrue(crashed.getMessage().contains("NullPointerException at Orders.java:12"));

        answer("missing", 404, "no such order");
        // Unlike the two above, a 404 throws from the call itself.
        HttpResponse.HttpResponseException missing = assertThrows(HttpResponse.HttpResponseException.class, () -> webClient.deleteUrl("missing", Echo.class, null, null));
        assertEquals(404, missing.getHttpStatusCode());
        assertTrue(missing.getMessage(), missing.getMessage().contains("no such order"));
    }

    @Test
    public void retriesListedStatusesOnly() {
        // Two 503 answers and then success: the client retries until the 200, making three calls.
        answer("flaky", 503, "", 503, "", 200, "{\"method\":\"GET\"}");
        assertEquals("GET", webClient.getUrl("flaky", Echo.class).getOutput().method);
        assertEquals(3, callsTo("flaky"));

        answer("missing", 404, "no such order");
        // 404 is not a retry status, so the call fails at once after one request.
        assertThrows(WebClientExponentialBackOff.WebClientResponseException.class, () -> webClient.getUrl("missing", Echo.class));
        assertEquals(1, callsTo("missing"));

        // Under the tenant context excluded has no retry codes, as the configuration manager test
        // also expects, so a 503 there is not retried.
        setContext();
        answer("excluded", 503, "");
        assertThrows(HttpResponse.HttpResponseException.class, () -> webClient.getUrl("excluded", Echo.class));
        assertEquals(1, callsTo("excluded"));
    }

    @Test
    public void appConfigSetsTheRetriesAndStatusCodes() {
        setContext();
        // Under the tenant context 500 is retried; the server always answers 500, so the client is
        // expected to give up with a retry exception after two calls.
        answer("broken", 500, "down");

        assertThrows(WebClientExponentialBackOff.WebClientRetryException.class, () -> webClient.getUrl("broken", Echo.class));
        assertEquals(2, callsTo("broken"));
    }

    @Test
    public void configurationContextHeaderIsSentOnlyWhenPassedThrough() {
        // The second argument turns on passing the thread's context along as a header.
        try (WebClient passThrough = new WebClient(baseUrl(server.getAddress().getPort()), true)) {
            // With no context set, nothing is sent even in pass-through mode.
            assertNull(passThrough.getUrl("echo", Echo.class).getOutput().context);

            setContext();
            String context = passThrough.getUrl("echo", Echo.class).getOutput().context;
            // The header value parses as HOCON and carries the tenant set on this thread.
            assertEquals("acme", ConfigFactory.parseString(context).getString("tenant"));
            // The default client does not send the header, even with a context set.
            assertNull(webClient.getUrl("echo", Echo.class).getOutput().context);
        }
    }
}
