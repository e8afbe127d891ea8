/*
 * Names a traffic tag that has a mutable priority; the fluent setter returns the tag for chaining,
 * and compareTo orders higher priorities first.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

/**
 * 流量标签；排序时优先级高的在前
 */
public class Tag implements Comparable<Tag> {
    private final String name;
    private int priority;

    public Tag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * 设置优先级
     *
     * @param priority 优先级
     * @return 当前标签
     */
    public Tag setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public int compareTo(Tag other) {
        // Arguments are swapped for descending order, so priorities 200, 100 and 50 sort with 200
        // first; Integer.compare avoids the overflow a subtraction could hit.
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return "Tag{" + "name='" + name + '\'' + ", priority=" + priority + '}';
    }
}
