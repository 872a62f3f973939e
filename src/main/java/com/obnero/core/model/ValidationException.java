/*
 * An unchecked exception that carries a validation error collection and the HTTP status to answer
 * with, 422 unless given. Its message joins every error message with newlines, so a single error
 * gives exactly that message and an empty collection gives an empty message.
 */
package com.obnero.core.model;

import java.util.List;
import java.util.stream.Collectors;

public class ValidationException extends RuntimeException {

    private final ValidationErrorCollection validationErrorCollection;
    private final int httpStatusCode;

    public ValidationException(ValidationErrorCollection validationErrorCollection) {
        this(validationErrorCollection, 422);
    }

    public ValidationException(ValidationErrorCollection validationErrorCollection, int httpStatusCode) {
        super(validationErrorCollection.getValidationErrors().stream().map(ValidationError::getMessage).collect(Collectors.joining("\n")));
        this.validationErrorCollection = validationErrorCollection;
        this.httpStatusCode = httpStatusCode;
    }

    public static ValidationErrorCollection getCollectionForSingleMessage(String message) {
        // Code 0 with an immutable one-element list.
        return new ValidationErrorCollection(List.of(new ValidationError(0, message)));
    }

    public ValidationErrorCollection getValidationErrorCollection() {
        return validationErrorCollection;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
