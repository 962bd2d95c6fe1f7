/*
 * Checks a single dependency config and throws IllegalArgumentException at the first rule it
 * breaks. The version must be null or 2, and processId, a non-blank date expression and an align
 * strategy are required. After that the strategy decides the rest: CURRENT_DAY needs nothing more,
 * RECENT_N_DAYS needs a positive recentDays, and every other strategy needs an upstream cycle.
 * Aggregation and failure policy are not checked.
 */
package com.rallavex.tse.tasks.dependent;

import java.util.Objects;

/**
 * 工作流依赖配置校验
 */
final class ProcessDependencyConfigValidator {
    private static final int CONFIG_VERSION_CROSS_CYCLE = 2;

    private ProcessDependencyConfigValidator() {
    }

    /**
     * 校验依赖配置
     *
     * @param config 单条依赖配置
     */
    static void validate(ProcessDateInstanceDependenceConfig config) {
        // A null version passes as well as 2; for example, version 1 throws here.
        if (Objects.nonNull(config.getConfigVersion())
                && !Objects.equals(config.getConfigVersion(), CONFIG_VERSION_CROSS_CYCLE)) {
            throw new IllegalArgumentException(String.format("不支持的依赖配置版本: %s", config.getConfigVersion()));
        }
        if (Objects.isNull(config.getProcessId())) {
            throw new IllegalArgumentException("依赖工作流不能为空");
        }
        if (Objects.isNull(config.getInstanceBizDate())
                || config.getInstanceBizDate().trim().isEmpty()) {
            throw new IllegalArgumentException("依赖日期表达式不能为空");
        }
        if (Objects.isNull(config.getAlignStrategy())) {
            throw new IllegalArgumentException("依赖日期对齐策略不能为空");
        }
        // CURRENT_DAY returns early, so recentDays and cycle may be left unset for it.
        if (Objects.equals(config.getAlignStrategy(), DateAlignStrategy.CURRENT_DAY)) {
            return;
        }
        if (Objects.equals(config.getAlignStrategy(), DateAlignStrategy.RECENT_N_DAYS)) {
            if (Objects.isNull(config.getRecentDays()) || config.getRecentDays() <= 0) {
                throw new IllegalArgumentException("最近 N 天依赖的 recentDays 必须大于 0");
            }
            return;
        }
        // This check is reached for every strategy other than CURRENT_DAY and RECENT_N_DAYS, such
        // as LAST_WEEK or CURRENT_MONTH.
        if (Objects.isNull(config.getCycle())) {
            throw new IllegalArgumentException("跨周期依赖的上游周期不能为空");
        }
    }
}
