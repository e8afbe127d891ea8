/*
 * Helpers for canary routing that decide whether one request value satisfies a configured rule
 * item and pull those values out of cookies and JSON bodies. The two rule scans read the HTTP and
 * REST rule sets from TrafficConstants, so callers can tell whether a body has to be read at all
 * before matching. paramMatch picks its comparison by the item's operator, and its proportional
 * operator buckets values with getHash. The two tag methods turn environment tag entries into node
 * metadata keyed by canary tag.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;
import com.alibaba.csp.mse.sentinel.traffic.log.TrafficLogger;
import com.alibaba.csp.mse.sentinel.traffic.util.NumberUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * 灰度用到的一些工具
 */
public class CanaryUtil {
    /**
     * A CRC32 checksum can reach 2^32-1, which does not fit in an int, so it is reduced by this
     * modulus; for example 4000000000 % 1000000007 = 999999979.
     */
    private static final int MOD = 1000000007;

    /**
     * 判断规则中是否设置了 Body 规则
     *
     * @return 是否设置了 Body
     */
    public static boolean checkHttpBodyRules() {
        List<RestRule> restRules = TrafficConstants.getHTTPRules();
        for (RestRule restRule : restRules) {
            for (RestItem restItem : restRule.getRestItems()) {
                // The type is compared in lower case, so "Body" and "BODY" also count, and items
                // without a type are skipped; the scan stops at the first body item it finds.
                if (restItem.getType() != null && restItem.getType().toLowerCase().equals("body")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断规则中是否设置了 Body 规则
     *
     * @return 是否设置了 Body
     */
    public static boolean checkBodyRules() {
        // Unlike the HTTP check, this one walks the rule list of every key in the REST rule map.
        Map<String, List<RestRule>> restRules = TrafficConstants.getRestRules();
        for (List<RestRule> restRuleList : restRules.values()) {
            for (RestRule restRule : restRuleList) {
                for (RestItem restItem : restRule.getRestItems()) {
                    if (restItem.getType() != null && restItem.getType().toLowerCase().equals("body")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 参数匹配
     *
     * @param restItem 规则
     * @param parseVal 值
     * @return 是否匹配
     */
    public static boolean paramMatch(RestItem restItem, String parseVal) {
        // Operator names are compared case-sensitively, and an unknown operator drops to the final
        // false.
        if ("list".equals(restItem.getOperator())) {
            return restItem.getNameList().contains(parseVal);
        } else if ("mod".equals(restItem.getOperator())) {
            try {
                // Text that is not a number at all fails the item rather than being taken as 0 by
                // the parse below.
                Double.parseDouble(parseVal);
            } catch (NumberFormatException e) {
                return false;
            }
            String cond = restItem.getCond();
            int num = NumberUtils.parseInteger(parseVal, 0);
            int divisor = restItem.getDivisor();
            int remainder = restItem.getRemainder();
            // Java keeps the sign of the dividend, so 17 % 10 = 7 but -17 % 10 = -7, and a divisor
            // of 0 throws ArithmeticException; with cond "<=" and remainder 5, a value of 17 gives
            // 7 <= 5, which is false.
            int result = num % divisor;
            if (cond.equals("==")) {
                return result == remainder;
            } else if (cond.equals(">")) {
                return result > remainder;
            } else if (cond.equals("<")) {
                return result < remainder;
            } else if (cond.equals(">=")) {
                return result >= remainder;
            } else if (cond.equals("<=")) {
                return result <= remainder;
            } else if (cond.equals("!=")) {
                return result != remainder;
            }
        } else if ("rawvalue".equals(restItem.getOperator())) {
            String cond = restItem.getCond();
            String datum = restItem.getDatum();
            // Equality is textual, so "1.0" and "1" differ here even though they are numerically
            // equal.
            if (cond.equals("==")) {
                return datum.equals(parseVal);
            } else if (cond.equals("!=")) {
                return !datum.equals(parseVal);
            } else if (cond.equals("in")) {
                return restItem.getNameList().contains(parseVal);
            }
            // The ordering operators need both the request value and the datum to be numeric; if
            // either is not, the item fails.
            try {
                Double.parseDouble(parseVal);
                Double.parseDouble(datum);
            } catch (NumberFormatException e) {
                return false;
            }
            double result = NumberUtils.parseDouble(parseVal, 0.0);
            if (cond.equals(">")) {
                return result > NumberUtils.parseDouble(datum, 0.0);
            } else if (cond.equals("<")) {
                return result < NumberUtils.parseDouble(datum, 0.0);
            } else if (cond.equals(">=")) {
                return result >= NumberUtils.parseDouble(datum, 0.0);
            } else if (cond.equals("<=")) {
                return result <= NumberUtils.parseDouble(datum, 0.0);
            }

        } else if ("deterministic_proportional_steaming_division".equals(restItem.getOperator())) {
            // The same value always lands in the same bucket, so a caller is routed the same way
            // every time; with divisor 100 and remainder 9, buckets 0 to 9 pass, about 10 percent
            // of values.
            return getHash(parseVal) % restItem.getDivisor() <= restItem.getRemainder();
        } else if ("regexp".equals(restItem.getOperator())) {
            boolean isMatch = false;
            TrafficLogger.debug("[traffic] regexp match. reg: " + restItem.getDatum() + ", parseVal: " + parseVal);
            try {
                // Pattern.matches needs the whole value to match, not a substring; a bad pattern
                // or other failure is logged and counts as no match.
                isMatch = Pattern.matches(restItem.getDatum(), parseVal);
            } catch (Exception e) {
                TrafficLogger.warn("regexp parse error: " + e.getMessage());
            }
            TrafficLogger.debug("[traffic] regexp result: " + isMatch);
            return isMatch;
        }
        return false;
    }

    /**
     * 解析 Cookie, 从头部中获取指定的 Cookie Value
     *
     * @param cookieContent Cookie 字符串
     * @param cookieName    Cookie 中 Key
     * @return Cookie Value
     */
    public static String parseCookie(String cookieContent, String cookieName) {
        // Each pair is split only at its first '=', so "a=1; b=x=y" with name "b" yields "x=y";
        // the name is trimmed but the value is returned as is, and null means the cookie is
        // absent.
        String[] cookieItemArr = cookieContent.split(";");
        if (cookieItemArr.length > 0) {
            for (String cookieItem : cookieItemArr) {
                String[] cookieTuple = cookieItem.split("=", 2);
                if (cookieTuple.length == 2 && cookieTuple[0].trim().equals(cookieName)) {
                    return cookieTuple[1];
                }
            }
        }
        return null;
    }

    /**
     * 解析 Body, 从 JSON 对象的顶层获取指定字段的值
     *
     * @param bodyContent Body 字符串
     * @param name        字段名
     * @return 字段值（数字或字符串的文本），Body 不是 JSON 对象或没有该字段时为 null
     */
    public static String parseBody(String bodyContent, String name) {
        try {
            JsonElement body = JsonParser.parseString(bodyContent);
            // Only top-level fields are read; nested objects, arrays and JSON null are not
            // primitives and give null, while a number 12 or boolean true comes back as "12" or
            // "true".
            JsonElement value = body.isJsonObject() ? body.getAsJsonObject().get(name) : null;
            if (value != null && value.isJsonPrimitive()) {
                return value.getAsString();
            }
            TrafficLogger.debug("[traffic] body has no value for {}", name);
        } catch (JsonParseException e) {
            TrafficLogger.debug("[traffic] body is not json: {}", e.getMessage());
        }
        return null;
    }

    /**
     * 获取 Crc32 Hash算法
     *
     * @param key 键对象
     * @return CRC32 值
     */
    public static int getHash(Object key) {
        if (null == key) {
            // A null key hashes to 0, so all null values share bucket 0.
            return 0;
        }
        CRC32 crc32 = new CRC32();
        // getBytes uses the platform default charset, so non-ASCII keys can give different bytes
        // and hashes under different JVM encodings.
        crc32.update(key.toString().getBytes());
        return (int) (crc32.getValue() % MOD);
    }


    /**
     * 忽略的标签
     *
     * @param envInfo 节点信息
     * @return 是否需要忽略
     */
    public static boolean ignoreTag(EnvInfo envInfo) {
        // Both fields must match exactly; an entry described as "ecs-label" with any other type is
        // not ignored.
        return envInfo.getDesc().equals("ecs-label") && envInfo.getType().equals("tag");
    }

    /**
     * 解析标签信息
     *
     * @param envInfos ECS 环境标签信息
     * @return 节点元数据
     */
    public static Map<String, String> parseTagsToMetadataMap(List<EnvInfo> envInfos) {
        Map<String, String> result = new HashMap<String, String>();
        if (envInfos != null) {
            for (EnvInfo envInfo : envInfos) {
                // Entries described as "edas-canary" add no key; every other entry maps, for
                // example, tag "gray" to key "opensergo.io/canary-gray" with value "gray".
                if ("edas-canary".equals(envInfo.getDesc())) {
                    continue;
                }

                result.put("opensergo.io/canary-" + envInfo.getTag(), envInfo.getTag());
            }
        }

        // When the list is null, empty or fully skipped, one base key with an empty value is
        // returned, so the map is never empty.
        if (result.size() == 0) {
            result.put("opensergo.io/canary", "");
        }
        return result;
    }
}
