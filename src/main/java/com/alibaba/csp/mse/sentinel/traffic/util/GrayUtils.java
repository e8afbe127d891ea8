/*
 * Wraps one shared Spring AntPathMatcher to test request paths against rule patterns;
 * getBestMatchingPattern runs getMatchingPattern on each candidate and then ranks the hits.
 */
package com.alibaba.csp.mse.sentinel.traffic.util;

import com.alibaba.csp.mse.sentinel.traffic.util.spring.AntPathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 灰度规则的路径匹配工具
 */
public class GrayUtils {

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    /**
     * 路径是否匹配规则中的表达式
     *
     * @param pattern 表达式，如 /app/{rn}/test/{id}
     * @param path    请求路径
     * @return 匹配时返回表达式，否则为 null
     */
    public static String getMatchingPattern(String pattern, String path) {
        // A null pattern counts as no match instead of reaching the matcher.
        if (pattern != null && PATH_MATCHER.match(pattern, path)) {
            return pattern;
        }
        return null;
    }

    /**
     * 从多个表达式中选出最匹配请求路径的一个
     *
     * @param patterns 表达式集合
     * @param path     请求路径
     * @return 匹配的表达式中最具体的一个，没有匹配时为 null
     */
    public static String getBestMatchingPattern(Set<String> patterns, String path) {
        List<String> matches = new ArrayList<>();
        for (String pattern : patterns) {
            if (getMatchingPattern(pattern, path) != null) {
                matches.add(pattern);
            }
        }
        if (matches.isEmpty()) {
            return null;
        }
        matches.sort(PATH_MATCHER.getPatternComparator(path));
        return matches.get(0);
    }
}
