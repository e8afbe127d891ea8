package com.alibaba.csp.mse.sentinel.traffic.config;

/**
 * 参数路由规则，TrafficConstants.ARGUMENT_RULES 的元素
 */
public class ArgumentRule {
}
