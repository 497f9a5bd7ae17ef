/*
 * Stand-in for the maker's framework class of this name, which no registry serves: only the
 * members this library calls. A JVM system property of the key's name comes first, else the
 * classpath's application.properties.
 */
package com.torvoro.framework.spring.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class ParamConfig {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = ParamConfig.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ParamConfig() {
    }

    public static String getString(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    public static int getInt(String key) {
        return Integer.parseInt(getString(key).trim());
    }
}
