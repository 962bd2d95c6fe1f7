/*
 * Filters added instances by process id, inclusive creation-time range and status, capped at the
 * page size.
 */
package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stands in for the scheduling engine's store of workflow instances, kept in memory.
 */
public class TaskProcessInstanceService {

	private final List<TaskProcessInstance> instances = new CopyOnWriteArrayList<>();

	public void add(TaskProcessInstance instance) {
		instances.add(instance);
	}

	public Page<TaskProcessInstance> pageTask(Page<TaskProcessInstance> page, PageProcessInstanceQuery query) {
		page.setRecords(instances.stream()
				.filter(instance -> Objects.equals(instance.getProcessId(), query.getProcessId())
						&& !instance.getGmtCreate().before(query.getGteGmtCreate())
						&& !instance.getGmtCreate().after(query.getLteGmtCreate())
						&& query.getInStatus().contains(instance.getStatus()))
				.limit(page.getSize())
				.collect(Collectors.toList()));
		return page;
	}
}
