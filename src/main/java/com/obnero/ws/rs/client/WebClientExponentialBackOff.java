/*
 * Runs an HTTP call with Fibonacci-spaced retries, driven by the attempt count and retryable
 * status codes from WebClientConfigurationManager. Each attempt's response is turned into an
 * exception on server error; a status in the retry list waits and tries again, while any other
 * status fails at once. When every attempt fails, the collected stack traces are combined into one
 * WebClientRetryException.
 */
package com.obnero.ws.rs.client;

import com.obnero.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WebClientExponentialBackOff {

    private static Logger logger = LogManager.getLogger(WebClientExponentialBackOff.class);

    /**
     * Wait in seconds after each failed attempt; its length also caps the number of attempts at
     * seven.
     */
    private static final int [] FIBONACCI = new int [] {1, 1, 2, 3, 5, 8, 13};

    private WebClientExponentialBackOff()  {}


    public static <T> HttpResponse<T> execute(String url, String httpMethod, ExponentialBackOffFunction<HttpResponse<T>> fn) {

        int numberOfAttempts = WebClientConfigurationManager.getNumberOfRetries();

        List<Integer> statusCodesToRetry = WebClientConfigurationManager.getStatusCodesToRetry(url, httpMethod);



        // Call it once if no retry status codes are provided or this end point is disabled
        if (statusCodesToRetry == null || statusCodesToRetry.size() <= 0) {
            return fn.execute();
        }

        // Keeps FIBONACCI[attempt] in bounds: a configured 10 becomes 7 attempts with waits of 1,
        // 1, 2, 3, 5, 8 and 13 seconds, 33 in total. A count of zero or less skips the loop and
        // throws the retry exception without calling fn.
        if (numberOfAttempts > FIBONACCI.length) {
            numberOfAttempts = FIBONACCI.length;
        }

        Map<Integer, Exception> exceptionFromAttempt = new HashMap<>();

        for (int attempt = 0; attempt < numberOfAttempts; attempt++) {

            try {

                HttpResponse<T> httpResponse = fn.execute();

                // Only HttpResponseException is caught below, so any other exception from fn
                // propagates on the first attempt without retry.
                httpResponse.forceExceptionOnServerError();

                return httpResponse;

            } catch (HttpResponse.HttpResponseException httpResponseException) {

                boolean matchesRetryCode = statusCodesToRetry.stream().anyMatch((statusCodeToRetry) -> statusCodeToRetry == httpResponseException.getHttpStatusCode());

                String message = String.format("Http request attempt [%d of %d] for [%s %s] failed with status code %d. Can be retried = %s. Retry status codes: %s.statusCodes = %s", attempt+1, numberOfAttempts, httpMethod.toUpperCase(), url, httpResponseException.getHttpStatusCode(), matchesRetryCode, httpMethod, statusCodesToRetry);

                logger.error(message, httpResponseException);

                if (!matchesRetryCode) {
                    // A status outside the retry list ends retrying immediately, with the status
                    // code prefixed to the message.
                    throw new WebClientResponseException(String.format("[HttpStatusCode = %d] %s", httpResponseException.getHttpStatusCode(), message), httpResponseException);
                }

                exceptionFromAttempt.put(attempt, new WebClientResponseException(message, httpResponseException));

                // The wait also runs after the final attempt before the loop exits.
                handleFailure(attempt);
            }
        }


        // Every attempt's trace is joined into one string and carried as the message of a single
        // cause exception.
        String exceptionsCollected = exceptionFromAttempt.values().stream().map(ExceptionUtil::getStackTraceAsString).collect(Collectors.joining());

        throw new WebClientRetryException(String.format("Http request [%s %s] failed after %d retries.", httpMethod, url, numberOfAttempts), new Exception(exceptionsCollected));
    }

    private static void handleFailure(int attempt) {
       doWait(attempt);
    }


    private static void doWait(int attempt) {
        try {
            // Attempt index selects the delay, e.g. attempt 3 sleeps 3 seconds; interruption is
            // rethrown unchecked and ends retrying.
            Thread.sleep(FIBONACCI[attempt] * 1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Thrown for a status that is not retryable.
     */
    public static class WebClientResponseException extends RuntimeException {
        public WebClientResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown once all attempts have failed with retryable statuses.
     */
    public static class WebClientRetryException extends RuntimeException {
        public WebClientRetryException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
