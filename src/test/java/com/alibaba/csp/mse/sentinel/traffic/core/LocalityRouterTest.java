/*
 * Checks LocalityRouter's zone filtering against LocalityConfigUtil's per-app config and sync
 * queue. Instances get hosts named zone-index, so the hosts string shows which positions survive
 * and in what order.
 */
package com.alibaba.csp.mse.sentinel.traffic.core;

import com.alibaba.csp.mse.sentinel.traffic.config.AppIdSync;
import com.alibaba.csp.mse.sentinel.traffic.config.LocalityAppConfig;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConfig;
import com.alibaba.csp.mse.sentinel.traffic.model.Instance;
import com.alibaba.csp.mse.sentinel.traffic.util.sameaz.LocalityConfigUtil;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class LocalityRouterTest {

    private final LocalityRouter router = new LocalityRouter();

    private static List<Instance> instances(String appId, String... zones) {
        List<Instance> instances = new ArrayList<>();
        for (String zone : zones) {
            Instance instance = new Instance();
            instance.setAppId(appId);
            instance.setHost(zone + "-" + instances.size());
            instance.setMetadata(Collections.singletonMap(TrafficConfig.ZONE_KEY, zone));
            instances.add(instance);
        }
        return instances;
    }

    private static String hosts(List<Instance> instances) {
        StringBuilder text = new StringBuilder();
        for (Instance instance : instances) {
            text.append(instance.getHost()).append(' ');
        }
        return text.toString().trim();
    }

    private static void enable(String appId, double threshold) {
        LocalityAppConfig config = new LocalityAppConfig();
        config.setEnabled(true);
        config.setThreshold(threshold);
        LocalityConfigUtil.setConfig(appId, config);
    }

    @Test
    void keepsSameZoneInstancesOnceTheAppIsEnabled() {
        List<Instance> instances = instances("zone-app", "a", "b", "UNKNOWN", "a", "b");

        // Without a config the router returns the very same list and queues an ADD for the app id.
        assertSame(instances, router.route("a", instances));
        AppIdSync sync = LocalityConfigUtil.getQueue().poll();
        assertEquals(AppIdSync.Status.ADD + " zone-app", sync.status + " " + sync.appId);

        enable("zone-app", 0.2);
        // Two of five are in zone a, 0.4, which is above the 0.2 threshold, so the list narrows to
        // zone a plus the UNKNOWN-zone instance, in input order.
        assertEquals("a-0 UNKNOWN-2 a-3", hosts(router.route("a", instances)));
        // Routing after enable queues nothing more.
        assertEquals(0, LocalityConfigUtil.getQueue().size());
    }

    @Test
    void fallsBackToAllAtOrUnderTheThreshold() {
        List<Instance> instances = instances("few-app", "a", "b", "b", "b", "b");
        enable("few-app", 0.2);
        // One of five is in zone a, 0.2, which is not above the threshold, so all five come back;
        // a zone with no instances does the same.
        assertEquals("a-0 b-1 b-2 b-3 b-4", hosts(router.route("a", instances)));
        assertEquals("a-0 b-1 b-2 b-3 b-4", hosts(router.route("c", instances)));
        // A null zone returns the input list itself.
        assertSame(instances, router.route(null, instances));
    }
}
