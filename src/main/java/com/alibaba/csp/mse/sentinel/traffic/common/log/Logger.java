package com.alibaba.csp.mse.sentinel.traffic.common.log;

/**
 * 日志接口
 */
public interface Logger {
    /**
     * 输入 INFO 信息
     *
     * @param msg  日志模版
     * @param args 格式化参数
     */
    void info(String msg, Object... args);

    /**
     * 输入 INFO 异常
     *
     * @param msg       日志模版
     * @param throwable 异常信息
     */
    void info(String msg, Throwable throwable);

    /**
     * 输入 WARN 信息
     *
     * @param msg  日志模版
     * @param args 格式化参数
     */
    void warn(String msg, Object... args);

    /**
     * 输入 WARN 异常
     *
     * @param msg       日志模版
     * @param throwable 异常信息
     */
    void warn(String msg, Throwable throwable);


    /**
     * 输入 Trace 信息
     *
     * @param msg  日志模版
     * @param args 格式化参数
     */
    void trace(String msg, Object... args);

    /**
     * 输入 Trace 异常
     *
     * @param msg       日志模版
     * @param throwable 异常信息
     */
    void trace(String msg, Throwable throwable);

    /**
     * 输入 DEBUG 信息
     *
     * @param msg  日志模版
     * @param args 格式化参数
     */
    void debug(String msg, Object... args);

    /**
     * 输入 DEBUG 异常
     *
     * @param msg       日志模版
     * @param throwable 异常信息
     */
    void debug(String msg, Throwable throwable);

    /**
     * 输入 ERROR 信息
     *
     * @param msg  日志模版
     * @param args 格式化参数
     */
    void error(String msg, Object... args);

    /**
     * 输入 ERROR 异常
     *
     * @param msg       日志模版
     * @param throwable 异常信息
     */
    void error(String msg, Throwable throwable);
}
