/*
 * Works out which routing tags this running instance carries, from configured rules and from its
 * surroundings. parseEnv tests each DynamicRouterEnv with checkWithStrategy, then adds tags from
 * the shared TrafficConstants.GLOBAL_TAG, from system parameters, from the deploy version and from
 * the pod annotation canary version, each wrapped in an EnvInfo. GLOBAL_TAG is filled by
 * parseTagFromDownwardFile from the pod label and annotation files, and tagFileModifyTime records
 * the newest file time so files are read again only when one changes. getLocalEnv is a separate
 * lookup that returns the first single tag found, in a fixed order of sources.
 */
package com.alibaba.csp.mse.sentinel.traffic.env;

import com.alibaba.csp.mse.sentinel.traffic.config.TrafficConstants;
import com.alibaba.csp.mse.sentinel.traffic.config.TrafficPriority;
import com.alibaba.csp.mse.sentinel.traffic.log.TrafficLogger;
import com.alibaba.csp.mse.sentinel.traffic.util.NumberUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.StringUtils;
import com.alibaba.csp.mse.sentinel.traffic.util.TrafficUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class EnvUtils {

    private static final String ALIYUN_SERVICE_TAG = "alicloud.service.tag";
    /**
     * Underscore form of the tag key, tried by the annotation and label readers only when the
     * dotted key is absent.
     */
    private static final String ALIYUN_SERVICE_TAG_FLAT = "alicloud_service_tag";
    private static final String ALIYUN_SERVICE_VERSION = "alicloud.service.version";
    /**
     * Both pod files are read with Properties.load, so each key=value line becomes one entry and
     * any quotes around a value stay in it until they are stripped here.
     */
    private static final String POD_LABEL_FILE = "/etc/podinfo/labels";
    private static final String POD_ANNOTATION_FILE = "/etc/podinfo/annotations";
    private static final String K8S_POD_LABEL_KEY = "k8s-pod-label";
    private static final String K8S_POD_CANARY_KEY = "k8s-canary-version";

    /**
     * Set after the first parseEnv call has run parseTagFromDownwardFile, so later parseEnv calls
     * reuse GLOBAL_TAG without reading the files.
     */
    private static final AtomicBoolean init = new AtomicBoolean(false);
    /**
     * Newest lastModified seen across the label and annotation files; the start value of -1 lets
     * any existing file trigger the first read.
     */
    private static volatile long tagFileModifyTime = -1;
    /**
     * Annotation key whose non-empty value is taken as the tag at once; keys with CANARY_PREFIX
     * are scanned only when it is missing or empty.
     */
    private static final String CANARY_KV = "opensergo.io/canary";
    private static final String CANARY_PREFIX = "opensergo.io/canary-";

    /**
     * Builds the list in a fixed order: matched custom rules, GLOBAL_TAG entries, system-parameter
     * tags, the deploy version, then the annotation canary version. A source that is null or empty
     * adds nothing, so the result may be empty. An EnvType other than ENV or PROPERTY, including
     * null, throws IllegalArgumentException.
     */
    public static List<EnvInfo> parseEnv(List<DynamicRouterEnv> envList) {
        ArrayList<EnvInfo> envs = new ArrayList<EnvInfo>();
        //Parsed dynamic router rules
        for (DynamicRouterEnv env : envList) {
            // A variable or property that is unset or blank makes checkWithStrategy return false,
            // so such a rule never matches, even under BLACK_LIST.
            boolean checkEnv = false;
            //environmental variables
            if (env.getType() == EnvType.ENV) {
                checkEnv = checkWithStrategy(env.getVal(), System.getenv(env.getName()), env.getStrategy());
            } else if (env.getType() == EnvType.PROPERTY) {
                //java attribute variables, java -Dcanaryversion=100
                checkEnv = checkWithStrategy(env.getVal(), System.getProperty(env.getName()), env.getStrategy());
            } else {
                throw new IllegalArgumentException("not support env type: " + env.getType());
            }
            // A matched rule contributes its env value as the tag, not the val it was compared
            // with.
            if (checkEnv) {
                envs.add(new EnvInfo(env.getEnv(), TrafficPriority.ENV_MATCHED_TAG.getValue(), "custom", "tag"));
            }
        }

        //Parsing EDAS version environment variables and service labels
        String edasEnv = parseEDASEnv();
        String k8sTag = null;
        String k8sLabelTag = null;
        // The pod files are read only on the first call; a later change to them is not picked up
        // through this method.
        if (!init.get()) {
            parseTagFromDownwardFile();
            init.compareAndSet(false, true);
        }
        // GLOBAL_TAG is read again on every call, so any value written by updateTag shows up in
        // the next result.
        k8sTag = TrafficConstants.GLOBAL_TAG;
        String ecsTag = parseServiceTagFromSystemProperties();
        String canaryVersion = parsePodCanaryVersion();

        // The set drops duplicate tags, so GLOBAL_TAG "gray,gray" adds one entry, but its
        // iteration order is unspecified.
        Set<String> k8sInfo = new HashSet<String>();
        if (k8sTag != null && !StringUtils.isEmpty(k8sTag)) {
            if (k8sTag.contains(",")) {
                k8sInfo.addAll(Arrays.asList(k8sTag.split(",")));
            } else {
                k8sInfo.add(k8sTag);
            }
        }
        if (k8sLabelTag != null && !StringUtils.isEmpty(k8sLabelTag)) {
            if (k8sLabelTag.contains(",")) {
                k8sInfo.addAll(Arrays.asList(k8sLabelTag.split(",")));
            } else {
                k8sInfo.add(k8sLabelTag);
            }
        }
        for (String k8sT : k8sInfo) {
            //k8s
            envs.add(new EnvInfo(k8sT, TrafficPriority.ENV_MATCHED_TAG.getValue(), K8S_POD_LABEL_KEY, "tag"));
        }
        // A comma list such as "a,b" yields two EnvInfo entries; unlike the pod tags these are not
        // de-duplicated.
        if (ecsTag != null && !StringUtils.isEmpty(ecsTag)) {
            //ecs
            if (ecsTag.contains(",")) {
                for (String singleTag : ecsTag.split(",")) {
                    envs.add(new EnvInfo(singleTag, TrafficPriority.ENV_MATCHED_TAG.getValue(), "sys-label", "tag"));
                }
            } else {
                envs.add(new EnvInfo(ecsTag, TrafficPriority.ENV_MATCHED_TAG.getValue(), "sys-label", "tag"));
            }
        }

        // The deploy version gets the fixed priority -99 and the kind "canary", instead of
        // ENV_MATCHED_TAG.
        if (edasEnv != null && !StringUtils.isEmpty(edasEnv)) {
            //edas
            envs.add(new EnvInfo(edasEnv, -99, "edas-canary", "canary"));
        }
        if (canaryVersion != null && !StringUtils.isEmpty(canaryVersion)) {
            //k8s
            envs.add(new EnvInfo(canaryVersion, TrafficPriority.ENV_MATCHED_TAG.getValue(), K8S_POD_CANARY_KEY, "canary"));
        }
        TrafficLogger.warn("parse micro service env success, {}", envs);
        return envs;
    }

    /**
     * Returns null both when the path does not exist and when File or exists() throws, so callers
     * only need a null check.
     */
    private static File openFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            return file;
        } catch (Throwable e) {
            TrafficLogger.error("read file error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Loads both pod files into one Properties and stores the derived tag in GLOBAL_TAG, but only
     * when either file is newer than tagFileModifyTime. If neither file exists, the time stays
     * unchanged and GLOBAL_TAG keeps its old value.
     */
    public static void parseTagFromDownwardFile() {
        File labelFile = openFile(POD_LABEL_FILE);
        File annotationFile = openFile(POD_ANNOTATION_FILE);

        // The new time is the largest of the stored time and both files' lastModified, e.g. stored
        // -1, annotations 500, labels 700 gives 700.
        long newFileModifyTime = tagFileModifyTime;
        try {
            if (annotationFile != null && newFileModifyTime < annotationFile.lastModified()) {
                newFileModifyTime = annotationFile.lastModified();
            }
        } catch (Throwable e) {
            TrafficLogger.error("read annotations file error: " + e.getMessage());
        }

        try {
            if (labelFile != null && newFileModifyTime < labelFile.lastModified()) {
                newFileModifyTime = labelFile.lastModified();
            }
        } catch (Throwable e) {
            TrafficLogger.error("read labels file error: " + e.getMessage());
        }

        try {
            if (tagFileModifyTime < newFileModifyTime) {
                Properties properties = new Properties();
                if (annotationFile != null) {
                    try (FileReader fr = new FileReader(annotationFile)) {
                        properties.load(fr);
                    }
                }
                // Labels load after annotations into the same Properties, so a key present in both
                // files takes its label value.
                if (labelFile != null) {
                    try (FileReader fr = new FileReader(labelFile)) {
                        properties.load(fr);
                    }
                }

                updateTag(newFileModifyTime, properties);
            }
        } catch (Throwable e) {
            TrafficLogger.error("parse labels/annotations file error: " + e.getMessage());
        }
    }

    /**
     * The time is stored before the tag is computed, so the files count as read once this runs.
     */
    private static void updateTag(long newFileModifyTime, Properties properties) {
        tagFileModifyTime = newFileModifyTime;
        TrafficConstants.GLOBAL_TAG = getTag(properties);
    }
    /**
     * Picks the tag by precedence: the CANARY_KV value, else a CANARY_PREFIX key whose suffix
     * equals its value, else the ALIYUN_SERVICE_TAG value, else "". E.g.
     * opensergo.io/canary-gray=gray with no CANARY_KV gives "gray"; a value of "base" in quotes
     * ends as "_base".
     */
    private static String getTag(Properties properties) {
        // get pre canary tag
        String newTag = properties.getProperty(CANARY_KV, "");
        if (StringUtils.isEmpty(newTag)) {
            for (Object keyObject : properties.keySet()) {
                String key = keyObject.toString();
                // parse postfix
                if (StringUtils.startsWith(key, CANARY_PREFIX)) {
                    String tagKey = StringUtils.removeStart(key, CANARY_PREFIX);
                    String tagValue = properties.getProperty(key);
                    // If several prefixed keys match, the last one in key iteration order wins,
                    // and that order is unspecified.
                    if (StringUtils.equals(tagKey, tagValue)) {
                        newTag = tagValue;
                    }
                }
            }
        }
        if (StringUtils.isEmpty(newTag)) {
            newTag = properties.getProperty(ALIYUN_SERVICE_TAG, "");
        }
        // strip quotes around the value
        if (StringUtils.contains(newTag, "\"")) {
            newTag = StringUtils.replace(newTag, "\"", "");
        }
        // inner rule: base tag should be `_base`
        if (StringUtils.equals(newTag, "base")) {
            newTag = "_base";
        }
        return newTag;
    }
    /**
     * Returns the ALIYUN_SERVICE_VERSION annotation with quotes removed, or null when the file or
     * the key is absent.
     */
    private static String parsePodCanaryVersion() {
        File file = new File(POD_ANNOTATION_FILE);
        if (!file.exists()) {
            TrafficLogger.warn("pod info annotation file not exists");
            return null;
        }
        Properties properties = new Properties();
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            properties.load(fr);
        } catch (IOException e) {
            TrafficLogger.error("pod info annotation read error: {}", e.getMessage());
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable e) {
                    //ignore
                }
            }
        }
        Map<String, String> propertiesMap = parseProperties(properties);
        TrafficLogger.warn("[parsePodCanaryVersion]parse pod info annotations success,properties {}", propertiesMap);
        String canaryVersion = propertiesMap.get(ALIYUN_SERVICE_VERSION);
        if (canaryVersion == null) {
            return null;
        }
        TrafficLogger.warn("[parsePodCanaryVersion]parse canary version success,canary version {}" , canaryVersion);
        if (canaryVersion.contains("\"")) {
            return canaryVersion.replace("\"", "");
        }
        return canaryVersion;
    }

    /**
     * Copies the entries into a HashMap with double quotes removed from keys; a key that is empty
     * after stripping is skipped. Null input gives null.
     */
    private static Map<String, String> parseProperties(Properties properties) {
        if (properties == null) {
            return null;
        }
        Enumeration<Object> keys = properties.keys();
        Map<String, String> propertiesMap = new HashMap<String, String>();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.contains("\"")) {
                key = key.replace("\"", "");
            }
            if (!StringUtils.isEmpty(key)) {
                String value = properties.getProperty(key);
                if (value.contains("\"")) {
                    value = value.replace("\"", "");
                    propertiesMap.put(key, value);
                }
            }
        }
        TrafficLogger.warn("[parseProperties]parse properties success,propertiesMap {}",propertiesMap);
        return propertiesMap;
    }

    /**
     * A blank or whitespace-only parameter gives null; any other value is returned untrimmed, e.g.
     * " a " stays " a ".
     */
    public static String parseServiceTagFromSystemProperties() {
        String tag = TrafficUtil.getSystemParameter(ALIYUN_SERVICE_TAG, "");
        if (!"".equals(tag.trim())) {
            return tag;
        }
        return null;
    }

    /**
     * Reads the annotation file afresh on each call, with no caching and no use of
     * tagFileModifyTime.
     */
    public static String parseServiceTagFromAnnotations() {
        File file = new File(POD_ANNOTATION_FILE);
        if (!file.exists()) {
            TrafficLogger.warn("pod info annotation file not exists");
            return null;
        }
        Properties properties = new Properties();
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            properties.load(fr);
        } catch (IOException e) {
            TrafficLogger.error("service tag read error: {}", e.getMessage());
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable e) {
                    //ignore
                }
            }
        }
        Map<String, String> propertiesMap = parseProperties(properties);
        TrafficLogger.warn("[parseServiceTagFromAnnotations]parse pod info annotations success,properties {}",propertiesMap);
        String serviceTag = propertiesMap.get(ALIYUN_SERVICE_TAG);
        // The dotted key takes precedence; the underscore key is tried only when the dotted one is
        // absent.
        if (serviceTag == null) {
            serviceTag = propertiesMap.get(ALIYUN_SERVICE_TAG_FLAT);
            if (serviceTag == null) {
                return null;
            }
            TrafficLogger.warn("parse service tag alicloud_service_tag success,service tag {}",serviceTag);
        } else {
            TrafficLogger.warn("parse service tag alicloud.service.tag success,service tag {}",serviceTag);
        }
        if (serviceTag.contains("\"")) {
            serviceTag = serviceTag.replace("\"", "");
        }
        // base tag counts as no tag
        if (StringUtils.equals(serviceTag, "base")) {
            return null;
        }
        return serviceTag;
    }

    /**
     * Same lookup and "base" handling as parseServiceTagFromAnnotations, applied to the pod label
     * file.
     */
    private static String parseServiceTagFromLabels() {
        File file = new File(POD_LABEL_FILE);
        if (!file.exists()) {
            TrafficLogger.warn("pod info label file not exists");
            return null;
        }
        Properties properties = new Properties();
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            properties.load(fr);
        } catch (IOException e) {
            TrafficLogger.error("[parseServiceTagFromLabels]service tag read error: {}", e.getMessage());
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable e) {
                    //ignore
                }
            }
        }
        Map<String, String> propertiesMap = parseProperties(properties);
        TrafficLogger.warn("[parseServiceTagFromLabels]parse pod info labels success,properties {}",propertiesMap);
        String serviceTag = propertiesMap.get(ALIYUN_SERVICE_TAG);
        if (serviceTag == null) {
            serviceTag = propertiesMap.get(ALIYUN_SERVICE_TAG_FLAT);
            if (serviceTag == null) {
                return null;
            }
            TrafficLogger.warn("parse service tag alicloud_service_tag success,service tag {}",serviceTag);
        } else {
            TrafficLogger.warn("parse service tag success,service tag {}",serviceTag);
        }
        if (serviceTag.contains("\"")) {
            serviceTag = serviceTag.replace("\"", "");
        }
        // base tag counts as no tag
        if (StringUtils.equals(serviceTag, "base")) {
            return null;
        }
        return serviceTag;
    }

    /**
     * The value is returned untrimmed; a blank or whitespace-only value gives null, so callers
     * treat it as absent.
     */
    public static String parseEDASEnv() {
        String deployVersion = TrafficUtil.getSystemParameter("ALIBABA_DEPLOY_VERSION", "");
        if (!"".equals(deployVersion.trim())) {
            return deployVersion;
        }
        return null;
    }

    /**
     * Returns false for a null or blank actual, under every strategy. List strategies split
     * expected on commas and compare exact strings: expected "1,2,3", actual "2" gives true for
     * WHITE_LIST and false for BLACK_LIST. Numeric strategies compare as doubles: expected "100",
     * actual "100" is true for GREATER_THAN (>=) and false for GREATER (>).
     */
    public static boolean checkWithStrategy(String expected, String actual, EnvStrategy strategy) {
        if (actual == null || "".equals(actual.trim())) {
            return false;
        }

        // Nothing is trimmed, so expected "a, b" does not contain actual "b", because the second
        // element is " b".
        if (strategy == EnvStrategy.BLACK_LIST) {
            return !Arrays.asList(expected.split(",")).contains(actual);
        } else if (strategy == EnvStrategy.WHITE_LIST) {
            return Arrays.asList(expected.split(",")).contains(actual);
        } else if (strategy == EnvStrategy.EQUAL) {
            return expected.equals(actual);
        }

        // Both values must parse as doubles before any numeric comparison; otherwise the mismatch
        // is logged and the result is false instead of an exception.
        try {
            Double.parseDouble(actual);
            Double.parseDouble(expected);
        } catch (NumberFormatException e) {
            TrafficLogger.error("actual or expected is not valid: {}, {}", actual, expected);
            return false;
        }

        double result = NumberUtils.parseDouble(actual, 0.0D);
        if (strategy == EnvStrategy.GREATER) {
            return result > NumberUtils.parseDouble(expected, 0.0D);
        } else if (strategy == EnvStrategy.LESS) {
            return result < NumberUtils.parseDouble(expected, 0.0D);
        } else if (strategy == EnvStrategy.GREATER_THAN) {
            return result >= NumberUtils.parseDouble(expected, 0.0D);
        } else if (strategy == EnvStrategy.LESS_THAN) {
            return result <= NumberUtils.parseDouble(expected, 0.0D);
        } else {
            // Every EnumStrategy constant is handled above, so only a null strategy reaches this,
            // and only when both values are numeric.
            throw new IllegalArgumentException("not support env strategy: " + strategy);
        }
    }

    /**
     * Returns the first tag found, checking annotations, then labels, then the system parameter,
     * then the deploy version; gives null if none has one. A "base" tag in a pod file is skipped
     * as absent.
     */
    public static String getLocalEnv() {
        String k8sLabel = parseServiceTagFromAnnotations();
        if (k8sLabel != null) {
            return k8sLabel.replace("\"", "");
        }
        k8sLabel = parseServiceTagFromLabels();
        if (k8sLabel != null) {
            return k8sLabel.replace("\"", "");
        }
        String grayEnv = parseServiceTagFromSystemProperties();
        if (grayEnv != null) {
            return grayEnv;
        }
        return parseEDASEnv();
    }
}
