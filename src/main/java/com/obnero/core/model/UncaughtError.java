package com.obnero.core.model;

/**
 * The body a server sends with status 522 for an exception it did not catch.
 */
public class UncaughtError {

    /**
     * Only deserialization sets this field, since there is no setter or constructor.
     */
    private String stackTrace;

    public String getStackTrace() {
        return stackTrace;
    }
}
