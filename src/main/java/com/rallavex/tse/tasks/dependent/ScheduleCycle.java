/*
 * Upstream schedule period; only DAILY changes how windows are split.
 */
package com.rallavex.tse.tasks.dependent;

/**
 * 调度周期类型
 */
public enum ScheduleCycle {
    DAILY,
    WEEKLY,
    MONTHLY
}
