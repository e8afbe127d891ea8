/*
 * Drives TrafficContextMatch with rules placed in the static TrafficConstants tables and checks
 * both the per-rule match results and the final priority-sorted tag list. There are two rule
 * sources: REST_RULES holds keyed lists matched through trafficContextToMatchResult, and
 * HTTP_RULES is matched through trafficContextToMatchTag. After each test, reset clears both
 * tables and the env system property, since they are JVM-wide and would otherwise carry into later
 * tests.
 */
package com.alibaba.csp.mse.sentinel.traffic.core;

import com.alibaba.csp.mse.sentinel.traffic.config.RestRule;
import com.alibaba.csp.mse.sentinel.traffic.config.Tag;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.model.CanaryMatchResult;
import com.alibaba.csp.mse.sentinel.traffic.model.TrafficContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.alibaba.csp.mse.sentinel.traffic.TestRules.item;
import static com.alibaba.csp.mse.sentinel.traffic.TestRules.listItem;
import static com.alibaba.csp.mse.sentinel.traffic.TestRules.rateItem;
import static com.alibaba.csp.mse.sentinel.traffic.TestRules.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pom sets the local-env switch, so the instance's own tags join the tag list here.
 */
class TrafficContextMatchTest {

    private final TrafficContextMatch match = new TrafficContextMatch();

    @AfterEach
    void reset() {
        TrafficConstants.REST_RULES.clear();
        TrafficConstants.HTTP_RULES = new ArrayList<>();
        System.clearProperty(TrafficConstants.SYSTEM_PROPERTIES_TAG_KEY);
    }

    private static TrafficContext context(String path, String... headerPairs) {
        Map<String, List<String>> headers = new HashMap<>();
        for (int i = 0; i < headerPairs.length; i += 2) {
            headers.put(headerPairs[i], Collections.singletonList(headerPairs[i + 1]));
        }
        // The query map must be mutable, because matching writes path variables into it, as the
        // first test checks.
        return new TrafficContext().setPath(path).setQueryParams(new HashMap<>()).setHeaders(headers);
    }

    /**
     * Renders each result as its tag followed by + when matched or - when not.
     */
    private static String summary(List<CanaryMatchResult> results) {
        StringBuilder text = new StringBuilder();
        for (CanaryMatchResult result : results) {
            text.append(result.getTag()).append(result.getMatched() ? "+" : "-");
        }
        return text.toString();
    }

