/*
 * Builds two HTTP tagging rules into the shared TrafficConstants.HTTP_RULES list, matches one
 * request against them to get priority-ordered tags, then narrows four order-service instances
 * first by the chosen tag and then by zone. Order matters. The rules must be installed before
 * matching. The locality config must be registered under the instances' app id before
 * LocalityRouter.route runs, because LocalityRouterTest shows that an app with no config gets its
 * list back unfiltered.
 */
import com.alibaba.csp.mse.sentinel.traffic.config.LocalityAppConfig;
import com.alibaba.csp.mse.sentinel.traffic.config.RestItem;
import com.alibaba.csp.mse.sentinel.traffic.config.RestRule;
import com.alibaba.csp.mse.sentinel.traffic.config.Tag;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConfig;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.core.LocalityRouter;
import com.alibaba.csp.mse.sentinel.traffic.core.TrafficContextMatch;
import com.alibaba.csp.mse.sentinel.traffic.core.TrafficRouter;
import com.alibaba.csp.mse.sentinel.traffic.core.http.HttpParamParser;
import com.alibaba.csp.mse.sentinel.traffic.env.EnvInfo;
import com.alibaba.csp.mse.sentinel.traffic.model.Instance;
import com.alibaba.csp.mse.sentinel.traffic.model.TrafficContext;
import com.alibaba.csp.mse.sentinel.traffic.util.sameaz.LocalityConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tags a request with two HTTP rules, then routes it to the instances of that tag in the caller's zone.
 */
public class RoutingExample {

    public static void main(String[] args) {
        // Rule 1: requests to /orders/{id} whose header "x-user" is in the list go to "gray".
        RestItem user = new RestItem();
        user.setType("header");
        user.setName("x-user");
        user.setOperator("list");
        user.setNameList(Arrays.asList("alice", "bob"));
        RestRule grayRule = new RestRule();
        grayRule.setAppId("order-service");
        grayRule.setPath("/orders/{id}");
        grayRule.setCondition("AND");
        grayRule.setRestItems(Collections.singletonList(user));
        grayRule.setTags(Collections.singletonList("gray"));
        // The priority is carried onto the matched Tag; TrafficContextMatchTest reads a rule
        // priority of 50 back as gray/50, which sets its place among header and env tags.
        grayRule.setPriority(50);
        // Rule 2: 10% of the remaining requests go to "blue".
        RestItem tenPercent = new RestItem();
        tenPercent.setRate(10);
        RestRule blueRule = new RestRule();
        blueRule.setTriggerPolicy("percent");
        blueRule.setRestItems(Collections.singletonList(tenPercent));
        blueRule.setTags(Collections.singletonList("blue"));
        // Assigning replaces the whole static rule list, so every later match in this JVM sees
        // exactly these two rules.
        TrafficConstants.HTTP_RULES = Arrays.asList(grayRule, blueRule);

        Map<String, List<String>> headers = new HashMap<>();
        headers.put("x-user", Collections.singletonList("alice"));
        TrafficContext context = new TrafficContext()
                .setPath("/orders/42")
                .setQueryParams(HttpParamParser.parseQuery2Map("lang=en"))
                .setHeaders(headers);
        // The request carries x-user alice on a path that fits /orders/{id}, the same shape under
        // which TrafficContextMatchTest gets the content rule's tag and leaves the percent rule
        // unused.
        List<Tag> tags = new TrafficContextMatch().trafficContextToMatchTag(context);
        System.out.println("tags: " + tags);

        List<Instance> instances = new ArrayList<>();
        instances.add(instance("order-1", "zone-a", null));
        instances.add(instance("order-2", "zone-b", null));
        instances.add(instance("order-3", "zone-a", "gray"));
        instances.add(instance("order-4", "zone-b", "gray"));
        // Tags come back highest priority first, so index 0 is the strongest; with no tag at all
        // the default tag is routed.
        String tag = tags.isEmpty() ? TrafficConstants.DEFAULT_TAG : tags.get(0).getName();
        List<Instance> tagged = new TrafficRouter().route(tag, Collections.singleton("gray"), instances);
        System.out.println("route " + tag + ": " + tagged);

        LocalityAppConfig locality = new LocalityAppConfig();
        locality.setEnabled(true);
        LocalityConfigUtil.setConfig("order-service", locality);
        System.out.println("zone-a: " + new LocalityRouter().route("zone-a", tagged));
    }

    private static Instance instance(String host, String zone, String grayTag) {
        Instance instance = new Instance();
        instance.setAppId("order-service");
        instance.setHost(host);
        instance.setPort(8080);
        Map<String, String> metadata = new HashMap<>();
        metadata.put(TrafficConfig.ZONE_KEY, zone);
        instance.setMetadata(metadata);
        if (grayTag != null) {
            // Only gray instances get an env entry; order-1 and order-2 carry zone metadata alone.
            instance.setGrayEnvs(Collections.singletonList(new EnvInfo(grayTag, 100, "custom", "tag")));
        }
        return instance;
    }
}
