package com.rallavex.starmap.core.model;

import java.util.Map;

import lombok.Data;

/**
 * Stands in for the scheduling engine's context of one task run.
 */
@Data
public class TaskExecutionContext {

	private TaskInstance taskInstance;

	/**
	 * 任务数据JSON
	 */
	private String taskData;

	private Map<String, Object> systemParams;
}
