/*
 * Chooses which instances a call may go to from the request's traffic tag and each instance's
 * environment tags. route records the app ID in TrafficConstants, delegates to
 * computeDestinationInstances and logs the mapping. On any Throwable it returns the input
 * unchanged, and it logs an error when the call takes WARN_TIME or longer.
 * computeDestinationInstances sorts instances into a base group and a group matching the tag. It
 * returns the tagged group for non-base traffic, then falls back to the base group and then to the
 * whole list, as the TrafficConfig switches allow.
 */
package com.alibaba.csp.mse.sentinel.traffic.core;

import com.alibaba.csp.mse.sentinel.traffic.config.CanaryUtil;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConfig;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficPriority;
import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;
import com.alibaba.csp.mse.sentinel.traffic.log.TrafficLogger;
import com.alibaba.csp.mse.sentinel.traffic.model.Instance;
import com.alibaba.csp.mse.sentinel.traffic.util.CollectionUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrafficRouter {

    /**
     * A null instanceList fails inside computeDestinationInstances, and the catch then returns it
     * as null.
     */
    public List<Instance> route(String trafficTag, Set<String> envsInRouterRule, List<Instance> instanceList) {
        long startTime = System.currentTimeMillis();
        try {
            // 存储 appId
            if (CollectionUtils.isNotEmpty(instanceList)) {
                String appId = instanceList.get(0).getAppId();
                if (StringUtils.isNotEmpty(appId)) {
                    TrafficConstants.putAppId(appId);
                }
            }

            List<Instance> destinationInstances = this.computeDestinationInstances(trafficTag, instanceList, envsInRouterRule);

            // Non-base traffic goes to the gray-specific debug log, so tagged routing can be
            // traced apart from ordinary base routing.
            if (!TrafficConstants.DEFAULT_TAG.equals(trafficTag)) {
                TrafficLogger.grayTrafficDebug("[traffic|route] {} -> {} -> {}", instanceList, trafficTag, destinationInstances);
            } else {
                TrafficLogger.debug("[traffic|route] {} -> {} -> {}", instanceList, trafficTag, destinationInstances);
            }

            return destinationInstances;
        } catch (Throwable t) {
            TrafficLogger.error("[traffic] TrafficRouter route error", t);
            // Catching Throwable also covers Errors, so a routing failure degrades to unfiltered
            // routing instead of failing the call.
            return instanceList;
        } finally {
            // The finally block runs on both the normal and the error path. With WARN_TIME at
            // 3000, a call taking 3000 ms or more is logged as an error.
            long costTime = System.currentTimeMillis() - startTime;
            if (costTime >= TrafficConstants.WARN_TIME) {
                TrafficLogger.error("[traffic] TrafficRouter route cost: {}ms", costTime);
            }
        }
    }

    private List<Instance> computeDestinationInstances(String trafficTag, List<Instance> instanceList, Set<String> envsInRouterRule) {
        List<Instance> baseInstanceList = new ArrayList<>(instanceList.size());
        List<Instance> canaryInstanceList = new ArrayList<>(instanceList.size());

        for (Instance instance : instanceList) {
            Map<String, String> metadata = instance.getMetadata();
            if (metadata == null) {
                // metadata 为空，认为是基线实例
                baseInstanceList.add(instance);
                continue;
            }

            List<EnvInfo> envInfoList = new ArrayList<>();
            // A tag stored under the old agent key becomes an EnvInfo of type canary, so it takes
            // part in the canary check below.
            String oldAgentEnv = metadata.get(TrafficConstants.MICRO_SERVICE_DEPLOY_VERSION);
            if (!StringUtils.isEmpty(oldAgentEnv)) {
                // 此数据来源 老版本agent
                envInfoList.add(new EnvInfo(oldAgentEnv, TrafficPriority.ENV_MATCHED_TAG.getValue(), "canary", "canary"));
            }

            List<EnvInfo> grayEnvs = instance.getGrayEnvs();
            if (!CollectionUtils.isEmpty(grayEnvs)) {
                // 注册上来的实例的标签信息
                envInfoList.addAll(grayEnvs);
            }

            // The set and count let the check below tell whether every remaining env entry is of
            // canary type.
            Set<String> canaryTagSet = new HashSet<>();
            int canaryTagCount = 0;
            Iterator<EnvInfo> it = envInfoList.iterator();
            while (it.hasNext()) {
                EnvInfo envInfo = it.next();

                // 实例定义的环境标签 和 基线环境标签相同时，按基线环境处理（识别为基线环境）
                if (CanaryUtil.ignoreTag(envInfo)) {
                    it.remove();
                }

                if (StringUtils.equals(envInfo.getType(), "canary")) {
                    canaryTagSet.add(envInfo.getTag());
                    canaryTagCount++;
                }
            }

            // An instance with no remaining env tags is a base instance. For base-tag traffic it
            // also joins the tagged group, so that group holds the base instances.
            if (envInfoList.isEmpty()) {
                // 基线环境，既放到 基线环境组 也放到 流量所指向的环境组
                baseInstanceList.add(instance);
                if (StringUtils.equals(TrafficConstants.DEFAULT_TAG, trafficTag)) {
                    canaryInstanceList.add(instance);
                }
                continue;
            }

            boolean added = false;
            // An instance whose entries are all canary, with some canary tag missing from
            // envsInRouterRule, counts as base. For example, tags {gray1} with rule envs {gray2}
            // puts it in base only.
            if (envInfoList.size() == canaryTagCount
                    && !envsInRouterRule.containsAll(canaryTagSet)) {
                // canary 标签不全在路由规则中时，按基线处理
                baseInstanceList.add(instance);
                added = true;
            }


            // The break fires on the iteration after the first add, so one entry can add the
            // instance to both lists, but later entries are skipped. For example, tags [gray,
            // _base] with traffic tag gray puts it in the tagged group only.
            for (EnvInfo grayEnv : envInfoList) {
                if (added) {
                    break;
                }

                if (grayEnv.getTag().equals(TrafficConstants.DEFAULT_TAG)) {
                    baseInstanceList.add(instance);
                    added = true;
                }

                if (StringUtils.equals(grayEnv.getTag(), trafficTag)) {
                    canaryInstanceList.add(instance);
                    added = true;
                }
            }
        }

        // For non-base traffic, a non-empty tagged group wins. If it is empty and fallback to base
        // is off, the empty list is returned and no instance is chosen.
        if (!StringUtils.equals(TrafficConstants.DEFAULT_TAG, trafficTag)) {
            if (CollectionUtils.isNotEmpty(canaryInstanceList)) {
                return canaryInstanceList;
            }

            if (!TrafficConfig.isMseRouteFallbackToBase()) {
                return canaryInstanceList;
            }
        }

        if (CollectionUtils.isNotEmpty(baseInstanceList)) {
            return baseInstanceList;
        }

        // Reached when the base group is empty. Unless fallback to all is on, the empty list is
        // returned.
        if (!TrafficConfig.isMseRouteFallbackToAll()) {
            return baseInstanceList;
        }

        // Last resort: the caller's full, unfiltered input list.
        return instanceList;
    }

}
