/*
 * Exercises CanaryUtil's per-item value matching, cookie parsing, hashing, env-tag metadata and
 * body-rule detection. The last test writes into the static rule tables in TrafficConstants, which
 * reset clears after each test so no rule leaks into another test class.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.alibaba.csp.mse.sentinel.traffic.TestRules.item;
import static com.alibaba.csp.mse.sentinel.traffic.TestRules.listItem;
import static com.alibaba.csp.mse.sentinel.traffic.TestRules.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CanaryUtilTest {

    @AfterEach
    void reset() {
        TrafficConstants.REST_RULES.clear();
        TrafficConstants.HTTP_RULES = new ArrayList<>();
    }

    private static RestItem mod(String cond, int divisor, int remainder) {
        RestItem item = item("param", "uid", "mod", cond, null);
        item.setDivisor(divisor);
        item.setRemainder(remainder);
        return item;
    }

    @Test
    void paramMatchByOperator() {
        assertTrue(CanaryUtil.paramMatch(listItem("param", "uid", "1", "2"), "2"));
        assertFalse(CanaryUtil.paramMatch(listItem("param", "uid", "1", "2"), "3"));

        // 17 mod 10 is 7, so == holds; 18 mod 10 is 8, so >= 7 holds, < 7 fails and != holds.
        assertTrue(CanaryUtil.paramMatch(mod("==", 10, 7), "17"));
        assertTrue(CanaryUtil.paramMatch(mod(">=", 10, 7), "18"));
        assertFalse(CanaryUtil.paramMatch(mod("<", 10, 7), "18"));
        assertTrue(CanaryUtil.paramMatch(mod("!=", 10, 7), "18"));
        assertTrue(CanaryUtil.paramMatch(mod("==", 10, 0), "7.5"));

        assertTrue(CanaryUtil.paramMatch(item("param", "uid", "rawvalue", "==", "abc"), "abc"));
        assertTrue(CanaryUtil.paramMatch(item("param", "uid", "rawvalue", "!=", "abc"), "abd"));
        RestItem in = listItem("param", "uid", "a", "b");
        in.setOperator("rawvalue");
        in.setCond("in");
        assertTrue(CanaryUtil.paramMatch(in, "b"));
        // rawvalue > and <= compare numerically here: 10 > 9 holds, while a text compare would put
        // 10 before 9.
        assertTrue(CanaryUtil.paramMatch(item("param", "uid", "rawvalue", ">", "9"), "10"));
        assertFalse(CanaryUtil.paramMatch(item("param", "uid", "rawvalue", "<=", "9"), "10"));

        assertTrue(CanaryUtil.paramMatch(item("param", "uid", "regexp", null, "u[0-9]+"), "u42"));
        // Regexp must cover the whole value: u42x fails where a partial find would succeed.
        assertFalse(CanaryUtil.paramMatch(item("param", "uid", "regexp", null, "u[0-9]+"), "u42x"));

        RestItem division = item("param", "uid", "deterministic_proportional_steaming_division", null, null);
        division.setDivisor(100);
        division.setRemainder(78);
        // For abc with divisor 100, remainder 78 matches and 77 does not, which pins the exact
        // boundary of the split.
        assertTrue(CanaryUtil.paramMatch(division, "abc"));
        division.setRemainder(77);
        assertFalse(CanaryUtil.paramMatch(division, "abc"));
    }

    @Test
    void paramMatchRejectsBadInput() {
        // Bad input returns false instead of throwing: an unclosed regex, a non-number for mod or
        // for a numeric cond, an unknown cond, or an unknown operator.
        assertFalse(CanaryUtil.paramMatch(item("param", "uid", "regexp", null, "u[0-9"), "u4"));
        assertFalse(CanaryUtil.paramMatch(mod("==", 10, 0), "ten"));
        assertFalse(CanaryUtil.paramMatch(item("param", "uid", "rawvalue", ">", "9"), "ten"));
        assertFalse(CanaryUtil.paramMatch(item("param", "uid", "rawvalue", "~", "9"), "9"));
        assertFalse(CanaryUtil.paramMatch(item("param", "uid", "unknown", "==", "9"), "9"));
    }

    @Test
    void cookiesHashesAndTags() {
        // Pairs split on semicolons with spaces trimmed, and only the first = separates key from
        // value, so token keeps a=b; a bare key with no = gives null.
        assertEquals("a=b", CanaryUtil.parseCookie("x=1; token=a=b;y=2", "token"));
        assertNull(CanaryUtil.parseCookie("x=1; token", "token"));

        // Pins the exact hash of abc, so any change to the hash function shows up here; null
        // hashes to 0.
        assertEquals(891568578, CanaryUtil.getHash("abc"));
        assertEquals(0, CanaryUtil.getHash(null));

        Map<String, String> metadata = CanaryUtil.parseTagsToMetadataMap(Arrays.asList(
                new EnvInfo("gray", 100, "custom", "tag"),
                new EnvInfo("v2", -99, TrafficConstants.EDAS_CANARY_METADATA_DESC, "canary")));
        // Each tag entry is keyed by the canary key plus a dash and the tag name; the
        // canary-source entry adds nothing.
        assertEquals(Collections.singletonMap("opensergo.io/canary-gray", "gray"), metadata);
        Map<String, String> none = new HashMap<>();
        none.put("opensergo.io/canary", "");
        // With no tags the map still has one entry, the bare canary key with an empty value.
        assertEquals(none, CanaryUtil.parseTagsToMetadataMap(null));
    }

    @Test
    void bodyRulesAreFoundInEitherTable() {
        assertFalse(CanaryUtil.checkHttpBodyRules());
        assertFalse(CanaryUtil.checkBodyRules());
        TrafficConstants.HTTP_RULES = Collections.singletonList(rule("content", "AND", "gray", 0,
                listItem("header", "x-user", "alice"), listItem("BODY", "uid", "42")));
        TrafficConstants.REST_RULES.put("svc", TrafficConstants.HTTP_RULES);
        assertTrue(CanaryUtil.checkHttpBodyRules());
        // An upper-case BODY type still counts as a body item.
        assertTrue(CanaryUtil.checkBodyRules());
    }
}
