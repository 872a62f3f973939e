/*
 * Builds a ValidationError for a code from a fixed table of two messages; any other code gets an
 * error whose message is null.
 */
package com.obnero.core.model;

import java.util.Map;

public class ValidationErrorRetriever {

    private static final Map<Long, String> MESSAGES = Map.of(
            1022L, "The connection of the target client is closed",
            1023L, "No connection is known for the target client");

    public ValidationError getValidationError(long code) {
        return new ValidationError(code, MESSAGES.get(code));
    }
}
