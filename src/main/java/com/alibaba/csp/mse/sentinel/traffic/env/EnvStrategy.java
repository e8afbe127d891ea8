/*
 * Comparison modes that checkWithStrategy uses to match a rule value against the runtime value.
 */
package com.alibaba.csp.mse.sentinel.traffic.env;

public enum EnvStrategy {
    EQUAL,
    WHITE_LIST,
    BLACK_LIST,
    GREATER_THAN,
    LESS_THAN,
    GREATER,
    LESS;
}
