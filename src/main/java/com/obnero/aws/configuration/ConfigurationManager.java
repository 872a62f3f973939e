/*
 * Holds one configuration context per thread and the application config, which
 * ConfigFactory.load() reads once when the class initializes. Each thread sees only the context it
 * set itself, so a caller sets it before the work and clears it with null afterwards.
 */
package com.obnero.aws.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

public final class ConfigurationManager {

    private static final ThreadLocal<ConfigurationContext> currentConfigurationContext = new ThreadLocal<>();

    private static final Config appConfig = ConfigFactory.load();

    private ConfigurationManager() {
    }

    /**
     * Sets the context of the current thread; null clears it.
     */
    public static void setCurrentConfigurationContext(ConfigurationContext configurationContext) {
        currentConfigurationContext.set(configurationContext);
    }

    public static ConfigurationContext getCurrentConfigurationContext() {
        return currentConfigurationContext.get();
    }

    public static Config getAppConfig() {
        return appConfig;
    }

    public static int getAppConfigIntOrElse(String path, int orElse) {
        // An absent path gives orElse; a present value that is not an integer still makes getInt
        // throw.
        return appConfig.hasPath(path) ? appConfig.getInt(path) : orElse;
    }
}
