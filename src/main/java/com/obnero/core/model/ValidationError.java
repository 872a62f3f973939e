/*
 * Pairs a numeric code with its message, both read-only once built; the private constructor leaves
 * them unset for a field-binding mapper to fill.
 */
package com.obnero.core.model;

public class ValidationError {

    private long code;
    private String message;

    private ValidationError() {
    }

    public ValidationError(long code, String message) {
        this.code = code;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
