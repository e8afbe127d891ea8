/*
 * Narrows a candidate instance list to the caller's zone when same-zone routing is enabled for the
 * target app. The app ID comes from the first instance and is registered with LocalityConfigUtil
 * before any other check, so registration happens even when filtering is skipped. Its
 * LocalityAppConfig then decides whether to filter and how many survivors are enough. If too few
 * remain, the original list is returned.
 */
package com.alibaba.csp.mse.sentinel.traffic.core;

import com.alibaba.csp.mse.sentinel.traffic.config.LocalityAppConfig;
import com.alibaba.csp.mse.sentinel.traffic.log.TrafficLogger;
import com.alibaba.csp.mse.sentinel.traffic.model.Instance;
import com.alibaba.csp.mse.sentinel.traffic.util.CollectionUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.StringUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.sameaz.LocalityConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalityRouter {

    public List<Instance> route(String zone, List<Instance> instances) {
        String appId = null;
        if (CollectionUtils.isNotEmpty(instances)) {
            appId = instances.get(0).getAppId();
        }

        if (StringUtils.isNotEmpty(appId)) {
            LocalityConfigUtil.putAddId(appId);
        }

        // Null or empty input leaves appId null, so the input comes back as given. This includes a
        // null list.
        if (zone == null || appId == null) {
            return instances;
        }

        List<Instance> newInstances = new ArrayList<>();

        LocalityAppConfig localityConfig = LocalityConfigUtil.getConfig(appId);
        // When no config exists or it is disabled, the caller gets back the same list object, not
        // a copy.
        if (localityConfig == null || !localityConfig.isEnabled()) {
            return instances;
        }

        for (Instance instance : instances) {
            Map<String, String> metadata = instance.getMetadata();
            // A missing zone key yields null, which is not "UNKNOWN", so such an instance is kept
            // only if it matches the zone. Only "UNKNOWN" instances bypass the zone test and are
            // always kept.
            String serverZone = metadata.get("mse_aliyun_com__zone");
            if (!"UNKNOWN".equals(serverZone)) {
                TrafficLogger.debug("[locality]server[" + instance + "] zone=" + serverZone);
                if (zone.equals(serverZone)) {
                    newInstances.add(instance);
                    TrafficLogger.debug("[locality]keep this instance!" + instance);
                } else {
                    TrafficLogger.debug("[locality]remove this instance!" + instance);
                }
            } else {
                newInstances.add(instance);
            }
        }
        // With 10 instances and threshold 0.5, keeping 5 (5 <= 5.0) falls back to all 10, while
        // keeping 6 filters. With a threshold of 0 or less, only an empty result triggers the
        // fallback.
        if (newInstances.size() <= 0 || newInstances.size() <= instances.size() * localityConfig.getThreshold()) {
            TrafficLogger.debug("[locality]fallback, use originalServerList!");
            newInstances.clear();
            newInstances.addAll(instances);
        }
        TrafficLogger.debug("[locality]serverList filter: " + instances.size() + "->" + newInstances.size());
        return newInstances;
    }

}
