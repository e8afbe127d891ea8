/*
 * Immutable record of one instance env tag with its priority, source and kind; RoutingExample
 * builds gray ones with priority 100, source custom and type tag.
 */
package com.alibaba.csp.mse.sentinel.traffic.env;

/**
 * 实例的一个环境标签
 */
public class EnvInfo {
    private final String tag;
    private final int    priority;
    /**
     * 标签来源，如 custom、k8s-pod-label、sys-label
     */
    private final String desc;
    /**
     * 标签类型：tag 或 canary
     */
    private final String type;

    /**
     * No argument is checked; CanaryUtilTest shows an entry built with the canary source desc and
     * type canary left out of the metadata map.
     */
    public EnvInfo(String tag, int priority, String desc, String type) {
        this.tag = tag;
        this.priority = priority;
        this.desc = desc;
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public int getPriority() {
        return priority;
    }

    public String getDesc() {
        return desc;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "EnvInfo{" + "tag='" + tag + '\'' + ", priority=" + priority + ", desc='" + desc + '\'' + ", type='"
                + type + '\'' + '}';
    }
}
