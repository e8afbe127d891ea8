/*
 * Carries one appId together with whether it is being added or deleted.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

/**
 * AppId 同步状态
 */
public class AppIdSync {
    /**
     * 状态
     */
    public Status status;
    /**
     * appId
     */
    public String appId;

    public enum Status {
        ADD,
        DELETE
    }
}
