package com.alibaba.csp.mse.sentinel.traffic.util;

import java.util.Collections;
import java.util.Set;

/**
 * Set 工具
 */
public class SetUtils {

    /**
     * null 时返回空集合
     *
     * @param set 集合
     * @return 原集合，或空集合
     */
    public static <T> Set<T> emptyIfNull(Set<T> set) {
        // A non-null set is returned as is, so writes to it reach the caller. The empty set cannot
        // be modified.
        return set == null ? Collections.<T>emptySet() : set;
    }
}
