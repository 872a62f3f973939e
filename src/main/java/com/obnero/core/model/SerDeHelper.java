package com.obnero.core.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class SerDeHelper {

    private SerDeHelper() {
    }

    /**
     * Binds fields only, so derived getters such as isErrored are neither written nor expected back.
     */
    public static ObjectMapper createObjectMapperV2() {
        // Private fields are bound too, so the model classes need neither setters nor public
        // fields.
        return new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }
}
