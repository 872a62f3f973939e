/*
 * Sends HTTP requests through a Jersey client bound to one base URL and auth token, returning
 * HttpResponse wrappers. Every request follows the same path: getWebTarget joins the base URL and
 * relative path, resolves path templates and appends query parameters, then getBuilder adds the
 * optional configuration-context header and the Authorization header. Synchronous posts and gets
 * hand a send-and-wrap lambda to WebClientExponentialBackOff.execute and log then rethrow any
 * failure, while async posts return futures and ping and delete send once directly. The client is
 * created in the constructor and released by close.
 */
package com.obnero.ws.rs.client;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;
import com.obnero.aws.configuration.ConfigurationContext;
import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.core.model.WebBaseUrl;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class WebClient implements AutoCloseable {

    private static final Logger logger = LogManager.getLogger(WebClient.class);
    /**
     * Supplies both the base URL for every target and the token sent as the Authorization header.
     */
    protected final WebBaseUrl webBaseUrl;
    /**
     * When false, no configuration-context header is ever added.
     */
    private final boolean isPassThroughClientConfigurationContext;
    private final Client client;


    /**
     * Multipart support is registered on the configuration before the client is built, and Jackson
     * JSON support on the client itself, so both apply to every request.
     */
    public WebClient(WebBaseUrl webBaseUrl, boolean isPassThroughClientConfigurationContext) {

        this.webBaseUrl = webBaseUrl;
        this.isPassThroughClientConfigurationContext = isPassThroughClientConfigurationContext;

        ClientConfig configuration = new ClientConfig();
        configuration.register(MultiPartFeature.class);

        this.client = ClientBuilder
                .newClient(configuration.getConfiguration())
                .register(JacksonFeature.class);
    }

    public WebClient(WebBaseUrl webBaseUrl) {
        this(webBaseUrl, false);
    }

    /**
     * Adds the header only when pass-through is on and ConfigurationManager reports a current
     * context; otherwise the builder passes through unchanged.
     */
    protected Invocation.Builder addConfigurationContextHttpHeader(Invocation.Builder builder) {

        if (!isPassThroughClientConfigurationContext) {
            return builder;
        }

        ConfigurationContext configurationContext = ConfigurationManager.getCurrentConfigurationContext();

        if(configurationContext == null) {
            return builder;
        }

        Map<String, String> configurationContextAsMap = configurationContext.asMap();

        // parseMap reads each key as a path, so a key such as env.stage becomes nested
        // {"env":{"stage":...}} in the header value; concise rendering then emits it as compact
        // JSON on one line.
        Config configurationContextAsConfig = ConfigFactory.parseMap(configurationContextAsMap);
        String configurationContextAsString = configurationContextAsConfig.root().render(ConfigRenderOptions.concise());

        return builder.header("client-configuration-context", configurationContextAsString);
    }

    /**
     * The target is built first, then the context header, then the Authorization header, whose
     * value is the token exactly as stored with no scheme prefix added.
     */
    protected Invocation.Builder getBuilder(String url, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        WebTarget webTarget = getWebTarget(url, templateValues, queryParams);
        Invocation.Builder builder = webTarget
                .request();

        builder = addConfigurationContextHttpHeader(builder);

        return builder
                .header(HttpHeaders.AUTHORIZATION, webBaseUrl.getAuthToken());

    }

    /**
     * path() appends the relative url to the base URL; templates are resolved only when values are
     * given, so placeholders stay unresolved otherwise.
     */
    protected WebTarget getWebTarget(String url, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        WebTarget webTarget = client.target(webBaseUrl.getBaseUrl());

        webTarget = webTarget.path(url);

        if (templateValues != null && templateValues.size() > 0) {
            webTarget = webTarget.resolveTemplates(templateValues);
        }

        if (queryParams != null && queryParams.size() > 0) {
            // Each value becomes its own parameter, so key ids with values [1, 2] yields
            // ids=1&ids=2; a key whose value list is null is skipped.
            for (Map.Entry<String, List<String>> queryParam : queryParams.entrySet()) {
                if (queryParam.getValue() != null) {
                    for (String queryParamValue : queryParam.getValue()) {
                        webTarget = webTarget.queryParam(queryParam.getKey(), queryParamValue);
                    }
                }
            }
        }

        return webTarget;
    }

    /**
     * The builder and entity are made once outside the lambda, so every time execute runs the
     * lambda it posts the same entity through the same builder. Any throwable reaching the catch,
     * including an HttpResponseException from the HttpResponse constructor, is logged with the
     * rebuilt URL and rethrown unchanged.
     */
    public <I, O> HttpResponse<O> postUrl(String url, I input, Class<O> oClass, String mediaType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        try {

            Invocation.Builder builder = getBuilder(url, templateValues, queryParams);

            Entity<I> inputEntity = Entity.entity(input, mediaType);

            return WebClientExponentialBackOff.execute(url, "post", () -> {
                Response response = builder.post(inputEntity);
                return new HttpResponse<>(response, oClass);
            });

        } catch (Throwable throwable) {

            logWebClientError(url, templateValues, queryParams, throwable);

            throw throwable;
        }

    }

    /**
     * Logs the failure twice, first with the relative url and then with the full URI rebuilt from
     * the same inputs; if rebuilding itself throws, that failure is logged along with the query
     * parameters as text.
     */
    private void logWebClientError(String url, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams, Throwable throwable) {

        logger.error("The url " + url + " failed.", throwable);

        try {

            URI uri = getWebTarget(url, templateValues, queryParams).getUri();

            logger.error("The url " + uri.toString() + " failed.", throwable);
        } catch (Throwable t) {

            logger.error("Trying to construct the url for logging itself failed", t);
            if (queryParams != null) {
                logger.error("The query params for the url: " + QueryParamBuilder.getAsUrlPart(queryParams));
            }
        }
    }

    /**
     * Shorthand overloads that post JSON; those without templates or query parameters pass null,
     * which getWebTarget treats as none.
     */
    public <I, O> HttpResponse<O> postUrl(String url, I input, Class<O> oClass) {

        return postUrl(url, input, oClass, MediaType.APPLICATION_JSON, null, null);
    }

    public <I, O> HttpResponse<O> postUrl(String url, I input, Class<O> oClass, Map<String, Object> templateValues) {

        return postUrl(url, input, oClass, MediaType.APPLICATION_JSON, templateValues, null);
    }

    public <I, O> HttpResponse<O> postUrl(String url, I input, Class<O> oClass, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        return postUrl(url, input, oClass, MediaType.APPLICATION_JSON, templateValues, queryParams);
    }

    /**
     * Same flow as the Class overload, with a GenericType for outputs such as List<Foo> whose type
     * arguments a Class cannot carry.
     */
    public <I, O> HttpResponse<O> postUrl(String url, I input, GenericType<O> genericType, String mediaType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        try {

            Invocation.Builder builder = getBuilder(url, templateValues, queryParams);

            Entity<I> inputEntity = Entity.entity(input, mediaType);

            return WebClientExponentialBackOff.execute(url, "post", () -> {
                Response response = builder.post(inputEntity);
                return new HttpResponse<>(response, genericType);
            });

        } catch (Throwable throwable) {

            logWebClientError(url, templateValues, queryParams, throwable);

            throw throwable;
        }

    }

    public <I, O> HttpResponse<O> postUrl(String url, I input, GenericType<O> genericType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        return postUrl(url, input, genericType, MediaType.APPLICATION_JSON, templateValues, queryParams);
    }

    /**
     * Async posts skip both the backoff wrapper and logWebClientError; if the HttpResponse
     * constructor throws for an unexpected status, the returned future completes exceptionally
     * instead.
     */
    public <I, O> CompletableFuture<HttpResponse<O>> postUrlAsync(String url, I input, Class<O> oClass, String mediaType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        CompletableFuture<Response> responseCompletableFuture = postUrlAsync(url, input, mediaType, templateValues, queryParams);
        return responseCompletableFuture.thenApply(response -> new HttpResponse<>(response, oClass));

    }


    public <I, O> CompletableFuture<HttpResponse<O>> postUrlAsync(String url, I input, GenericType<O> genericType, String mediaType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        CompletableFuture<Response> responseCompletableFuture = postUrlAsync(url, input, mediaType, templateValues, queryParams);
        return responseCompletableFuture.thenApply(response -> new HttpResponse<>(response, genericType));

    }

    /**
     * The callback only logs; the returned future completes with the raw Response whether or not
     * the status is successful.
     */
    protected <I> CompletableFuture<Response> postUrlAsync(String url, I input, String mediaType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        Invocation.Builder builder = getBuilder(url, templateValues, queryParams);

        Entity<I> inputEntity = Entity.entity(input, mediaType);

        InvocationCallback<Response> responseInvocationCallback = getResponseInvocationCallback(url);
        return (CompletableFuture<Response>) builder
                .async()
                .post(inputEntity, responseInvocationCallback);
    }

    /**
     * Success is logged only at debug level and failure as an error; neither affects the value or
     * outcome of the future.
     */
    private InvocationCallback<Response> getResponseInvocationCallback(String url) {

        return new InvocationCallback<Response>() {

            @Override
            public void completed(Response response) {

                if (logger.isDebugEnabled()) {

                    String successMessage = String.format("Url %s invoked successfully. The return status code is %s", url, response.getStatus());
                    logger.debug(successMessage);
                }
            }

            @Override
            public void failed(Throwable throwable) {

                String failureMessage = String.format("Url %s post invocation failed.", url);
                logger.error(failureMessage, throwable);
            }
        };
    }

    /**
     * Same send, wrap and log-then-rethrow flow as postUrl, using GET and a GenericType reader.
     */
    public <I, O> HttpResponse<O> getGenericUrl(String url, GenericType<O> genericType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        try {

            Invocation.Builder builder = getBuilder(url, templateValues, queryParams);

            return WebClientExponentialBackOff.execute(url, "get", () -> {
                Response response = builder.get();
                return new HttpResponse<>(response, genericType);
            });

        } catch (Throwable throwable) {

            logWebClientError(url, templateValues, queryParams, throwable);

            throw throwable;
        }

    }

    public <I, O> HttpResponse<O> getGenericUrl(String url, GenericType<O> genericType) {

        return getGenericUrl(url, genericType, null, null);
    }


    /**
     * Class-based counterpart of getGenericUrl.
     */
    public <I, O> HttpResponse<O> getUrl(String url, Class<O> oClass, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        try {

            Invocation.Builder builder = getBuilder(url, templateValues, queryParams);

            return WebClientExponentialBackOff.execute(url, "get", () -> {
                Response response = builder.get();
                return new HttpResponse<>(response, oClass);
            });

        } catch (Throwable throwable) {

            logWebClientError(url, templateValues, queryParams, throwable);

            throw throwable;
        }

    }

    public <I, O> HttpResponse<O> getUrl(String url, Class<O> oClass, MultivaluedMap<String, String> queryParams) {

        return getUrl(url, oClass, null, queryParams);
    }

    public <I, O> HttpResponse<O> getUrl(String url, Class<O> oClass) {

        return getUrl(url, oClass, null, null);
    }

    /**
     * Reports server health as a Config rather than throwing: it sends one GET to isalive without
     * the backoff wrapper, and a send failure yields server-status down with server-exception
     * holding the message.
     */
    public Config ping() {

        String url = "isalive";

        Invocation.Builder builder = getBuilder(url, null, null);

        Config pingStatusConfig = ConfigFactory.empty();
        //Return an object signifying that the server is down if this fails
        Response response;

        try {
            response = builder.get();
        } catch (Exception ex) {

            logger.error("Ping resulted in a exception. Url: " + webBaseUrl.getBaseUrl() + "/" + url, ex);

            pingStatusConfig = pingStatusConfig.withValue("server-status", ConfigValueFactory.fromAnyRef("down"));
            pingStatusConfig = pingStatusConfig.withValue("server-exception", ConfigValueFactory.fromAnyRef(ex.getMessage()));

            return pingStatusConfig;
        }

        pingStatusConfig = pingStatusConfig.withValue("server-status", ConfigValueFactory.fromAnyRef("up"));
        pingStatusConfig = pingStatusConfig.withValue("http-status-code", ConfigValueFactory.fromAnyRef(response.getStatus()));

        // An empty body still returns server-status up with the status code, even for a non-2xx
        // status.
        if (!response.hasEntity()) {

            return pingStatusConfig;
        }

        String pingStatus = response.readEntity(String.class);

        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {

            // A 2xx body is parsed as HOCON and merged as fallback, so the keys already set win: a
            // body with server-status set to degraded still reports up. A body that is not valid
            // HOCON throws ConfigException out of ping.
            Config isAliveConfig = ConfigFactory.parseString(pingStatus);
            pingStatusConfig = pingStatusConfig.withFallback(isAliveConfig);

        } else {

            // Non-2xx bodies are kept verbatim instead of parsed.
            pingStatusConfig = pingStatusConfig.withValue("http-response-string", ConfigValueFactory.fromAnyRef(pingStatus));
        }

        return pingStatusConfig;

    }

    /**
     * Returns a fresh one-entry template map for a single path placeholder.
     */
    protected Map<String, Object> getSinglePathParam(String pathParam, Object value) {

        return PathTemplateBuilder
                .newBuilder()
                .withTemplateValue(pathParam, value)
                .getTemplateValues();

    }

    public MultivaluedMap<String, String> getSingleQueryParam(String queryParam, long queryParamValue) {

        return getSingleQueryParam(queryParam, String.valueOf(queryParamValue));
    }

    public MultivaluedMap<String, String> getSingleQueryParam(String queryParam, String queryParamValue) {

        return QueryParamBuilder
                .newBuilder().withParam(queryParam, queryParamValue)
                .getQueryParams();

    }

    /**
     * Collects path-template values; getTemplateValues hands back the live map, so later
     * withTemplateValue calls still change it.
     */
    public static class PathTemplateBuilder {

        private Map<String, Object> templateValues = new HashMap<>();

        public static PathTemplateBuilder newBuilder() {
            return new PathTemplateBuilder();
        }

        public PathTemplateBuilder withTemplateValue(String key, Object templateValue) {

            templateValues.put(key, templateValue);
            return this;
        }

        public Map<String, Object> getTemplateValues() {
            return templateValues;
        }
    }

    public static class QueryParamBuilder {

        private MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();

        public static QueryParamBuilder newBuilder() {
            return new QueryParamBuilder();
        }

        public QueryParamBuilder withParam(String key, String value) {

            // putSingle replaces earlier values, so withParam("a","1").withParam("a","2") leaves
            // only a=2; multi-valued parameters need the map filled directly.
            queryParams.putSingle(key, value);
            return this;
        }

        public QueryParamBuilder withParam(String key, long value) {
            return withParam(key, String.valueOf(value));
        }

        public MultivaluedMap<String, String> getQueryParams() {

            return queryParams;
        }

        /**
         * Builds a string for logging: each value list is printed by its toString, so key a with
         * values 1 and 2 becomes a=[1, 2], and nothing is URL-encoded.
         */
        public static String getAsUrlPart(MultivaluedMap<String, String> queryParams) {

            List<String> queryParamsAsKeyValueWithEqual = queryParams.
                    entrySet().
                    stream().
                    map(stringListEntry -> stringListEntry.getKey() + "=" + stringListEntry.getValue()).
                    collect(Collectors.toList());

            return String.join("&", queryParamsAsKeyValueWithEqual);
        }

    }

    /**
     * Releases the client built in the constructor, so any request made afterward goes through a
     * closed client.
     */
    @Override
    public void close() {
        client.close();
    }

    /**
     * Sends a single DELETE without the backoff wrapper or error logging, so a thrown exception
     * reaches the caller unlogged.
     */
    public <I, O> HttpResponse<O> deleteUrl(String url, Class<O> oClass, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {

        Invocation.Builder builder = getBuilder(url, templateValues, queryParams);

        Response response = builder.delete();
        return new HttpResponse<>(response, oClass);
    }

}
