/*
 * Static registry of locality configs keyed by app id, plus a bounded queue of ADD events that
 * callers of getQueue can drain.
 */
package com.alibaba.csp.mse.sentinel.traffic.util.sameaz;

import com.alibaba.csp.mse.sentinel.traffic.config.AppIdSync;
import com.alibaba.csp.mse.sentinel.traffic.config.LocalityAppConfig;
import com.alibaba.csp.mse.sentinel.traffic.util.StringUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class LocalityConfigUtil {
    protected static ConcurrentHashMap<String,LocalityAppConfig> configMap = new ConcurrentHashMap<>();
    private static final BlockingQueue<AppIdSync> appIdSyncQueue = new ArrayBlockingQueue<>(1024);
    private static LocalityAppConfig defaultLocalityConfig = new LocalityAppConfig();
    public static LocalityAppConfig getConfig(String appId){
        // Returns null for a null or empty id without touching the map, because
        // ConcurrentHashMap.get(null) would throw.
        if(StringUtils.isEmpty(appId)){
            return null;
        }
        return configMap.get(appId);
    }
    public static void setConfig(String mseAppId,LocalityAppConfig config){
        configMap.put(mseAppId,config);
    }
    public static BlockingQueue<AppIdSync> getQueue(){
        return appIdSyncQueue;
    }
    public static void putAddId(String appId){
        // putIfAbsent returns null only for the first registration of an id, so each new id queues
        // one ADD event. It stores the shared default config, which setConfig can later replace.
        if(configMap.putIfAbsent(appId,defaultLocalityConfig) == null){
            AppIdSync appIdSync = new AppIdSync();
            appIdSync.status = AppIdSync.Status.ADD;
            appIdSync.appId = appId;
            // If all 1024 slots are full, offer drops the event without error while the map entry
            // stays.
            appIdSyncQueue.offer(appIdSync);
        }
    }
}
