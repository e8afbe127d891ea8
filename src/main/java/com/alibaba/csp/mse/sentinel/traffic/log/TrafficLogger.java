/*
 * Sends traffic log lines either to a Logger found through ServiceLoader or to java.util.logging,
 * after a simple {} substitution done here. The two debug calls each pass through their own
 * fixed-window token counter before any formatting, so suppressed messages are never formatted;
 * warn and error always write. All state is static and set once at class load, so the chosen sink
 * and the window sizes do not change later.
 */
package com.alibaba.csp.mse.sentinel.traffic.log;

import com.alibaba.csp.mse.sentinel.traffic.common.log.LogTarget;
import com.alibaba.csp.mse.sentinel.traffic.common.log.Logger;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConfig;

import java.util.ServiceLoader;
import java.util.logging.Level;

/**
 * 流量路由日志。写入调用方通过 ServiceLoader 注册、并带有默认 {@link LogTarget} 的 {@link Logger}，
 * 没有时写入 java.util.logging。debug 与 grayTrafficDebug 按 TrafficConfig 的令牌数在每个间隔内限流。
 */
public class TrafficLogger {

    /**
     * Must stay declared before LOGGER: static fields initialize in text order, and loadLogger's
     * catch block logs through this one, which would still be null otherwise.
     */
    private static final java.util.logging.Logger JUL_LOGGER = java.util.logging.Logger.getLogger(
            TrafficLogger.class.getName());

    private static final Logger LOGGER = loadLogger();

    private static final TokenWindow DEBUG_WINDOW = new TokenWindow(TrafficConfig.getLogIntervalMillis(),
            TrafficConfig.getLogMaxTokens());

    private static final TokenWindow GRAY_WINDOW = new TokenWindow(TrafficConfig.getGrayLogIntervalMillis(),
            TrafficConfig.getGrayLogMaxTokens());

    /**
     * 输出 DEBUG 信息，受日志令牌限制
     *
     * @param msg  日志模版，每个 "{}" 依次替换为一个参数
     * @param args 格式化参数
     */
    public static void debug(String msg, Object... args) {
        limitedDebug(DEBUG_WINDOW, msg, args);
    }

    /**
     * 输出灰度流量的 DEBUG 信息，受灰度日志令牌限制
     *
     * @param msg  日志模版，每个 "{}" 依次替换为一个参数
     * @param args 格式化参数
     */
    public static void grayTrafficDebug(String msg, Object... args) {
        limitedDebug(GRAY_WINDOW, msg, args);
    }

    /**
     * 输出 WARN 信息
     *
     * @param msg  日志模版，每个 "{}" 依次替换为一个参数
     * @param args 格式化参数
     */
    public static void warn(String msg, Object... args) {
        write(Level.WARNING, format(msg, args));
    }

    /**
     * 输出 ERROR 信息
     *
     * @param msg  日志模版，每个 "{}" 依次替换为一个参数
     * @param args 格式化参数
     */
    public static void error(String msg, Object... args) {
        write(Level.SEVERE, format(msg, args));
    }

    /**
     * 输出 ERROR 异常
     *
     * @param msg       日志信息
     * @param throwable 异常信息
     */
    public static void error(String msg, Throwable throwable) {
        // Java picks this overload over the varargs one when the second argument is a Throwable,
        // so the stack trace reaches the sink.
        if (LOGGER != null) {
            LOGGER.error(msg, throwable);
        } else {
            JUL_LOGGER.log(Level.SEVERE, msg, throwable);
        }
    }

    private static void limitedDebug(TokenWindow window, String msg, Object[] args) {
        if (window.tryAcquire()) {
            write(Level.FINE, format(msg, args));
        }
    }

    /**
     * With java.util.logging left at its default INFO level, FINE debug lines are dropped by JUL
     * even after winning a token.
     */
    private static void write(Level level, String text) {
        if (LOGGER == null) {
            JUL_LOGGER.log(level, text);
        } else if (level == Level.SEVERE) {
            LOGGER.error(text);
        } else if (level == Level.WARNING) {
            LOGGER.warn(text);
        } else {
            LOGGER.debug(text);
        }
    }

    private static String format(String msg, Object... args) {
        // Without arguments the template is returned as is, so a literal {} survives.
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder text = new StringBuilder();
        int start = 0;
        int at;
        // Placeholders and arguments pair in order until either runs out: format("a {} b {}", 1)
        // gives "a 1 b {}", and surplus arguments are dropped.
        for (int i = 0; i < args.length && (at = msg.indexOf("{}", start)) >= 0; i++) {
            text.append(msg, start, at).append(args[i]);
            start = at + 2;
        }
        return text.append(msg, start, msg.length()).toString();
    }

    /**
     * 第一个带有默认 LogTarget 名称的 Logger 实现，没有时为 null
     */
    private static Logger loadLogger() {
        // Throwable is caught so that a broken provider, which ServiceLoader reports as an Error,
        // falls back to JUL instead of failing class loading.
        try {
            // The annotation's declared default for value(), read reflectively, is the only target
            // accepted.
            Object target = LogTarget.class.getMethod("value").getDefaultValue();
            for (Logger logger : ServiceLoader.load(Logger.class)) {
                LogTarget logTarget = logger.getClass().getAnnotation(LogTarget.class);
                if (logTarget != null && logTarget.value().equals(target)) {
                    return logger;
                }
            }
        } catch (Throwable e) {
            JUL_LOGGER.log(Level.WARNING, "load traffic logger error", e);
        }
        return null;
    }

    /**
     * 每个间隔内最多放行 maxTokens 条日志
     */
    private static class TokenWindow {
        private final long intervalMillis;
        private final long maxTokens;
        private long windowStart = System.currentTimeMillis();
        private long used;

        TokenWindow(long intervalMillis, long maxTokens) {
            this.intervalMillis = intervalMillis;
            this.maxTokens = maxTokens;
        }

        /**
         * Fixed window: once intervalMillis has passed since windowStart, the count resets. With
         * interval 1000 and maxTokens 3, a fourth call inside the same second returns false; a
         * maxTokens of 0 or less blocks every call.
         */
        synchronized boolean tryAcquire() {
            long now = System.currentTimeMillis();
            if (now - windowStart >= intervalMillis) {
                windowStart = now;
                used = 0;
            }
            if (used >= maxTokens) {
                return false;
            }
            used++;
            return true;
        }
    }
}
