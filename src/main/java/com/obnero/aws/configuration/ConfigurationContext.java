package com.obnero.aws.configuration;

import java.util.Map;

/**
 * The values that select the configuration a call runs under, such as the tenant or environment.
 */
public class ConfigurationContext {

    private final Map<String, String> values;

    public ConfigurationContext(Map<String, String> values) {
        // Map.copyOf throws on a null key or value, and later changes to the argument do not show
        // here.
        this.values = Map.copyOf(values);
    }

    public Map<String, String> asMap() {
        return values;
    }
}
