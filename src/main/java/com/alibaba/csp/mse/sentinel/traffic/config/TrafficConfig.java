/*
 * Holds the canary routing switches, the same-zone threshold and the log rate limits as static
 * values read once when the class is loaded. Each setting has a built-in default that a system
 * parameter can replace; a value that fails to parse is dropped and the default or earlier value
 * stays. The getters only return these values, so a parameter changed after class loading is not
 * seen.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

import com.alibaba.csp.mse.sentinel.traffic.util.TrafficUtil;

/**
 * 灰度路由配置
 */
public class TrafficConfig {

    /**
     * 是否启用默认回落
     */
    private static boolean MSE_ROUTE_FALLBACK_TO_BASE = true;

    /**
     * 回落到基线开关键
     */
    public static final String MSE_ROUTE_FALLBACK_TO_BASE_KEY = "MSE_ROUTE_FALLBACK_TO_BASE";

    /**
     * 关闭回落开关键
     */
    public static final String MSE_ROUTE_NOFALLBACK_KEY = "profiler.micro.service.route.nofallback";

    /**
     * 是否回落到全部实例
     */
    private static boolean MSE_ROUTE_FALLBACK_TO_ALL = true;

    /**
     * 回落到全部实例开关键
     */
    public static final String MSE_ROUTE_FALLBACK_TO_OTHER_KEY = "MSE_ROUTE_FALLBACK_TO_ALL";

    /**
     * 日志间隔（MS）
     */
    private static Long LOG_INTERVAL_MILLIS = Long.valueOf(60000);

    /**
     * 日志 Tokens
     */
    private static Long LOG_MAX_TOKENS = Long.valueOf(20);
    /**
     * 灰度日志间隔（MS）
     */
    private static Long GRAY_LOG_INTERVAL_MILLIS = Long.valueOf(60000);

    /**
     * 灰度日志 Tokens
     */
    private static Long GRAY_LOG_MAX_TOKENS = Long.valueOf(20);

    /**
     * 允许使用本地的环境进行匹配
     */
    private static Boolean TRAFFIC_TAG_MATCH_BY_LOCAL_ENV_ENABLE = false;

    /**
     * 允许使用本地的环境进行匹配开关
     */
    public static final String TRAFFIC_TAG_MATCH_BY_LOCAL_ENV_ENABLE_KEY = "profiler.micro.service.route.match.local.env.enable";

    /**
     * 可用区键
     */
    public static final String ZONE_KEY = "mse_aliyun_com__zone";

    /**
     * 同可用区阈值，默认0.2
     */
    public static double SAMEAZ_THRESHOLD = 0.2f;

    /**
     * 同zone阈值KEY
     */
    private static final String SAMEAZ_THRESHOLD_KEY = "profile.micro.service.sameaz.threshold.id";

    static {

        try {
            // With the parameter absent the lookup returns null, Double.parseDouble(null) throws,
            // and the catch keeps 0.2.
            SAMEAZ_THRESHOLD = Double.parseDouble(getSystemParameterWithoutDefaultValue(SAMEAZ_THRESHOLD_KEY));
        } catch (Exception e) {
        }

        try {
            // The no-fallback key only sets the default for the next line: nofallback=true gives
            // false, but an explicit MSE_ROUTE_FALLBACK_TO_BASE value wins over it.
            MSE_ROUTE_FALLBACK_TO_BASE = !Boolean.parseBoolean(TrafficUtil.getSystemParameter(MSE_ROUTE_NOFALLBACK_KEY,
                    "false"));
            MSE_ROUTE_FALLBACK_TO_BASE = Boolean.parseBoolean(TrafficUtil.getSystemParameter(MSE_ROUTE_FALLBACK_TO_BASE_KEY,
                    MSE_ROUTE_FALLBACK_TO_BASE + ""));
        } catch (Exception e) {
        }

        try {
            // The current value is passed as the default text, so with nothing configured it stays
            // true; Boolean.parseBoolean never throws and reads anything other than "true" in any
            // case, such as "yes", as false.
            MSE_ROUTE_FALLBACK_TO_ALL = Boolean.parseBoolean(TrafficUtil.getSystemParameter(MSE_ROUTE_FALLBACK_TO_OTHER_KEY,
                    MSE_ROUTE_FALLBACK_TO_ALL + ""));
        } catch (Exception e) {
        }

        try {
            // Same pattern as the fallback switches: this stays false unless the parameter reads
            // "true".
            TRAFFIC_TAG_MATCH_BY_LOCAL_ENV_ENABLE = Boolean.parseBoolean(TrafficUtil.getSystemParameter(TRAFFIC_TAG_MATCH_BY_LOCAL_ENV_ENABLE_KEY,
                    TRAFFIC_TAG_MATCH_BY_LOCAL_ENV_ENABLE + ""));
        } catch (Exception e) {
        }

        try {
            // A malformed number such as "abc" makes Long.parseLong throw, and the empty catch
            // keeps 60000; the three log settings below follow the same rule.
            LOG_INTERVAL_MILLIS = Long.parseLong(TrafficUtil.getSystemParameter("sentinel.traffic.log.interval.millis",
                    LOG_INTERVAL_MILLIS + ""));
        } catch (Exception e) {
        }

        try {
            LOG_MAX_TOKENS = Long.parseLong(TrafficUtil.getSystemParameter("sentinel.traffic.log.max.tokens",
                    LOG_MAX_TOKENS + ""));
        } catch (Exception e) {
        }

        try {
            GRAY_LOG_INTERVAL_MILLIS = Long.parseLong(TrafficUtil.getSystemParameter("sentinel.traffic.gray.log.interval.millis",
                    GRAY_LOG_INTERVAL_MILLIS + ""));
        } catch (Exception e) {
        }

        try {
            GRAY_LOG_MAX_TOKENS = Long.parseLong(TrafficUtil.getSystemParameter("sentinel.traffic.gray.log.max.tokens",
                    GRAY_LOG_MAX_TOKENS + ""));
        } catch (Exception e) {
        }
    }

    /**
     * Returns the value fixed during class initialization.
     */
    public static boolean isMseRouteFallbackToBase() {
        return MSE_ROUTE_FALLBACK_TO_BASE;
    }

    public static boolean isMseRouteFallbackToAll() {
        return MSE_ROUTE_FALLBACK_TO_ALL;
    }

    public static Long getLogIntervalMillis() {
        return LOG_INTERVAL_MILLIS;
    }

    public static Long getLogMaxTokens() {
        return LOG_MAX_TOKENS;
    }

    public static Long getGrayLogIntervalMillis() {
        return GRAY_LOG_INTERVAL_MILLIS;
    }

    public static Long getGrayLogMaxTokens() {
        return GRAY_LOG_MAX_TOKENS;
    }

    /**
     * 获取是否允许使用本地的环境进行匹配
     *
     * @return 结果
     */
    public static Boolean getTrafficTagMatchByLocalEnvEnable() {
        return TRAFFIC_TAG_MATCH_BY_LOCAL_ENV_ENABLE;
    }

    /**
     * 先system， 后env读取
     *
     * @param key 参数
     * @return 参数结果
     */
    public static String getSystemParameterWithoutDefaultValue(String key) {
        // A JVM system property takes precedence and the environment variable is only its default;
        // with neither set the result is null.
        return System.getProperty(key, System.getenv(key));
    }
}
