/*
 * Mutable holder for one request's routing data: path, service name, group, version, method name,
 * query parameters, headers, baggage, body text and source, plus a rate-matched flag. Callers fill
 * it through setters, most of which return the same instance so calls can be chained. No setter
 * validates or copies its argument, and every field except the flag stays null until set.
 */
package com.alibaba.csp.mse.sentinel.traffic.model;

import java.util.List;
import java.util.Map;

public class TrafficContext {

    private String path;
    private String serviceName;
    private String group;
    private String version;
    private String methodName;
    /**
     * Each name maps to a list, so a parameter sent more than once keeps all its values; the
     * setter stores the caller's map itself, so later edits to that map show here.
     */
    private Map<String, List<String>> queryParams;
    private Map<String, List<String>> headers;
    /**
     * Unlike headers and query parameters, baggage keeps a single string per key.
     */
    private Map<String, String> baggage;
    private String bodyContext;
    private String source;
    /**
     * Starts false and, being primitive, is never null, unlike every other field.
     */
    private boolean rateMatched = false;

    public String getSource() {
        return source;
    }
    /**
     * Returns nothing, so unlike the other setters it cannot sit in the middle of a chain.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public boolean isRateMatched() {
        return rateMatched;
    }

    public TrafficContext setRateMatched(boolean rateMatched) {
        this.rateMatched = rateMatched;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TrafficContext setPath(String path) {
        this.path = path;
        return this;
    }

    public String getServiceName() {
        return serviceName;
    }

    public TrafficContext setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public TrafficContext setGroup(String group) {
        this.group = group;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public TrafficContext setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getMethodName() {
        return methodName;
    }

    public TrafficContext setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    public TrafficContext setQueryParams(Map<String, List<String>> queryParams) {
        this.queryParams = queryParams;
        return this;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public TrafficContext setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public Map<String, String> getBaggage() {
        return baggage;
    }

    public TrafficContext setBaggage(Map<String, String> baggage) {
        this.baggage = baggage;
        return this;
    }

    public String getBodyContext() {
        return bodyContext;
    }

    public TrafficContext setBodyContext(String bodyContext) {
        this.bodyContext = bodyContext;
        return this;
    }

    /**
     * Prints every field except rateMatched; a null string field prints with quotes, for example
     * path='null'.
     */
    @Override
    public String toString() {
        return "TrafficContext{" +
                "path='" + path + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", group='" + group + '\'' +
                ", version='" + version + '\'' +
                ", methodName='" + methodName + '\'' +
                ", queryParams=" + queryParams +
                ", headers=" + headers +
                ", baggage=" + baggage +
                ", bodyContext='" + bodyContext + '\'' +
                ", source='" + source + '\'' +
                '}';
    }
}
