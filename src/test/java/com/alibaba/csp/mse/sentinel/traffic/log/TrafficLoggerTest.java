/*
 * Checks that TrafficLogger fills placeholders before handing messages to RecordingLogger, and
 * that debug and gray-traffic debug output each stop at their own token limits.
 */
package com.alibaba.csp.mse.sentinel.traffic.log;

import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConfig;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs in its own JVM (see the pom), so the token windows start full.
 */
class TrafficLoggerTest {

    private static long count(String prefix) {
        return RecordingLogger.MESSAGES.stream().filter(message -> message.startsWith(prefix)).count();
    }

    @Test
    void pluggedInLoggerGetsFormattedMessagesAndDebugStopsAtTheTokenLimit() {
        // Three placeholders but two args: "gray" and the list's toString fill the first two, and
        // the third stays a literal "{}".
        TrafficLogger.warn("route {} -> {} ({})", "gray", Arrays.asList(1, 2));
        TrafficLogger.error("failed", new IllegalStateException("boom"));
        assertEquals(Arrays.asList("RecordingLogger WARN: route gray -> [1, 2] ({})",
                "RecordingLogger ERROR: failed java.lang.IllegalStateException: boom"), RecordingLogger.MESSAGES);

        long tokens = TrafficConfig.getLogMaxTokens();
        // Each loop makes 5 more calls than the debug limit; only the first `tokens` debug
        // messages get through, and gray messages are capped by their own limit.
        for (int i = 0; i < tokens + 5; i++) {
            TrafficLogger.debug("debug {}", i);
            TrafficLogger.grayTrafficDebug("gray {}", i);
        }
        assertEquals(tokens, count("RecordingLogger DEBUG: debug "));
        assertEquals(TrafficConfig.getGrayLogMaxTokens().longValue(), count("RecordingLogger DEBUG: gray "));
    }
}
