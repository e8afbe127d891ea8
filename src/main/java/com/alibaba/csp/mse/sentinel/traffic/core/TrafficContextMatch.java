/*
 * Turns one request (path, query parameters, headers, body) into gray-routing decisions by handing
 * it to HttpParamParser. trafficContextToMatchResult returns the parser's per-rule results for all
 * configured rest rules. trafficContextToMatchTag gathers priority-ranked tags from local
 * environment settings, the first matched HTTP rule and an explicit header, and sorts them. It
 * also writes back to the context whether a percentage rule claimed the request, so a later call
 * skips percentage rules.
 */
package com.alibaba.csp.mse.sentinel.traffic.core;

import com.alibaba.csp.mse.sentinel.traffic.config.RestRule;
import com.alibaba.csp.mse.sentinel.traffic.config.Tag;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConfig;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficPriority;
import com.alibaba.csp.mse.sentinel.traffic.core.http.HttpParamParser;
import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;
import com.alibaba.csp.mse.sentinel.traffic.env.EnvUtils;
import com.alibaba.csp.mse.sentinel.traffic.log.TrafficLogger;
import com.alibaba.csp.mse.sentinel.traffic.model.CanaryMatchResult;
import com.alibaba.csp.mse.sentinel.traffic.model.TrafficContext;
import com.alibaba.csp.mse.sentinel.traffic.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class TrafficContextMatch {
    /**
     * One generator shared by every instance and call; all percentage splits in the parser draw
     * from it.
     */
    private static Random random = new Random();

    /**
     * 对请求进行路由匹配
     *
     * @param context 请求上下文
     * @return 灰度流量匹配基本结果
     */
    public List<CanaryMatchResult> trafficContextToMatchResult(TrafficContext context) {
        String path = context.getPath();
        Map<String, List<String>> queryParams = context.getQueryParams();
        String bodyContent = context.getBodyContext();
        Map<String, List<String>> headers = context.getHeaders();

        // 基于请求相关信息进行路由
        // 有结果的为灰度流量

        List<CanaryMatchResult> resultList = HttpParamParser.parse(random, path, queryParams, headers, bodyContent);
        boolean grayTraffic = false;
        // The first matched result is enough to treat the request as gray, so the log is written
        // once and the scan stops.
        for (CanaryMatchResult canaryMatchResult : resultList) {
            if (canaryMatchResult.getMatched()) {
                TrafficLogger.grayTrafficDebug("[traffic|matchResult] traffic context: {} to match result: {}", context, resultList);
                grayTraffic = true;
                break;
            }
        }
        if (!grayTraffic) {
            TrafficLogger.debug("[traffic|matchResult] traffic context: {} to match result: {}", context, resultList);
        }
        return resultList;
    }

    /**
     * Collects tags from three sources, each carrying a priority, and returns them sorted so that
     * index 0 is the winning tag.
     */
    public List<Tag> trafficContextToMatchTag(TrafficContext context) {
        String path = context.getPath();
        Map<String, List<String>> queryParams = context.getQueryParams();
        String bodyContent = context.getBodyContext();
        Map<String, List<String>> headers = context.getHeaders();
        // Seeded from the context so that a request already assigned to a percentage branch is not
        // drawn again; parseHTTPRule sets it to true when a percentage rule's path fits.
        AtomicReference<Boolean> rateMatched = new AtomicReference<>(context.isRateMatched());
        List<Tag> tagList = new ArrayList<>();
        // 环境变量
        if (TrafficConfig.getTrafficTagMatchByLocalEnvEnable()) {
            List<EnvInfo> envs = EnvUtils.parseEnv(TrafficConstants.DYNAMIC_ROUTER_ENVS);
            if (CollectionUtils.isNotEmpty(envs)) {
                for (EnvInfo envInfo : envs) {
                    Tag tag = new Tag(envInfo.getTag())
                        .setPriority(envInfo.getPriority());
                    tagList.add(tag);
                }
            }
        }

        // Without HTTP rules no rule tag is added and the context's rate flag is left as it was.
        List<RestRule> allHttpRules = TrafficConstants.getHTTPRules();
        List<CanaryMatchResult> matchedResultList = new ArrayList<>();
        if (null != allHttpRules && !allHttpRules.isEmpty()) {
            // 基于请求相关信息进行路由
            List<CanaryMatchResult> canaryMatchResultList
                = HttpParamParser.parseHTTPRule(
                random,
                path,
                queryParams,
                headers,
                bodyContent,
                allHttpRules,
                rateMatched);

            // 有结果的为灰度流量
            for (CanaryMatchResult canaryMatchResult : canaryMatchResultList) {
                if (canaryMatchResult.getMatched()) {
                    matchedResultList.add(canaryMatchResult);
                }
            }
            context.setRateMatched(rateMatched.get());
        }
        // parseHTTPRule returns early when a content rule matches, so this entry is the first
        // matched content rule in rule order, or else the single percentage result; only its first
        // tag is used.
        if (!matchedResultList.isEmpty()) {
            // 只取第一个值
            CanaryMatchResult matchedResult = matchedResultList.get(0);
            String tagVal = matchedResult.getTag().get(0);
            Tag tag = new Tag(tagVal)
                .setPriority(matchedResult.getPriority());
            tagList.add(tag);
        }

        // 简单指定 tag
        if (headers != null && headers.containsKey("x-mse-tag")) {
            // 请求头 “x-mse-tag” 的值直接作为 tag
            String tagStr = headers.get("x-mse-tag").get(0);
            Tag tag = new Tag(tagStr)
                .setPriority(TrafficPriority.SPECIAL_TAG.getValue());
            tagList.add(tag);
        }

        // Tags sort by priority, highest first (see Tag.compareTo). The tag at
        // index 0 then decides whether this counts as gray traffic.
        Collections.sort(tagList);

        boolean grayTraffic = false;
        // An empty list or a "_base" winner both count as baseline traffic.
        if (CollectionUtils.isNotEmpty(tagList) && !"_base".equals(tagList.get(0).getName())) {
            TrafficLogger.grayTrafficDebug("[traffic|tagMatch] traffic context: {} to tagList: {}", context, tagList);
            grayTraffic = true;
        }
        if (!grayTraffic) {
            TrafficLogger.debug("[traffic|tagMatch] traffic context: {} to tagList: {}", context, tagList);
        }
        return tagList;
    }
}
