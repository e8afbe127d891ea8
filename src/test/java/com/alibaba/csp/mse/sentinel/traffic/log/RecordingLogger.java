/*
 * Logger that records every call as "ClassName LEVEL: msg" plus an optional throwable, so tests
 * can read exactly what TrafficLogger forwarded. The args overloads discard their arguments, so
 * any placeholder filling must already be done by the caller.
 */
package com.alibaba.csp.mse.sentinel.traffic.log;

import com.alibaba.csp.mse.sentinel.traffic.common.log.LogTarget;
import com.alibaba.csp.mse.sentinel.traffic.common.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plugged-in logger that records what it receives, registered in META-INF/services.
 */
@LogTarget
public class RecordingLogger implements Logger {

    /**
     * A CopyOnWriteArrayList, so appends from any thread are kept. It is package-private and
     * static, so TrafficLoggerTest can read it directly.
     */
    static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    private void record(String level, String msg, Object detail) {
        // getClass() names the runtime class, so a subclass would record its own name. String
        // concatenation appends the throwable's toString, e.g. "java.lang.IllegalStateException:
        // boom".
        MESSAGES.add(getClass().getSimpleName() + " " + level + ": " + msg + (detail == null ? "" : " " + detail));
    }

    @Override
    public void info(String msg, Object... args) {
        record("INFO", msg, null);
    }

    @Override
    public void info(String msg, Throwable throwable) {
        record("INFO", msg, throwable);
    }

    @Override
    public void warn(String msg, Object... args) {
        record("WARN", msg, null);
    }

    @Override
    public void warn(String msg, Throwable throwable) {
        record("WARN", msg, throwable);
    }

    @Override
    public void trace(String msg, Object... args) {
        record("TRACE", msg, null);
    }

    @Override
    public void trace(String msg, Throwable throwable) {
        record("TRACE", msg, throwable);
    }

    @Override
    public void debug(String msg, Object... args) {
        record("DEBUG", msg, null);
    }

    @Override
    public void debug(String msg, Throwable throwable) {
        record("DEBUG", msg, throwable);
    }

    @Override
    public void error(String msg, Object... args) {
        record("ERROR", msg, null);
    }

    @Override
    public void error(String msg, Throwable throwable) {
        record("ERROR", msg, throwable);
    }

    /**
     * Registered first, but carries no LogTarget, so it is passed over.
     */
    public static class Unmarked extends RecordingLogger {
    }
}
