/*
 * Lombok-generated data holder for a dependency task's settings, read by DependentTaskProcessor:
 * the recheck interval, the dependency type, the wait timeout with its behavior, and the raw JSON
 * config that is parsed into ProcessDateInstanceDependenceConfig.
 */
package com.rallavex.tse.tasks.dependent;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.tse.core.model.data.BaseTaskData;

import lombok.Data;

@Data
public class DependentTaskData extends BaseTaskData { // 依赖节点执行数据

	private static final long serialVersionUID = 8914865038095404419L;

	/**
	 * 检查依赖结果时间轮询时间
	 */
	private Long checkDependentPollingTime;
	/**
	 * 依赖类型
	 */
	private DependentType dependentType;

	/**
	 * 依赖等待超时时间。-1标识 永不过期
	 */
	private Long waitTimeout;

	/**
	 * 依赖等待超时行为。
	 */
	private DependentWaitTimeoutBehavior timeoutBehavior;

	/**
	 * 当依赖类型为：工作流时间实例依赖
	 * {@link DependentType#PROCESS_DATE_INSTANCE_DEPENDENCE}
	 * 依赖配置数据JSON格式。对应
	 * {@link ProcessDateInstanceDependenceConfig}
	 */
	private JSONObject dependentConfig;

}
