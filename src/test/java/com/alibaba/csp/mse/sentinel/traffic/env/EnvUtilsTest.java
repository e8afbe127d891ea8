/*
 * Checks how EnvUtils turns DynamicRouterEnv rules and system properties into EnvInfo tags, which
 * tag getLocalEnv returns, and how checkWithStrategy handles bad input. @AfterEach clears every
 * property the tests set, because system properties are shared across the JVM and would otherwise
 * leak into later tests.
 */
package com.alibaba.csp.mse.sentinel.traffic.env;

import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnvUtilsTest {

    @AfterEach
    void reset() {
        System.clearProperty("canary.version");
        System.clearProperty(TrafficConstants.SYSTEM_PROPERTIES_TAG_KEY);
        System.clearProperty(TrafficConstants.DEPLOY_VERSION);
    }

    /**
     * Builds one rule. The rule matches when the named property or environment variable passes the
     * strategy against val, and env is the tag it emits.
     */
    private static DynamicRouterEnv rule(EnvType type, String name, EnvStrategy strategy, String val, String env) {
        DynamicRouterEnv rule = new DynamicRouterEnv();
        rule.setType(type);
        rule.setName(name);
        rule.setStrategy(strategy);
        rule.setVal(val);
        rule.setEnv(env);
        return rule;
    }

    @Test
    void parseEnvCollectsRuleSystemAndDeployTags() {
        // This value is compared against the val of each PROPERTY rule below.
        System.setProperty("canary.version", "100");
        System.setProperty(TrafficConstants.SYSTEM_PROPERTIES_TAG_KEY, "t1,t2");
        System.setProperty(TrafficConstants.DEPLOY_VERSION, "v2");
        List<DynamicRouterEnv> rules = new ArrayList<>();
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.EQUAL, "100", "equal"));
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.WHITE_LIST, "99,100", "white"));
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.BLACK_LIST, "99,100", "black"));
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.GREATER_THAN, "100", "greaterThan"));
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.GREATER, "100", "greater"));
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.LESS_THAN, "100", "lessThan"));
        rules.add(rule(EnvType.PROPERTY, "canary.version", EnvStrategy.LESS, "101", "less"));
        rules.add(rule(EnvType.ENV, "PATH", EnvStrategy.BLACK_LIST, "none", "path"));
        rules.add(rule(EnvType.PROPERTY, "unset.property", EnvStrategy.BLACK_LIST, "none", "unset"));

        StringBuilder tags = new StringBuilder();
        // Tracing value 100: EQUAL 100 and WHITE_LIST "99,100" pass, and BLACK_LIST fails.
        // GREATER_THAN 100 passes while GREATER 100 fails. LESS_THAN 100 and LESS 101 pass. PATH
        // is not "none", so it passes, but the unset property emits no tag. After the rule tags,
        // which keep rule order, come "t1,t2" split into two sys-label tags, then the deploy
        // version at priority -99.
        for (EnvInfo env : EnvUtils.parseEnv(rules)) {
            tags.append(env.getTag()).append('/').append(env.getPriority()).append('/').append(env.getDesc()).append(' ');
        }
        assertEquals("equal/100/custom white/100/custom greaterThan/100/custom lessThan/100/custom less/100/custom "
                + "path/100/custom t1/100/sys-label t2/100/sys-label v2/-99/"
                + TrafficConstants.EDAS_CANARY_METADATA_DESC, tags.toString().trim());
    }

    @Test
    void localEnvPrefersTheServiceTagOverTheDeployVersion() {
        System.setProperty(TrafficConstants.DEPLOY_VERSION, "v2");
        // With only the deploy version set, it becomes the local env; once the tag property is
        // set, that tag wins.
        assertEquals("v2", EnvUtils.getLocalEnv());
        System.setProperty(TrafficConstants.SYSTEM_PROPERTIES_TAG_KEY, "gray");
        assertEquals("gray", EnvUtils.getLocalEnv());
    }

    @Test
    void badRulesAndValues() {
        DynamicRouterEnv untyped = rule(null, "canary.version", EnvStrategy.EQUAL, "1", "x");
        // A rule with a null type is rejected as a whole, as is a null strategy.
        assertThrows(IllegalArgumentException.class, () -> EnvUtils.parseEnv(Collections.singletonList(untyped)));
        assertThrows(IllegalArgumentException.class, () -> EnvUtils.checkWithStrategy("1", "2", null));
        // The first argument is the rule's value and the second the actual one; a non-numeric
        // value fails a numeric comparison rather than throwing.
        assertFalse(EnvUtils.checkWithStrategy("1", "abc", EnvStrategy.GREATER));
        // A blank value fails even a black list that does not contain it.
        assertFalse(EnvUtils.checkWithStrategy("a", " ", EnvStrategy.BLACK_LIST));
        // List items are split on commas without trimming, so only " b" matches the second item of
        // "a, b".
        assertFalse(EnvUtils.checkWithStrategy("a, b", "b", EnvStrategy.WHITE_LIST));
        assertTrue(EnvUtils.checkWithStrategy("a, b", " b", EnvStrategy.WHITE_LIST));
    }
}
