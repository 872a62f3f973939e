package com.obnero.core.model;

/**
 * The base url of a web service with the tokens a caller presents to it: the Authorization header
 * value for http calls and the JWT of the caller for websocket connections.
 */
public class WebBaseUrl {

    private final String baseUrl;
    private final String authToken;
    /**
     * Either token may be null when the caller makes only one kind of call, as the examples do
     * with http or websocket.
     */
    private final String jwtToken;

    public WebBaseUrl(String baseUrl, String authToken, String jwtToken) {
        this.baseUrl = baseUrl;
        this.authToken = authToken;
        this.jwtToken = jwtToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getJWTToken() {
        return jwtToken;
    }
}
