/*
 * Holds one HTTP tagging rule: where it applies (appId, a single path or a set of path patterns),
 * its condition items and how they combine, and the tags and priority given on a match. Fields are
 * stored as set, without checks.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

import java.util.List;
import java.util.Set;

/**
 * HTTP 路由规则：命中时给请求打上 tags
 */
public class RestRule {
    private String         appId;
    private String         path;
    private Set<String>    paths;
    /**
     * percent 为百分比规则，其余为内容规则
     */
    private String         triggerPolicy;
    /**
     * 条件项的组合方式：AND、OR
     */
    private String         condition;
    private List<RestItem> restItems;
    private List<String>   tags;
    /**
     * Becomes the matched Tag's priority, so 50 shows up as gray/50.
     */
    private int            priority;
    private Boolean        carryData;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Set<String> getPaths() {
        return paths;
    }

    public void setPaths(Set<String> paths) {
        this.paths = paths;
    }

    public String getTriggerPolicy() {
        return triggerPolicy;
    }

    public void setTriggerPolicy(String triggerPolicy) {
        this.triggerPolicy = triggerPolicy;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<RestItem> getRestItems() {
        return restItems;
    }

    public void setRestItems(List<RestItem> restItems) {
        this.restItems = restItems;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Boolean getCarryData() {
        return carryData;
    }

    public void setCarryData(Boolean carryData) {
        this.carryData = carryData;
    }
}
