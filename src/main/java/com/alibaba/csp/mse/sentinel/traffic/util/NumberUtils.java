package com.alibaba.csp.mse.sentinel.traffic.util;

/**
 * 数字解析工具
 */
public class NumberUtils {

    /**
     * 解析整数
     *
     * @param value        字符串
     * @param defaultValue 默认值
     * @return 解析出的整数，不是整数时为默认值
     */
    public static int parseInteger(String value, int defaultValue) {
        // Null, blank or non-integer text such as "7.5" gives defaultValue.
        return org.apache.commons.lang3.math.NumberUtils.toInt(value, defaultValue);
    }

    /**
     * 解析浮点数
     *
     * @param value        字符串
     * @param defaultValue 默认值
     * @return 解析出的数字，不是数字时为默认值
     */
    public static double parseDouble(String value, double defaultValue) {
        // Null or unparsable text gives defaultValue.
        return org.apache.commons.lang3.math.NumberUtils.toDouble(value, defaultValue);
    }
}
