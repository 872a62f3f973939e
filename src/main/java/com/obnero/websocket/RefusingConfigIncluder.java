/*
 * Implements every includer interface, so plain, file, url and class path includes all go to one
 * method that throws ConfigException.Generic naming what was asked for, and the whole parse fails.
 */
package com.obnero.websocket;

import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigIncludeContext;
import com.typesafe.config.ConfigIncluder;
import com.typesafe.config.ConfigIncluderClasspath;
import com.typesafe.config.ConfigIncluderFile;
import com.typesafe.config.ConfigIncluderURL;
import com.typesafe.config.ConfigObject;

import java.io.File;
import java.net.URL;

/**
 * Refuses every HOCON include, so that text from a remote peer cannot make the parser read
 * local files, class path resources or urls.
 */
class RefusingConfigIncluder implements ConfigIncluder, ConfigIncluderFile, ConfigIncluderURL, ConfigIncluderClasspath {

    @Override
    public ConfigIncluder withFallback(ConfigIncluder fallback) {
        // Returning itself keeps a fallback includer from being consulted, so no include can reach
        // the parser's default handling.
        return this;
    }

    @Override
    public ConfigObject include(ConfigIncludeContext context, String what) {
        throw new ConfigException.Generic("include is not allowed in a websocket message: " + what);
    }

    @Override
    public ConfigObject includeFile(ConfigIncludeContext context, File what) {
        // The file and the url are turned into text for the error message only; nothing is opened.
        return include(context, what.toString());
    }

    @Override
    public ConfigObject includeURL(ConfigIncludeContext context, URL what) {
        return include(context, what.toString());
    }

    @Override
    public ConfigObject includeResources(ConfigIncludeContext context, String what) {
        return include(context, what);
    }
}
