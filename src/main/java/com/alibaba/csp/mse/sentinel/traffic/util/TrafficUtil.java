/*
 * Reads a setting from a JVM system property, falls back to the environment variable, then to a
 * default.
 */
package com.alibaba.csp.mse.sentinel.traffic.util;

public class TrafficUtil {

    public static String getSystemParameter(String key, String def) {
        String value = System.getProperty(key, System.getenv(key));
        if (value == null) {
            return def;
        }
        return value;
    }
}
