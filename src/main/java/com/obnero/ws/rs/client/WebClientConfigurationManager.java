/*
 * Decides how web client calls are retried, using a retry block bundled on the classpath as
 * defaults and overlaying any block in the current application configuration.
 * getWebClientRetryConfig builds the merged block, getStatusCodesToRetry reads per-HTTP-method
 * keys from it, and getNumberOfRetries reads the attempt count directly from application
 * configuration.
 */
package com.obnero.ws.rs.client;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.obnero.aws.configuration.ConfigurationManager;
import com.obnero.util.TypesafeConfigUtil;

import java.util.ArrayList;
import java.util.List;

public class WebClientConfigurationManager {

    /**
     * Loaded and resolved once, at class initialisation, from the bundled resource.
     */
    private static Config defaultWebClientRetryConfig = ConfigFactory.parseResources("webClientRetry.conf").resolve().getConfig("webClientRetry");

    public static int getNumberOfRetries() {
        int defaultValue = 5;

        // With no configuration context, the bundled file is not consulted here; the hard-coded 5
        // applies.
        if (ConfigurationManager.getCurrentConfigurationContext() == null) {
            return defaultValue;
        }

        return ConfigurationManager.getAppConfigIntOrElse("webClientRetry.numberOfRetries", defaultValue);
    }

    public static List<Integer> getStatusCodesToRetry(String url, String httpMethod) {


        Config webClientRetryConfig = getWebClientRetryConfig();

        // Keys are looked up under the lower-cased method, so "GET" reads
        // "get.urlToRetry.excludes".
        String urlsToRetryPath = httpMethod.toLowerCase() + ".urlToRetry.excludes";

        List<String> excludedUrlsToRetry = TypesafeConfigUtil.getValuesAsListIgnoringKey(webClientRetryConfig, urlsToRetryPath);

        // An excluded URL, matched whole and ignoring case, gets an empty list, which makes the
        // caller run the request exactly once.
        if (excludedUrlsToRetry.stream().anyMatch(url::equalsIgnoreCase)) {
            return new ArrayList<>();
        }

        String statusCodesConfigPath = httpMethod.toLowerCase() + ".statusCodes";

        return TypesafeConfigUtil.getValuesAsListIgnoringKey(webClientRetryConfig, statusCodesConfigPath);
    }


    public static Config getWebClientRetryConfig() {
        if (ConfigurationManager.getCurrentConfigurationContext() == null) {
            return defaultWebClientRetryConfig;
        }

        if (!ConfigurationManager.getAppConfig().hasPath("webClientRetry")) {
            return defaultWebClientRetryConfig;
        }

        Config webClientRetryConfig = ConfigurationManager.getAppConfig().getConfig("webClientRetry");

        // Keys present in the application block win, and any key it lacks is taken from the
        // bundled defaults.
        return webClientRetryConfig.withFallback(defaultWebClientRetryConfig);

    }



    public static void main(String[] args) {

        System.out.println("hello");

        getStatusCodesToRetry("", "GET");

    }


}
