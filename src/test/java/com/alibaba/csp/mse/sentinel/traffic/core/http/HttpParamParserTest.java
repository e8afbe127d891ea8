/*
 * Checks that query strings parse into ordered multi-value maps and that header maps convert to
 * list maps.
 */
package com.alibaba.csp.mse.sentinel.traffic.core.http;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpParamParserTest {

    @Test
    void queryStringsAndHeaderMaps() {
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("a", Arrays.asList("1", "2"));
        expected.put("c", Collections.singletonList("x"));
        // Tracing "a=1&b=&a=2&c=x=y&d": repeated "a" collects [1, 2], "b=" and "d" are dropped,
        // and "c=x=y" keeps only "x".
        assertEquals(expected, HttpParamParser.parseQuery2Map("a=1&b=&a=2&c=x=y&d"));
        assertTrue(HttpParamParser.parseQuery2Map(" ").isEmpty());

        Map<String, Collection<String>> headers = new HashMap<>();
        headers.put("a", Arrays.asList("1", "2"));
        // A header whose collection is empty is left out of the converted map.
        headers.put("empty", Collections.<String>emptyList());
        Map<String, List<String>> multi = new HashMap<>();
        multi.put("a", Arrays.asList("1", "2"));
        assertEquals(multi, HttpParamParser.multiValueMap(headers));
    }
}
