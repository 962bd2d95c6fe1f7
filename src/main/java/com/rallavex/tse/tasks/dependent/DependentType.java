/*
 * Dependency kinds; the processor checks only PROCESS_DATE_INSTANCE_DEPENDENCE and lets any other
 * pass.
 */
package com.rallavex.tse.tasks.dependent;

/**
 * 依赖类型，依赖配置中，需要包含该类型标识
 */
public enum DependentType {

	/**
	 * 工作流时间实例依赖
	 */
	PROCESS_DATE_INSTANCE_DEPENDENCE,
	;

}
