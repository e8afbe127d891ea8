/*
 * Shared builders for the rule-matching tests; each returns a fresh mutable item or rule, so a
 * test may change one after building it, as CanaryUtilTest does with setOperator.
 */
package com.alibaba.csp.mse.sentinel.traffic;

import com.alibaba.csp.mse.sentinel.traffic.config.RestItem;
import com.alibaba.csp.mse.sentinel.traffic.config.RestRule;

import java.util.Arrays;
import java.util.Collections;

/**
 * Builds rule items and rules for the tests.
 */
public final class TestRules {

    public static RestItem item(String type, String name, String operator, String cond, String datum) {
        RestItem item = new RestItem();
        item.setType(type);
        item.setName(name);
        item.setOperator(operator);
        item.setCond(cond);
        item.setDatum(datum);
        return item;
    }

    public static RestItem listItem(String type, String name, String... values) {
        RestItem item = item(type, name, "list", null, null);
        item.setNameList(Arrays.asList(values));
        return item;
    }

    /**
     * Type and name stay null. TrafficContextMatchTest passes a tag-like string as the operator
     * here, and with several items in one percent rule the result is tagged by it, as in [v2]+.
     */
    public static RestItem rateItem(String operator, int rate) {
        RestItem item = item(null, null, operator, null, null);
        item.setRate(rate);
        return item;
    }

    public static RestRule rule(String triggerPolicy, String condition, String tag, int priority, RestItem... items) {
        RestRule rule = new RestRule();
        // Every rule gets app id app and exactly one tag.
        rule.setAppId("app");
        rule.setTriggerPolicy(triggerPolicy);
        rule.setCondition(condition);
        rule.setTags(Collections.singletonList(tag));
        rule.setPriority(priority);
        rule.setRestItems(Arrays.asList(items));
        return rule;
    }
}