    /**
     * Renders tags as name/priority in list order, so the string also checks the sorting.
     */
    private static String names(List<Tag> tags) {
        StringBuilder text = new StringBuilder();
        for (Tag tag : tags) {
            text.append(tag.getName()).append('/').append(tag.getPriority()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void restRulesMatchParamsFromPathVariablesHeadersAndCookies() {
        RestRule gray = rule("content", "AND", "gray", 10,
                listItem("param", "uid", "42"),
                item("header", "x-env", "rawvalue", "==", "gray"),
                item("cookie", "user", "regexp", null, "a.*"));
        // Both patterns match /api/42, but only /api/{uid} defines uid, so the uid item can match
        // only if the more specific pattern is chosen.
        gray.setPaths(new HashSet<>(Arrays.asList("/api/**", "/api/{uid}")));
        TrafficConstants.REST_RULES.put("svc", Collections.singletonList(gray));
        // The Cookie header is parsed so the cookie item sees user=alice, which fits a.*.
        TrafficContext context = context("/api/42", "x-env", "gray", "Cookie", "id=1; user=alice");

        assertEquals("[gray]+", summary(match.trafficContextToMatchResult(context)));
        // The path variable is written back into the context's query params as a one-element list.
        assertEquals(Collections.singletonList("42"), context.getQueryParams().get("uid"));
    }

    @Test
    void restRuleConditionsPathsAndPercentFallback() {
        RestRule and = rule("content", "AND", "and", 0,
                listItem("header", "x-user", "alice"), listItem("header", "x-team", "core"));
        RestRule or = rule("content", "OR", "or", 0,
                listItem("header", "x-user", "alice"), listItem("header", "x-team", "core"));
        RestRule elsewhere = rule("content", "OR", "elsewhere", 0, listItem("header", "x-user", "alice"));
        elsewhere.setPath("/other/**");
        TrafficConstants.REST_RULES.put("content", Arrays.asList(and, or, elsewhere));
        assertEquals("[and]-[or]+[elsewhere]-", summary(match.trafficContextToMatchResult(context("/api", "x-user", "alice"))));

        // A rule with no trigger policy is a content rule.
        TrafficConstants.REST_RULES.put("content", Collections.singletonList(rule(null, "OR", "or", 0,
                listItem("header", "x-user", "alice"))));
        assertEquals("[or]+", summary(match.trafficContextToMatchResult(context("/api", "x-user", "alice"))));

        // A list whose content rules all fail falls to its percent rules; several items split by rate.
        TrafficConstants.REST_RULES.clear();
        RestRule unmatched = rule("content", "AND", "gray", 0, listItem("header", "x-user", "bob"));
        // With weights 0 and 100 the draw is fixed, and the result is tagged v2 from the item
        // rather than with the rule's own tag unused.
        RestRule split = rule("percent", null, "unused", 0, rateItem("v1", 0), rateItem("v2", 100));
        TrafficConstants.REST_RULES.put("percent", Arrays.asList(unmatched, split));
        assertEquals("[gray]-[v2]+", summary(match.trafficContextToMatchResult(context("/api", "x-user", "alice"))));

        // A matching content rule keeps the percent rules of its list from running.
        TrafficConstants.REST_RULES.put("percent", Arrays.asList(rule("content", "OR", "gray", 0,
                listItem("header", "x-user", "alice")), split));
        // There is only one result, because the percent rule of this list never ran.
        assertEquals("[gray]+", summary(match.trafficContextToMatchResult(context("/api", "x-user", "alice"))));
    }

    @Test
    void tagsFromRuleHeaderAndLocalEnvComeHighestPriorityFirst() {
        System.setProperty(TrafficConstants.SYSTEM_PROPERTIES_TAG_KEY, "env1");
        TrafficConstants.HTTP_RULES = Arrays.asList(
                rule("content", "AND", "gray", 50, listItem("header", "x-user", "alice")),
                rule("percent", null, "blue", 0, rateItem(null, 100)));

        TrafficContext context = context("/api", "x-user", "alice", TrafficConstants.TAG_HEADER_KEY, "red");
        // The header tag gets priority 200, the env tag from the system property 100, and gray its
        // rule priority 50; the blue percent rule stays unused because a content rule matched.
        assertEquals("red/200 env1/100 gray/50", names(match.trafficContextToMatchTag(context)));
        assertFalse(context.isRateMatched());
    }

    @Test
    void percentSplitTagsOncePerContext() {
        TrafficConstants.HTTP_RULES = Arrays.asList(
                rule("content", "AND", "gray", 50, listItem("header", "x-user", "alice")),
                rule("percent", null, "blue", 0, rateItem(null, 100)),
                rule("percent", null, "never", 0, rateItem(null, 0)));
        TrafficContext context = context("/api", "x-user", "bob");

        // With the content rule failing, blue wins at rate 100 and takes priority 0, and the
        // rate-0 rule is never picked.
        assertEquals("blue/0", names(match.trafficContextToMatchTag(context)));
        assertTrue(context.isRateMatched());
        // This context has already been drawn, so a second call adds no percent tag; with bob
        // failing the content rule, nothing is left.
        assertEquals("", names(match.trafficContextToMatchTag(context)));

        // A percent rule whose path does not match keeps weight 0, so the draw lands on the base.
        RestRule elsewhere = rule("percent", null, "blue", 0, rateItem(null, 100));
        elsewhere.setPath("/other");
        TrafficConstants.HTTP_RULES = Collections.singletonList(elsewhere);
        assertEquals("", names(match.trafficContextToMatchTag(context("/api"))));
    }

    @Test
    void bodyItemsMatchTopLevelJsonValues() {
        TrafficConstants.HTTP_RULES = Collections.singletonList(rule("content", "AND", "gray", 10,
                listItem("header", "x-user", "alice"), listItem("body", "uid", "42")));

        // Body values match whether the JSON holds the string 42 or the number 42.
        for (String body : Arrays.asList("{\"uid\":\"42\"}", "{\"uid\":42}")) {
            TrafficContext context = context("/api", "x-user", "alice").setBodyContext(body);
            assertEquals("gray/10", names(match.trafficContextToMatchTag(context)), body);
        }
        // A different value, text that is not JSON, a top-level array and a missing key all yield
        // no tag, without an exception.
        for (String body : Arrays.asList("{\"uid\":\"7\"}", "not json", "[42]", "{\"id\":42}")) {
            TrafficContext context = context("/api", "x-user", "alice").setBodyContext(body);
            assertEquals("", names(match.trafficContextToMatchTag(context)), body);
        }
    }
}
