/*
 * Source that parseEnv reads a rule's value from: environment variable or Java system property.
 */
package com.alibaba.csp.mse.sentinel.traffic.env;

public enum EnvType {
    ENV,
    PROPERTY;
}
