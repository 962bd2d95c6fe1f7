package com.rallavex.tse.base.task;

import com.alibaba.fastjson.JSON;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.core.model.data.BaseTaskData;

import java.lang.reflect.ParameterizedType;

/**
 * Stands in for the scheduling engine's base processor: parses the task's JSON data into the subclass's data type.
 */
public abstract class DataBasedTaskProcessor<T extends BaseTaskData> {

	@SuppressWarnings("unchecked")
	private final Class<T> dataType =
			(Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

	public ExecutionResult execute(TaskExecutionContext ctx) {
		T data = JSON.parseObject(ctx.getTaskData(), dataType);
		return executeTask(ctx, data, new TaskParamTransfer(ctx.getSystemParams()));
	}

	protected abstract ExecutionResult executeTask(TaskExecutionContext ctx, T data, TaskParamTransfer paramTransfer);
}
