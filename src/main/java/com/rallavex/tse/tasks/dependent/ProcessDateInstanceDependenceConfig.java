package com.rallavex.tse.tasks.dependent;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 依赖工作流日期实例配置
 */
@Data
@NoArgsConstructor
public class ProcessDateInstanceDependenceConfig {
    /**
     * 被依赖的上游工作流 ID
     */
    private Long processId;

    /**
     * 依赖日期表达式，基于当前实例的系统时间解析为基准日期
     */
    private String instanceBizDate;

    /**
     * 依赖配置版本，为空或为 2（跨周期依赖配置）
     */
    private Integer configVersion;

    /**
     * 上游工作流的调度周期，跨周期依赖时用于划分依赖时间窗口
     */
    private ScheduleCycle cycle;

    /**
     * 日期对齐策略，决定依赖的上游实例所在的时间范围
     */
    private DateAlignStrategy alignStrategy;

    /**
     * 最近 N 天策略下的天数
     */
    private Integer recentDays;

    /**
     * 窗口内上游实例的聚合策略，为空时按 ANY_SUCCESS 处理
     */
    private InstanceAggregation aggregation;
    /**
     * 上游实例失败或停止时的处理策略；WAIT_UNTIL_TIMEOUT 时继续等待，否则置为失败
     */
    private FailurePolicy failurePolicy;
}
