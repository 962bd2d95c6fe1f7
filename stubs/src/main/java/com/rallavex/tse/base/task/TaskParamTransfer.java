package com.rallavex.tse.base.task;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stands in for the scheduling engine's holder of a task run's parameters.
 */
@Getter
@AllArgsConstructor
public class TaskParamTransfer {

	/**
	 * 系统参数，"system.datetime" 为实例调度时间
	 */
	private final Map<String, Object> systemParams;
}
