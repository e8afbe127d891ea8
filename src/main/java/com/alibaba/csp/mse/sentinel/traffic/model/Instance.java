/*
 * Mutable description of one service instance: app id, host, port, string metadata, a list of
 * EnvInfo entries and an untyped targetInstance object. Besides plain getters and setters, only
 * toString has logic, flattening everything into one query-like string.
 */
package com.alibaba.csp.mse.sentinel.traffic.model;

import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;

import java.util.List;
import java.util.Map;

public class Instance {
    private String              appId;
    private String              host;
    private Integer             port;
    private Map<String, String> metadata;
    /**
     * Typed as Object, so nothing here limits what it holds. toString prints it through string
     * concatenation, which gives "null" when unset.
     */
    private Object              targetInstance;
    private List<EnvInfo>       grayEnvs;

    public List<EnvInfo> getGrayEnvs() {
        return grayEnvs;
    }

    public void setGrayEnvs(List<EnvInfo> grayEnvs) {
        this.grayEnvs = grayEnvs;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public Object getTargetInstance() {
        return targetInstance;
    }

    public void setTargetInstance(Object targetInstance) {
        this.targetInstance = targetInstance;
    }

    @Override
    public String toString() {
        // Builds "{host:port?" followed by the metadata pairs, then the gray env entries, then
        // target and appId.
        StringBuilder metadataStr = new StringBuilder();
        StringBuilder grayEnvStr = new StringBuilder();
        // Each metadata pair is written as key=value followed by '&', in the map's key iteration
        // order. That trailing '&' separates the metadata from the gray env section.
        if (metadata != null && !metadata.isEmpty()) {
            for (String key : metadata.keySet()) {
                metadataStr.append(key + "=" + metadata.get(key) + "&");
            }
        }
        if (grayEnvs != null && !grayEnvs.isEmpty()) {
            for (EnvInfo envInfo : grayEnvs) {
                grayEnvStr.append(envInfo.getTag()).append("/").append(envInfo.getPriority()).append("&");
            }
            // Only the last '&' of the gray env section is removed. Example: host h, port 1,
            // metadata {a=1}, one env with tag g and priority 2 gives
            // "{h:1?a=1&g/2&target=null&appId=x}".
            grayEnvStr.deleteCharAt(grayEnvStr.length() - 1);
        }
        return "{" + host + ":" + port + "?" + metadataStr + grayEnvStr + "&target=" + targetInstance
                + "&appId="+appId+'}';
    }
}
