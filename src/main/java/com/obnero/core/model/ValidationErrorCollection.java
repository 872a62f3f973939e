/*
 * Wraps a list of validation errors; the public constructor keeps the caller's list as given, and
 * only the private one starts from an empty list.
 */
package com.obnero.core.model;

import java.util.ArrayList;
import java.util.List;

public class ValidationErrorCollection {

    private List<ValidationError> validationErrors = new ArrayList<>();

    private ValidationErrorCollection() {
    }

    public ValidationErrorCollection(List<ValidationError> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public List<ValidationError> getValidationErrors() {
        return validationErrors;
    }
}
