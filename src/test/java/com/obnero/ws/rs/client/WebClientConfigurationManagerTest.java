/*
 * Checks which response statuses the client configuration marks for retry by URL and method, with
 * and without a tenant context on the thread. With no context, a GET to excluded gets 502, 503 and
 * 504 and a POST to orders gets 503. With the context, a lowercase get to orders gets 500 to 504
 * and an uppercase EXCLUDED gets none.
 */
package com.obnero.ws.rs.client;

import com.obnero.aws.configuration.ConfigurationContext;
import com.obnero.aws.configuration.ConfigurationManager;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebClientConfigurationManagerTest {

    @After
    public void clearContext() {
        // The context is thread-local, so it is cleared here to keep it from reaching later tests
        // on the same thread.
        ConfigurationManager.setCurrentConfigurationContext(null);
    }

    @Test
    public void listedUrlGetsTheStatusCodesAndExcludedUrlGetsNone() {
        assertEquals(List.of(502, 503, 504), sorted(WebClientConfigurationManager.getStatusCodesToRetry("excluded", "GET")));
        assertEquals(List.of(503), WebClientConfigurationManager.getStatusCodesToRetry("orders", "POST"));

        ConfigurationManager.setCurrentConfigurationContext(new ConfigurationContext(Map.of("tenant", "acme")));

        assertEquals(List.of(500, 502, 503, 504), sorted(WebClientConfigurationManager.getStatusCodesToRetry("orders", "get")));
        assertTrue(WebClientConfigurationManager.getStatusCodesToRetry("EXCLUDED", "GET").isEmpty());
    }

    private static List<Integer> sorted(List<Integer> statusCodes) {
        // Sorted so the assertions do not depend on the order the codes come back in.
        return statusCodes.stream().sorted().toList();
    }
}
