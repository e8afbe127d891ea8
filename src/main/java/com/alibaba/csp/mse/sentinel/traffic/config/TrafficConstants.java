/*
 * Holds the process-wide routing state and the string keys that the traffic code shares. The state
 * consists of rule maps keyed by string, volatile rule and environment lists that are replaced by
 * reference, and a map from subscribed app ID to the time it was first seen. TrafficRouter.route
 * feeds that map through putAppId on every call that has instances, so it grows as calls are made.
 * The getters hand out read-only views or copies, and writers change the public fields directly.
 * CURRENT_INSTANCE_TAG is set once, when the class is initialized, from the MS_ENV system
 * parameter.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

import com.alibaba.csp.mse.sentinel.traffic.env.DynamicRouterEnv;
import com.alibaba.csp.mse.sentinel.traffic.util.TrafficUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TrafficConstants {

    private static final Object OBJECT = new Object();

    // 灰度路由策略列表
    public static final ConcurrentHashMap<String, List<ArgumentRule>> ARGUMENT_RULES = new ConcurrentHashMap<>();
    /**
     * Writers put into this map directly; readers go through getRestRules, which sees later puts
     * because it wraps the live map.
     */
    public static final ConcurrentHashMap<String, List<RestRule>> REST_RULES = new ConcurrentHashMap<>();
    /**
     * Each value is the System.currentTimeMillis() of the first putAppId for that key.
     */
    private static final ConcurrentMap<String, Long> SUBSCRIBE_APP_IDS = new ConcurrentHashMap<>(); // 订阅的AppID，即本应用依赖的应用的AppID列表

    /**
     * 动态路由环境配置
     */
    public static volatile List<DynamicRouterEnv> DYNAMIC_ROUTER_ENVS = new ArrayList<>();

    /**
     * http 路由规则
     */
    public static volatile List<RestRule> HTTP_RULES = new ArrayList<>();

    /**
     * RocketMQ的ConsumerTag排除列表
     */
    public static volatile Set<String> ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<>();
    /**
     * RocketMQ的ConsumerTag排除列表是否发生变更
     */
    public static volatile boolean ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = false;

    /**
     * 应用 AppID 的键名
     */
    public static final String APP_ID = "mse.appId";

    /**
     * Parameter name read by the static block below to fill CURRENT_INSTANCE_TAG.
     */
    public static final String MS_ENV = "ms.env";

    /**
     * 老版本 agent 在实例元数据中使用的环境标签键名
     */
    @Deprecated
    public static final String MICRO_SERVICE_DEPLOY_VERSION = "__micro.service.deploy.version__";

    /**
     * 微服务环境标签键名
     */
    public static final String MICRO_SERVICE_ENV = "__micro.service.env__";

    /**
     * MSE 微服务环境标签键名
     */
    public static final String MSE_MICRO_SERVICE_ENV = "mse_aliyun_com__env";

    public static final String OPENSERGO_CANARY_TAG_KEY = "opensergo.io/canary";
    public static final String OPENSERGO_CANARY_METADATA_KEY = "opensergo.io/canary";

    public static final String EDAS_CANARY_METADATA_DESC = "edas-canary";

    /**
     * 部署版本号的键名
     */
    @Deprecated
    public static final String DEPLOY_VERSION = "ALIBABA_DEPLOY_VERSION";

    /**
     * 列表 operator
     */
    public static final String OPERATOR_LIST = "list";
    /**
     * rawvalue operator
     */
    public static final String OPERATOR_RAWVALUE = "rawvalue";
    /**
     * mod operator
     */
    public static final String OPERATOR_MOD = "mod";
    /**
     * regexp operator
     */
    public static final String OPERATOR_REGEXP = "regexp";
    /**
     * deterministic_proportional_steaming_division operator
     */
    public static final String OPERATOR_PROPORTIONAL_STREAM_DIVISION = "deterministic_proportional_steaming_division";
    /**
     * and condition
     */
    public static final String CONDITION_AND = "AND";
    /**
     * or condition
     */
    public static final String CONDITION_OR = "OR";
    /**
     * http strategy param
     */
    public static final String HTTP_STRATEGY_PARAM = "param";
    /**
     * http strategy header
     */
    public static final String HTTP_STRATEGY_HEADER = "header";
    /**
     * http strategy cookie
     */
    public static final String HTTP_STRATEGY_COOKIE = "cookie";
    /**
     * http strategy body
     */
    public static final String HTTP_STRATEGY_BODY = "body";
    /**
     * content condition type
     */
    public static final String CONDITION_TYPE_CONTENT = "content";
    /**
     * percent condition type
     */
    public static final String CONDITION_TYPE_PERCENT = "percent";
    /**
     * 超过 WARN_TIME 毫秒 输出日志
     */
    public static final Long WARN_TIME = 3000l;

    /**
     * 基线环境标签
     */
    public static final String DEFAULT_TAG = "_base";

    public static final String MICROSERVICE_SPRINGCLOUD_TAG_SCOPE = "MicroServiceSpringCloudTagScope";

    /**
     * Unlike everything around it, this field is per instance and not static, so it can only be
     * read through a TrafficConstants object.
     */
    volatile private boolean isGrayEnabled = false;

    /**
     * 匹配结果
     */
    public static final String MATCHRESULT_KEY = "__microservice_match_result__";

    /**
     * tag 列表
     */
    public static final String MATCHRESULT_TAGS_KEY = "__microservice_tag__";
    /**
     * 上报系统日志的 key
     */
    public static final String MSE_PRINT_VALUE_MAP = "__microservice_print_value_list__";

    /**
     * 日志中当前 SpanId 的键名
     */
    public static final String MSE_LOG_CUR_SPAN_ID = "__microservice_log_cur_span_id__";

    /**
     * Evaluates to "baggage-__microservice_tag__", the tag-list key with a "baggage-" prefix.
     */
    public static final String BAGGAGE_MATCHRESULT_TAGS_KEY = "baggage-" + MATCHRESULT_TAGS_KEY;

    /**
     * Canary灰度发布环境的实例数量
     */
    public static final String CANARY_GRAY_SERVER_SIZE = "__canary_gray_tag_size__";

    public static final String POD_TAG_KEY = "alicloud.service.tag";
    public static final String POD_TAG_NEW_KEY = "alicloud_service_tag";

    /**
     * Same string as POD_TAG_KEY, used as a system property name rather than a pod key.
     */
    public static final String SYSTEM_PROPERTIES_TAG_KEY = "alicloud.service.tag";

    public static final String POD_REVISION_KEY = "alicloud.service.version";

    public static final String POD_ANNOTATIONS_FILE = "/etc/podinfo/annotations";

    public static final String POD_LABELS_FILE = "/etc/podinfo/labels";

    public static final String DYNAMIC_STATUS_OFFLINE_ONLINE = "-1";

    /**
     * 全局tag
     */
    public static volatile String GLOBAL_TAG = null;

    /**
     * 请求Header中的染色键
     */
    public static final String TAG_HEADER_KEY = "x-mse-tag";

    /**
     * 本应用实例的TAG
     */
    public static String CURRENT_INSTANCE_TAG = null;

    static {

        // This runs once, during class initialization. JVM class-init locking publishes the value
        // to every thread that later uses the class, even though the field is not volatile. An
        // empty string is passed as the fallback when the parameter is absent.
        CURRENT_INSTANCE_TAG = TrafficUtil.getSystemParameter(MS_ENV, "");

    }

    /**
     * putIfAbsent keeps the first timestamp: putAppId("a") at t=100 and again at t=200 leaves 100.
     * ConcurrentHashMap rejects a null key, and TrafficRouter only calls this with a non-empty ID.
     */
    public static void putAppId(String appId) {
        SUBSCRIBE_APP_IDS.putIfAbsent(appId, System.currentTimeMillis());
    }

    /**
     * 获取订阅的AppID列表
     */
    public static List<String> getAllAppIds() {
        // Copies the keys into a new list, so callers get a snapshot that later puts or removes do
        // not change.
        return new LinkedList<>(SUBSCRIBE_APP_IDS.keySet());
    }

    public static Set<Map.Entry<String, Long>> getSubscribeAppEntrySet() {
        // Returns the live entry set rather than a copy, so removing through it or its iterator
        // removes the app ID from the map.
        return SUBSCRIBE_APP_IDS.entrySet();
    }

    public static void removeSubscribeAppIds(String key) {
        // After removal, the next putAppId for the same key records a fresh timestamp.
        SUBSCRIBE_APP_IDS.remove(key);
    }

    public static Map<String, List<RestRule>> getRestRules() {
        // The view is read-only for callers but reflects later changes made through REST_RULES.
        return Collections.unmodifiableMap(REST_RULES);
    }

    public static Map<String, List<ArgumentRule>> getDubboArgsRules() {
        return Collections.unmodifiableMap(ARGUMENT_RULES);
    }

    public static List<RestRule> getHTTPRules() {
        // Wraps the list HTTP_RULES points to at call time. If the field is later reassigned, a
        // view taken earlier still shows the old list.
        return Collections.unmodifiableList(HTTP_RULES);
    }

}
