/*
 * Holds one condition of a RestRule: where to read a value, under which key, and how to test it.
 * Every field is plain mutable state stored as given, so a zero divisor or a null list is kept
 * without complaint.
 */
package com.alibaba.csp.mse.sentinel.traffic.config;

import java.util.List;

/**
 * 路由规则中的一个条件项
 */
public class RestItem {
    /**
     * 取值位置：param、header、cookie、body
     */
    private String       type;
    /**
     * Key looked up at the location named by type, such as a header or cookie name.
     */
    private String       name;
    /**
     * 匹配方式：list、mod、rawvalue、regexp、deterministic_proportional_steaming_division
     */
    private String       operator;
    /**
     * Comparison used by mod and rawvalue; CanaryUtilTest uses ==, !=, >=, <, >, <= and in.
     */
    private String       cond;
    /**
     * Value compared against for rawvalue, or the pattern for regexp.
     */
    private String       datum;
    /**
     * Allowed values for list, and for rawvalue when cond is in.
     */
    private List<String> nameList;
    /**
     * With mod, CanaryUtilTest expects 17 to match divisor 10, remainder 7 and cond ==, since 17
     * mod 10 is 7.
     */
    private int          divisor;
    private int          remainder;
    /**
     * 百分比规则的比例（0~100）
     */
    private int          rate;
    /**
     * 精确到两位小数的比例，大于 0 时优先于 rate
     */
    private Double       preciseRate;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getCond() {
        return cond;
    }

    public void setCond(String cond) {
        this.cond = cond;
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public List<String> getNameList() {
        return nameList;
    }

    public void setNameList(List<String> nameList) {
        this.nameList = nameList;
    }

    public int getDivisor() {
        return divisor;
    }

    public void setDivisor(int divisor) {
        this.divisor = divisor;
    }

    public int getRemainder() {
        return remainder;
    }

    public void setRemainder(int remainder) {
        this.remainder = remainder;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public Double getPreciseRate() {
        return preciseRate;
    }

    public void setPreciseRate(Double preciseRate) {
        this.preciseRate = preciseRate;
    }

    @Override
    public String toString() {
        return "RestItem{" + "type='" + type + '\'' + ", name='" + name + '\'' + ", operator='" + operator + '\''
                + ", cond='" + cond + '\'' + ", datum='" + datum + '\'' + ", nameList=" + nameList + ", divisor="
                + divisor + ", remainder=" + remainder + ", rate=" + rate + ", preciseRate=" + preciseRate + '}';
    }
}
