/*
 * Per-app switch and threshold for same-zone routing; LocalityRouterTest sets both through
 * LocalityConfigUtil.setConfig, and with threshold 0.2 one same-zone instance out of five falls
 * back to all.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

/**
 * 应用的同可用区路由配置；默认关闭
 */
public class LocalityAppConfig {
    private boolean enabled = false;
    /**
     * 同可用区实例占比不超过该阈值时回落到全部实例
     */
    private double threshold = TrafficConfig.SAMEAZ_THRESHOLD;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }
}
