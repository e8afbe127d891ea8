/*
 * Evaluates routing rules against a request's path, query parameters, headers, cookies and body,
 * and records a CanaryMatchResult for each rule it decides on. Content rules match on request
 * data, optionally gated by an Ant-style path pattern whose template variables are copied into
 * queryParams. Percentage rules pick a branch from a random draw. parse walks the rule groups from
 * TrafficConstants.getRestRules, and parseHTTPRule walks one flat list together with a shared
 * rateMatched flag. Both consult percentage rules only when no content rule matched; otherwise
 * they spend one discarded draw. The two static helpers at the end build multi-valued maps from
 * headers and query strings.
 */
package com.alibaba.csp.mse.sentinel.traffic.core.http;

import com.alibaba.csp.mse.sentinel.traffic.config.CanaryUtil;
import com.alibaba.csp.mse.sentinel.traffic.config.RestItem;
import com.alibaba.csp.mse.sentinel.traffic.config.RestRule;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficPriority;
import com.alibaba.csp.mse.sentinel.traffic.log.TrafficLogger;
import com.alibaba.csp.mse.sentinel.traffic.model.CanaryMatchResult;
import com.alibaba.csp.mse.sentinel.traffic.util.CollectionUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.GrayUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.SetUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.StringUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.spring.AntPathMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class HttpParamParser {

    /**
     * Rounds the rate to two decimals and compares a draw from 0..9999 with rate*100. Example:
     * rate 0.5 gives threshold 50, so draws 0..49 match, which is 0.5% of requests. A rate of 100
     * or more always matches.
     */
    private static boolean matchRateRules(Random random, Double rate) {
        float newRate = ((float) Math.round(rate * 100)) / 100;

        // newRate为最大精度为2的数字，此处放大100倍，转为int类型随机
        return random.nextInt(10000) - newRate * 100 < 0;
    }

    /**
     * Example: rate 30 matches draws 0..29 of 0..99, which is 30%; 0 or less never matches, and
     * 100 or more always does.
     */
    private static boolean matchRateRules(Random random, Integer rate) {
        return random.nextInt(100) - rate < 0;
    }

    /**
     * 规则解析
     *
     * @return 结果列表
     */
    public static List<CanaryMatchResult> parse(
        Random random,
        String path,
        Map<String, List<String>> queryParams,
        Map<String, List<String>> headers,
        String bodyContent) {
        List<CanaryMatchResult> resultList = new ArrayList<>();
        // One start time for the whole call, so the slow-parse warning reflects time accumulated
        // across every rule and group.
        long startTime = System.currentTimeMillis();
        // Each group is evaluated on its own, and the results of all groups are appended to one
        // list.
        Collection<List<RestRule>> restRuleList = TrafficConstants.getRestRules().values();
        for (List<RestRule> iterRules : restRuleList) {
            List<RestRule> rateRules = new ArrayList<>();
            List<RestRule> contentRules = new ArrayList<>();
            for (int i = 0; i < iterRules.size(); i++) {
                RestRule restRule = iterRules.get(i);
                // Any other trigger policy, including none, makes the rule a content rule.
                if ("percent".equalsIgnoreCase(restRule.getTriggerPolicy())) {
                    rateRules.add(restRule);
                } else {
                    contentRules.add(restRule);
                }
            }

            boolean contentMatched = false;

            for (RestRule restRule : contentRules) {
                TrafficLogger.debug("[traffic] Rule Path: {}/{}, request path: {}", restRule.getPath(), restRule.getPaths(), path);
                // A rule with neither path nor paths skips path gating and goes straight to item
                // matching.
                if (!StringUtils.isEmpty(restRule.getPath()) || !CollectionUtils.isEmpty(restRule.getPaths())) {
                    // 先匹配 paths，未命中时再匹配 path
                    String match = GrayUtils.getBestMatchingPattern(SetUtils.emptyIfNull(restRule.getPaths()), path);
                    if (match == null) {
                        match = GrayUtils.getMatchingPattern(restRule.getPath(), path);
                    }
                    if (match != null) {
                        // 将类似于/app/rn0/123中的占位符表达式与实际url之间的映射关系解析出来。如：此处解析出[{rn: rn0},{id: 123}]
                        AntPathMatcher antPathMatcher = new AntPathMatcher();
                        // Example: pattern /app/{rn}/{id} on /app/rn0/123 yields rn=rn0 and
                        // id=123. queryParams must be a non-null, mutable map, and a variable
                        // replaces a parameter of the same name for all later rules and for the
                        // caller.
                        Map<String, String> pathVariables = antPathMatcher.extractUriTemplateVariables(match, path);
                        for (Map.Entry<String, String> entry : pathVariables.entrySet()) {
                            // 解析出k-v健值对存到queryParams中，如-> KV:rn->rn0
                            List<String> list = new ArrayList<>();
                            list.add(entry.getValue());
                            queryParams.put(entry.getKey(), list);
                        }

                    } else {
                        // 表达式不匹配，此规则无效
                        calculateTimeAndAddResult(startTime, false, resultList, restRule);
                        // 没有匹配结果，结束此次循环
                        continue;
                    }
                }

                boolean matchSuccess = matchPathRestRule(restRule, queryParams, headers, bodyContent);
                if (matchSuccess) {
                    contentMatched = true;
                }
                calculateTimeAndAddResult(startTime, matchSuccess, resultList, restRule);
            }

            // Percentage rules in this group run only if none of its content rules matched.
            if (!contentMatched) {
                for (RestRule restRule : rateRules) {
                    boolean matchSuccess;
                    // With several items the rule is a weighted split over its items' integer
                    // rates. Example: rates 20 and 30 give draws 0..19 to item 0 and 20..49 to
                    // item 1; draws 50..99 add no result for this rule.
                    if (restRule.getRestItems().size() > 1) {
                        int[] weights = new int[restRule.getRestItems().size()];
                        weights[0] = restRule.getRestItems().get(0).getRate();
                        for (int i = 1; i < weights.length; i++) {
                            weights[i] = restRule.getRestItems().get(i).getRate();
                        }
                        int offset = random.nextInt(100);
                        for (int i = 0; i < weights.length; i++) {
                            offset -= weights[i];
                            if (offset < 0) {
                                // The chosen item's operator becomes the result's only tag.
                                calculateTimeAndAddResult(startTime,
                                    true,
                                    resultList,
                                    restRule,
                                    Arrays.asList(restRule.getRestItems().get(i).getOperator()),
                                    TrafficPriority.PERCENTAGE_RULE_MATCHED_TAG.getValue());
                                break;
                            }
                        }
                    } else {
                        // With a single item, a positive preciseRate is used; otherwise the
                        // integer rate is used.
                        if (restRule.getRestItems().get(0).getPreciseRate() != null
                                && restRule.getRestItems().get(0).getPreciseRate() > 0) {
                            Double rate = restRule.getRestItems().get(0).getPreciseRate();
                            matchSuccess = matchRateRules(random, rate);
                            TrafficLogger.debug("[traffic] Condition is preciseRate Percent and rate is {}, " +
                                            "matchSuccess:{}", rate, matchSuccess);
                        } else {
                            Integer rate = restRule.getRestItems().get(0).getRate();
                            matchSuccess = matchRateRules(random, rate);
                            TrafficLogger.debug("[traffic] Condition is Percent and rate is {}, matchSuccess:{}",
                                    rate, matchSuccess);
                        }
                        // A result is recorded whether or not the draw hit, with the rule's own
                        // tags and priority.
                        calculateTimeAndAddResult(startTime, matchSuccess, resultList, restRule);
                    }
                }
            } else {
                // Keeps the shared generator advancing by one draw even though no percentage split
                // is computed.
                random.nextInt(100);
            }
        }

        return resultList;
    }

    /**
     * 规则解析
     *
     * @param random       随机数对象
     * @param path         请求路径
     * @param queryParams  查询参数
     * @param headers      请求头参数
     * @param bodyContent  请求体参数
     * @param allHttpRules host服务下的所有rules规则
     * @param rateMatched  是否已有分流命中，若为true，则百分比分流规则不再做遍历
     * @return 结果列表
     */
    public static List<CanaryMatchResult> parseHTTPRule(
        Random random,
        String path,
        Map<String, List<String>> queryParams,
        Map<String, List<String>> headers,
        String bodyContent,
        List<RestRule> allHttpRules,
        AtomicReference<Boolean> rateMatched) {
        // Evaluation is in two phases: content rules first, then a single weighted draw across the
        // percentage rules.
        List<CanaryMatchResult> resultList = new ArrayList<>();
        List<RestRule> rateRules = new ArrayList<>();
        List<RestRule> contentRules = new ArrayList<>();
        for (int i = 0; i < allHttpRules.size(); i++) {
            RestRule restRule = allHttpRules.get(i);
            if ("percent".equalsIgnoreCase(restRule.getTriggerPolicy())) {
                // When a percentage branch was already chosen for this request, percentage rules
                // are left out entirely.
                if (!rateMatched.get()) {
                    rateRules.add(restRule);
                }
            } else {
                contentRules.add(restRule);
            }
        }

        boolean contentMatched = false;
        long startTime = System.currentTimeMillis();
        for (RestRule restRule : contentRules) {
            TrafficLogger.debug("[traffic] rule path: {}, request path: {}", restRule.getPath(), path);
            // 比对请求的路径和规则里的路径是否一致，并将路径里的占位符表达式转传给queryParams
            // 表达式示例：  /app/{rn}/test/{id}
            String rulePath = restRule.getPath();
            if (!StringUtils.isEmpty(restRule.getPath()) || !CollectionUtils.isEmpty(restRule.getPaths())) {
                String match = GrayUtils.getBestMatchingPattern(SetUtils.emptyIfNull(restRule.getPaths()), path);
                // rulePath is checked for null before the single-pattern match, unlike in parse.
                if (null == match && null != rulePath) {
                    match = GrayUtils.getMatchingPattern(rulePath, path);
                }
                if (match != null) {
                    // 将类似于/app/rn0/123中的占位符表达式与实际url之间的映射关系解析出来。如：此处解析出[{rn: rn0},{id: 123}]
                    AntPathMatcher antPathMatcher = new AntPathMatcher();
                    Map<String, String> pathVariables = antPathMatcher.extractUriTemplateVariables(match, path);
                    for (Map.Entry<String, String> entry : pathVariables.entrySet()) {
                        // 解析出k-v健值对存到queryParams中，如-> KV:rn->rn0
                        List<String> list = new ArrayList<>();
                        list.add(entry.getValue());
                        queryParams.put(entry.getKey(), list);
                    }
                } else {
                    // 表达式不匹配，此规则无效
                    calculateTimeAndAddResult(startTime, false, resultList, restRule);
                    // 没有匹配结果，结束此次循环
                    continue;
                }
            }

            boolean matchSuccess = matchPathRestRule(restRule, queryParams, headers, bodyContent);
            if (matchSuccess) {
                contentMatched = true;
            }
            calculateTimeAndAddResult(startTime, matchSuccess, resultList, restRule);
        }

        // A content match ends evaluation without touching rateMatched; one draw is still taken
        // and discarded.
        if (contentMatched) {
            random.nextInt(100);
            return resultList;
        }

        // 进行百分比分流的计算
        // 创建权重数组，按照百分比分流的规则条数 + 1个元素，例如规则数量为 2，则创建一个长度为 3 的权重数组
        // +1 的首个元素为基线分支，存放剩余的权重
        int[] weights = new int[rateRules.size() + 1];
        // Index 0 is the baseline branch and keeps whatever weight the matched rules leave over.
        weights[0] = 100;
        for (int i = 1; i <= rateRules.size(); i++) {
            RestRule rateRule = rateRules.get(i - 1);
            boolean pathMatched = false;
            TrafficLogger.debug("[traffic] rate rule path: {}, request path: {}", rateRule.getPath(), path);
            String rulePath = rateRule.getPath();
            // A percentage rule with no path or paths applies to every request path.
            if (StringUtils.isEmpty(rateRule.getPath()) && CollectionUtils.isEmpty(rateRule.getPaths())) {
                pathMatched = true;
            } else {
                String match = GrayUtils.getBestMatchingPattern(SetUtils.emptyIfNull(rateRule.getPaths()), path);
                if (null == match && null != rulePath) {
                    match = GrayUtils.getMatchingPattern(rulePath, path);
                }
                if (match != null) {
                    pathMatched = true;
                }
            }
            // The flag is set as soon as any rule's path fits, even if the draw below lands on the
            // baseline. Rules whose path does not fit keep weight 0, which no draw can land on,
            // and they get no result entry.
            if (pathMatched) {
                rateMatched.set(true);
                // 获取规则的权重，将它设置为权重数组， 把剩下的权重，设置到最开始的一个元素。
                int weight = rateRule.getRestItems().get(0).getRate();
                weights[i] = weight;
                // If the matched rates add up to more than 100 the baseline weight turns negative,
                // and every draw then lands in a rule branch.
                weights[0] = weights[0] - weight;
            }
        }

        // 随机一个 0 ~ 99 的整数，假设 offset 为范围中的一个整数，例如 offset = 64
        int offset = random.nextInt(100);
        // 依次遍历权重数组中的元素
        for (int i = 0; i < weights.length; i++) {
            // Example: weights [50, 20, 30] and offset 64: 64-50=14 stays non-negative, then
            // 14-20=-6 selects index 1, the first percentage rule. An offset of 10 goes negative
            // at index 0, the baseline.
            offset -= weights[i]; // 等同于 offset = offset - weights[i]

            // 当前权重分支分支存在权重重叠的部分，使得 offset 落在当前分支区间内
            if (offset < 0) {
                // 当前权重分支属于 各个百分比规则 分支（不是基线分支），需打标
                if (i > 0) {
                    // The chosen rule's own tags are recorded at the percentage-match priority
                    // instead of the rule's priority.
                    calculateTimeAndAddResult(startTime,
                        true,
                        resultList,
                        rateRules.get(i - 1),
                        rateRules.get(i - 1).getTags(),
                        TrafficPriority.PERCENTAGE_RULE_MATCHED_TAG.getValue());
                }
                break;
            }
        }
        return resultList;
    }

    /**
     * Copies each header's values into a new list keyed by the same name; a header with no values
     * gets no entry.
     */
    public static Map<String, List<String>> multiValueMap(Map<String, Collection<String>> headers) {
        Map<String, List<String>> result = new HashMap<>();
        for (String headerKey : headers.keySet()) {
            Collection<String> headerValues = headers.get(headerKey);
            Iterator<String> iterator = headerValues.iterator();
            List<String> list = null;
            while (iterator.hasNext()) {
                if (!result.containsKey(headerKey)) {
                    list = new ArrayList<>();
                    result.put(headerKey, list);
                } else {
                    list = result.get(headerKey);
                }
                list.add(iterator.next());
            }
        }
        return result;
    }

    /**
     * Splits on "&" then "=" without URL decoding; repeated keys collect values in order. Example:
     * "a=1&a=2&b" gives a -> [1, 2], and b is dropped because it has no value. In "c=x=y" only "x"
     * is kept.
     */
    public static Map<String, List<String>> parseQuery2Map(String query) {
        Map<String, List<String>> queryParams = new HashMap<>();

        if (query == null || query.trim().equals("")) {
            return queryParams;
        }
        String[] keyValuePair = query.split("&");
        String[] kvPair;

        List<String> list;
        for (String keyValue : keyValuePair) {
            kvPair = keyValue.split("=");
            if (kvPair.length > 1) {
                list = null;
                if (!queryParams.containsKey(kvPair[0])) {
                    list = new ArrayList<>();
                    queryParams.put(kvPair[0], list);
                } else {
                    list = queryParams.get(kvPair[0]);
                }
                list.add(kvPair[1]);
            }
        }
        return queryParams;
    }

    /**
     * 根据规则，判断是否流量匹配
     *
     * @param restRule    规则
     * @param queryParams 请求中的Param
     * @param headers     请求中的有效Header
     * @param bodyContent 请求中的body内容
     * @return 是否匹配成功
     */
    private static boolean matchPathRestRule(
        RestRule restRule,
        Map<String, List<String>> queryParams,
        Map<String, List<String>> headers,
        String bodyContent) {
        boolean matchSuccess = false;

        int i;
        int matchCount = 0;
        String key;
        List<String> val;
        RestItem item;
        // The cookie list comes from the "Cookie" header, or from "cookie" when that one is empty
        // or absent.
        List<String> cookie = new ArrayList<String>();
        if (null != headers) {
            cookie = headers.get("Cookie");
            if (CollectionUtils.isEmpty(cookie)) {
                cookie = headers.get("cookie");
            }
        }

        // Each item adds to matchCount only when its data is present and matches; items of other
        // types, or whose data is missing, add nothing.
        for (i = 0; i < restRule.getRestItems().size(); i++) {
            item = restRule.getRestItems().get(i);
            if ("param".equalsIgnoreCase(item.getType()) && queryParams != null && !queryParams.isEmpty()) {
                for (String paramName : queryParams.keySet()) {
                    val = queryParams.get(paramName);
                    // Parameter names compare exactly, and only the first value of the parameter
                    // is tested.
                    if (item.getName().equals(paramName) && CanaryUtil.paramMatch(item, val.get(0))) {
                        ++matchCount;
                        TrafficLogger.grayTrafficDebug("[traffic|match]" + "queryParams Matched! k/v:{}/{}, restItem: {}", paramName, val, item);
                    }
                }

            } else if ("cookie".equalsIgnoreCase(item.getType()) && !CollectionUtils.isEmpty(cookie)) {
                // Every cookie header value whose named cookie matches adds one, so one item can
                // add more than one to matchCount.
                for (String cookieContent : cookie) {
                    String cookieResult = CanaryUtil.parseCookie(cookieContent, item.getName());
                    if (!StringUtils.isEmpty(cookieResult)
                        && CanaryUtil.paramMatch(item, cookieResult)) {
                        ++matchCount;
                        TrafficLogger.grayTrafficDebug("[traffic|match]" + "Cookie Matched! k/v:{}/{}, restItem: {}", cookieContent, cookieResult, item);
                    }
                }
            } else if ("header".equalsIgnoreCase(item.getType()) && headers != null && !CollectionUtils.isEmpty(headers.get(item.getName()))
            ) {
                key = item.getName();
                val = headers.get(item.getName());
                // Only the first header value is tested; a null value is tested as an empty
                // string.
                String value = val.get(0);
                if (value == null) {
                    value = "";
                }
                if (CanaryUtil.paramMatch(item, value)) {
                    ++matchCount;
                    TrafficLogger.grayTrafficDebug("[traffic|match]" + "Header Matched! k/v:{}/{}, restItem: {}", key, value, item);
                }
            } else if ("body".equalsIgnoreCase(item.getType()) && !StringUtils.isEmpty(bodyContent)
            ) {
                String itemName = item.getName();
                // A null value from the body parser means the field is absent, and the item does
                // not count.
                String value = CanaryUtil.parseBody(bodyContent, itemName);
                if (value != null && CanaryUtil.paramMatch(item, value)) {
                    ++matchCount;
                    TrafficLogger.grayTrafficDebug("[traffic|match]" + "Body Matched! k/v:{}/{}, restItem: {}", itemName, value, item);
                }
            }
        }
        // AND needs every item counted and OR needs at least one; any other condition fails.
        // Example: three items with two matches fails under AND and succeeds under OR.
        if (("AND".equalsIgnoreCase(restRule.getCondition()) && matchCount == restRule.getRestItems().size()) ||
            ("OR".equalsIgnoreCase(restRule.getCondition()) && matchCount > 0)) {
            TrafficLogger.grayTrafficDebug("[traffic] request info match success");
            matchSuccess = true;
        } else {
            TrafficLogger.debug("[traffic] request info match fail");
        }
        return matchSuccess;
    }

    /**
     * Records a result with the rule's own tags and priority.
     */
    private static void calculateTimeAndAddResult(
        long startTime,
        boolean matchSuccess,
        List<CanaryMatchResult> resultList,
        RestRule restRule) {
        calculateTimeAndAddResult(startTime,
            matchSuccess,
            resultList,
            restRule,
            restRule.getTags(),
            restRule.getPriority());
    }

    private static void calculateTimeAndAddResult(
        long startTime,
        boolean matchSuccess,
        List<CanaryMatchResult> resultList,
        RestRule restRule,
        int priority) {
        calculateTimeAndAddResult(startTime, matchSuccess, resultList, restRule, restRule.getTags(), priority);
    }

    /**
     * Cost is measured from the caller's start time, so once the threshold is passed every later
     * result logs a warning too. Carry data is attached only to matched results, and only when the
     * rule has it.
     */
    private static void calculateTimeAndAddResult(
        long startTime,
        boolean matchSuccess,
        List<CanaryMatchResult> resultList,
        RestRule restRule,
        List<String> tags,
        int priority) {
        // 判断计算耗时是否达到告警阈值
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime >= TrafficConstants.WARN_TIME) {
            TrafficLogger.warn("[traffic] Parse tag cost: {} ms", costTime);
        }
        if (!matchSuccess) {
            resultList.add(new CanaryMatchResult(restRule.getAppId(),
                tags,
                false,
                priority));
        } else {
            if (null != restRule.getCarryData()) {
                resultList.add(new CanaryMatchResult(restRule.getAppId(),
                    tags,
                    true,
                    restRule.getCarryData(),
                    priority));
            } else {
                resultList.add(new CanaryMatchResult(restRule.getAppId(),
                    tags,
                    true,
                    priority));
            }
        }
    }
}
