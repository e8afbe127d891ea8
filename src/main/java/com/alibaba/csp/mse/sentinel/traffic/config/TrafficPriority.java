package com.alibaba.csp.mse.sentinel.traffic.config;

/**
 * 各来源标签的优先级，值越大越优先
 */
public enum TrafficPriority {
    /**
     * 请求头 {@link TrafficConstants#TAG_HEADER_KEY} 指定的标签
     */
    SPECIAL_TAG(200),
    /**
     * 本实例环境匹配出的标签
     */
    ENV_MATCHED_TAG(100),
    /**
     * 百分比规则命中的标签
     */
    PERCENTAGE_RULE_MATCHED_TAG(0);

    /**
     * Content rule tags use the rule's own priority, so a rule set above 100 outranks env tags.
     */
    private final int value;

    TrafficPriority(int value) {
        this.value = value;
    }

    /**
     * 获取优先级
     *
     * @return 优先级
     */
    public int getValue() {
        return value;
    }
}
