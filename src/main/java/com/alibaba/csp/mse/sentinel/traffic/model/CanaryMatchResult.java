/*
 * Mutable holder for an app id, a tag list, matched and carryData flags and an int priority. Each
 * constructor sets a different subset of these, and any field it skips keeps its default. Every
 * field also has a getter and setter, so values can change after construction.
 */
package com.alibaba.csp.mse.sentinel.traffic.model;

import java.util.List;

public class CanaryMatchResult {
    private String      appId;
    private List<String> tag;
    /**
     * Boxed Boolean that starts false, but setMatched or a constructor can still store null, so
     * callers that unbox it need a null check.
     */
    private Boolean      matched   = false;
    private Boolean      carryData = false;
    /**
     * Stays 0 when a constructor without a priority argument is used, such as the no-argument one
     * or the (appId, tag, matched) one.
     */
    private int         priority;

    public CanaryMatchResult() {
    }

    /**
     * carryData stays false and priority stays 0 here. The tag list is stored by reference, so
     * later changes to the caller's list show through getTag.
     */
    public CanaryMatchResult(String appId, List<String> tag, Boolean matched) {
        this.appId = appId;
        this.tag = tag;
        this.matched = matched;
    }

    public CanaryMatchResult(String appId, List<String> tag, Boolean matched, int priority) {
        this.appId = appId;
        this.tag = tag;
        this.matched = matched;
        this.priority = priority;
    }

    public CanaryMatchResult(String appId, List<String> tag, Boolean matched, Boolean carryData) {
        this.appId = appId;
        this.tag = tag;
        this.matched = matched;
        this.carryData = carryData;
    }

    public CanaryMatchResult(String appId, List<String> tag, Boolean matched, Boolean carryData, int priority) {
        this.appId = appId;
        this.tag = tag;
        this.matched = matched;
        this.carryData = carryData;
        this.priority = priority;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getTag() {
        return tag;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }

    public Boolean getMatched() {
        return matched;
    }

    public void setMatched(Boolean matched) {
        this.matched = matched;
    }

    public Boolean getCarryData() {
        return carryData;
    }

    public void setCarryData(Boolean carryData) {
        this.carryData = carryData;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Booleans that were set to null print as "null". Example output:
        // CanaryMatchResult{appId='a', tag=[x], matched=true, carryData=false, priority=0}.
        return "CanaryMatchResult{" + "appId='" + appId + '\'' + ", tag=" + tag + ", matched=" + matched
                + ", carryData=" + carryData + ", priority=" + priority + '}';
    }
}
