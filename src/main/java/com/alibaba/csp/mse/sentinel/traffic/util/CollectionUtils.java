package com.alibaba.csp.mse.sentinel.traffic.util;

import java.util.Collection;

/**
 * 集合工具
 */
public class CollectionUtils {

    /**
     * 集合是否为空
     *
     * @param collection 集合
     * @return null 或没有元素时为 true
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 集合是否不为空
     *
     * @param collection 集合
     * @return 至少有一个元素时为 true
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        // False for null as well as for an empty collection.
        return !isEmpty(collection);
    }
}
