/*
 * Checks which instances the router returns for a requested tag. An instance whose env tag matches
 * is chosen. Otherwise the router falls back to base instances, and when there are none, to every
 * instance. The helper attaches gray envs and an empty metadata map only when envs are given.
 * hosts() joins the results in order, so each assertion also checks the order kept from the input
 * list.
 */
package com.alibaba.csp.mse.sentinel.traffic.core;

import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;
import com.alibaba.csp.mse.sentinel.traffic.model.Instance;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrafficRouterTest {

    private final TrafficRouter router = new TrafficRouter();
    /**
     * The only tag in the rule set; the tests show tags outside it, such as "red", route the same
     * way as the default tag.
     */
    private final Set<String> ruleEnvs = Collections.singleton("gray");

    private static Instance instance(String host, EnvInfo... envs) {
        Instance instance = new Instance();
        instance.setAppId("router-app");
        instance.setHost(host);
        // With no envs, metadata and gray envs stay unset, which is what makes an instance a plain
        // base instance in these tests.
        if (envs.length > 0) {
            instance.setMetadata(new HashMap<>());
            instance.setGrayEnvs(Arrays.asList(envs));
        }
        return instance;
    }

    private static EnvInfo env(String tag, String desc, String type) {
        return new EnvInfo(tag, 100, desc, type);
    }

    private static String hosts(List<Instance> instances) {
        StringBuilder text = new StringBuilder();
        for (Instance instance : instances) {
            text.append(instance.getHost()).append(' ');
        }
        // Trimming drops the trailing space, so an empty result compares equal to "".
        return text.toString().trim();
    }

    @Test
    void routesToTaggedInstancesFallingBackToBase() {
        List<Instance> instances = Arrays.asList(instance("base"), instance("gray", env("gray", "custom", "tag")),
                instance("pinned", env("_base", "custom", "tag")));

        assertEquals("gray", hosts(router.route("gray", ruleEnvs, instances)));
        // The untagged instance and the one tagged "_base" both count as base, and they come back
        // in input order.
        assertEquals("base pinned", hosts(router.route(TrafficConstants.DEFAULT_TAG, ruleEnvs, instances)));
        assertEquals("base pinned", hosts(router.route("red", ruleEnvs, instances)));
        // Instances built with an app id are expected to show up in the app id set that
        // TrafficConstants reports.
        assertTrue(TrafficConstants.getAllAppIds().contains("router-app"));
    }

    @Test
    void noBaseLeftFallsBackToAll() {
        List<Instance> instances = Arrays.asList(instance("gray", env("gray", "custom", "tag")),
                instance("blue", env("blue", "custom", "tag")));
        // Neither instance is base, so the unknown tag gets every instance rather than an empty
        // list.
        assertEquals("gray blue", hosts(router.route("red", ruleEnvs, instances)));
    }

    @Test
    void ignoredTagsAndCanaryTagsOutsideTheRuleCountAsBase() {
        Instance oldAgent = instance("old");
        Map<String, String> metadata = new HashMap<>();
        // The deploy version lives only in metadata, with no gray envs, so this instance stands
        // for an agent that reports its tag the old way.
        metadata.put(TrafficConstants.MICRO_SERVICE_DEPLOY_VERSION, "c1");
        oldAgent.setMetadata(metadata);
        List<Instance> instances = Arrays.asList(oldAgent, instance("ecs", env("gray", "ecs-label", "tag")),
                instance("canary", env("gray", "custom", "canary")));

        // A "c1" request returns the metadata-only instance and the "ecs-label" instance, but not
        // the canary-typed one.
        assertEquals("old ecs", hosts(router.route("c1", ruleEnvs, instances)));
        // A "gray" request returns only the canary-typed instance; the "ecs-label" env with the
        // same tag is not matched.
        assertEquals("canary", hosts(router.route("gray", ruleEnvs, instances)));
    }
}
