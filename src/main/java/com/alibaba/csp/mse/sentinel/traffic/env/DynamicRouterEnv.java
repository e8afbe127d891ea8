/*
 * Carries one dynamic env rule as plain mutable fields and holds no matching logic of its own.
 * Every field stays null until it is set, so readers must allow for a rule with no strategy, type
 * or env.
 */
package com.alibaba.csp.mse.sentinel.traffic.env;

/**
 * 动态路由环境规则：变量 name 的值按 strategy 与 val 比较成立时，实例带上标签 env
 */
public class DynamicRouterEnv {
    private String      name;
    private String      val;
    private EnvType     type;
    private EnvStrategy strategy;
    private String      env;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public EnvType getType() {
        return type;
    }

    public void setType(EnvType type) {
        this.type = type;
    }

    public EnvStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(EnvStrategy strategy) {
        this.strategy = strategy;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}
