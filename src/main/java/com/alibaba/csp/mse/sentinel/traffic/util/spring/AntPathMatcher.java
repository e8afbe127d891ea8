package com.alibaba.csp.mse.sentinel.traffic.util.spring;

/**
 * Ant 风格的路径匹配，由 Spring 的 AntPathMatcher 实现
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher implements PathMatcher {
}
