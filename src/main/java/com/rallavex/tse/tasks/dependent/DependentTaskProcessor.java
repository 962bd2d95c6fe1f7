/*
 * Checks whether instances of another workflow exist for a business date or date range, and turns
 * the finding into success, failure or a hang-up that asks to be called back later. executeTask
 * first applies the wait timeout, measured from the task instance start, and then parses the JSON
 * config. Legacy configs and plain current-day configs take a single-day status lookup. All others
 * build a plan of windows, and each window is queried and evaluated in turn. checkComplete repeats
 * the same path on every callback, and the processor keeps no state of its own between checks.
 */
package com.rallavex.tse.tasks.dependent;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.base.task.DataBasedTaskProcessor;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 依赖节点processor
 */
@Component
public class DependentTaskProcessor extends DataBasedTaskProcessor<DependentTaskData> {

	private static final Logger log = LoggerFactory.getLogger(DependentTaskProcessor.class);

	/**
	 * Task type key that this processor returns from supportTaskType.
	 */
	public static final String DEPENDENT = "DEPENDENT";

	/**
	 * Each window query asks for a single page of at most 100 instances.
	 */
	private static final int DEFAULT_QUERY_PAGE_SIZE = 100;

	/**
	 * Query filter: instances in any other status are never returned, so a window that holds only
	 * such instances is treated as empty.
	 */
	private static final List<Byte> DEPENDENT_INSTANCE_STATUSES =
			Arrays.asList(ProcessInstanceStatus.COMPLETE.getValue(), ProcessInstanceStatus.EXECUTING.getValue(),
					ProcessInstanceStatus.FAILED.getValue(), ProcessInstanceStatus.STOPPED.getValue());

	@Resource
	public TaskProcessInstanceService taskProcessInstanceService;

	/**
	 * Returns true for every context.
	 */
	public boolean parallel(TaskExecutionContext tec) {
		return true;
	}

	/**
	 * Timeout handling runs before any dependency lookup, so an expired wait never queries
	 * instances. Example: waitTimeout 600000 with the task started 700000 ms ago gives 700000 >
	 * 600000, and the task ends according to timeoutBehavior.
	 */
	@Override
	protected ExecutionResult executeTask(TaskExecutionContext ctx, DependentTaskData dependentTaskData, TaskParamTransfer paramTransfer) {

		DependentType dependentType = dependentTaskData.getDependentType();

		Date startTime = ctx.getTaskInstance().getStartTime();
		if (Objects.nonNull(dependentTaskData.getWaitTimeout()) && dependentTaskData.getWaitTimeout() != -1) {
			long waitTime = System.currentTimeMillis() - startTime.getTime();
			if (waitTime > dependentTaskData.getWaitTimeout()) {

				log.info("依赖任务等待超时,当前已等待:{}ms,超时时间:{}ms,超时行为:{}",
						waitTime, dependentTaskData.getWaitTimeout(), dependentTaskData.getTimeoutBehavior());
				if (Objects.nonNull(dependentTaskData.getTimeoutBehavior())) {
					DependentWaitTimeoutBehavior timeoutBehavior = dependentTaskData.getTimeoutBehavior();
					switch (timeoutBehavior) {
						case FAIL: return ExecutionResult.failed().errorMsg("Wait Timeout").build();
						case CONTINUE: return ExecutionResult.success().build();
						default: break;
					}
				}
				// A null behavior, or any value the switch does not handle, ends the wait as
				// success, the same as CONTINUE.
				return ExecutionResult.success().build();
			}
		}

		// Any other type, null included, is logged and passes as success instead of blocking the
		// task.
		if (Objects.equals(dependentType, DependentType.PROCESS_DATE_INSTANCE_DEPENDENCE)) {
			return checkProcessInstanceDependent(ctx, dependentTaskData, paramTransfer);
		} else {
			log.warn("不支持此依赖配置");
			return ExecutionResult.success().build();
		}


	}

	/**
	 * Order matters here. An empty config fails at once, and legacy configs go to the single-day
	 * check before validation, so they are never validated. A current-day config is
	 * short-circuited only after it passes validation. Any RuntimeException from parsing,
	 * validation, plan building or querying becomes a failed result that carries the exception
	 * message.
	 */
	private ExecutionResult checkProcessInstanceDependent(TaskExecutionContext ctx, DependentTaskData dependentTaskData,
			TaskParamTransfer paramTransfer) {
		try {
			// 校验依赖配置信息
			if (Objects.isNull(dependentTaskData.getDependentConfig())) {
				return ExecutionResult.failed().errorMsg("依赖配置为空").build();
			}
			ProcessDateInstanceDependenceConfig processDateInstanceDependenceConfig =
					dependentTaskData.getDependentConfig().toJavaObject(ProcessDateInstanceDependenceConfig.class);
			if (Objects.isNull(processDateInstanceDependenceConfig)) {
				return ExecutionResult.failed().errorMsg("依赖配置为空").build();
			}

			if (isLegacyConfig(processDateInstanceDependenceConfig)) {
				return checkLegacySingleDayDependent(dependentTaskData, paramTransfer, processDateInstanceDependenceConfig);
			}
			ProcessDependencyConfigValidator.validate(processDateInstanceDependenceConfig);
			if (isCurrentDayStrategy(processDateInstanceDependenceConfig)) {
				return checkLegacySingleDayDependent(dependentTaskData, paramTransfer, processDateInstanceDependenceConfig);
			}

			ProcessDependencyPlan plan = ProcessDependencyPlanBuilder.build(processDateInstanceDependenceConfig, paramTransfer);
			DependenceCheckStatus result = evaluatePlan(plan, processDateInstanceDependenceConfig);

			return toExecutionResult(result, dependentTaskData);
		} catch (RuntimeException e) {
			log.warn("依赖配置检查失败", e);
			return ExecutionResult.failed().errorMsg(e.getMessage()).build();
		}
	}

	/**
	 * A config counts as legacy only when it has no version and none of the cross-cycle fields;
	 * setting a version or any one of those fields sends it through validation.
	 */
	private boolean isLegacyConfig(ProcessDateInstanceDependenceConfig config) {
		return Objects.isNull(config.getConfigVersion()) && !hasCrossCycleConfigFields(config);
	}

	/**
	 * CURRENT_DAY without aggregation or failure policy is handled like the legacy one-day check,
	 * and cycle and recentDays are not consulted on that path.
	 */
	private boolean isCurrentDayStrategy(ProcessDateInstanceDependenceConfig config) {
		return Objects.equals(config.getAlignStrategy(), DateAlignStrategy.CURRENT_DAY)
				&& Objects.isNull(config.getAggregation()) && Objects.isNull(config.getFailurePolicy());
	}

	private boolean hasCrossCycleConfigFields(ProcessDateInstanceDependenceConfig config) {
		return Objects.nonNull(config.getCycle())
				|| Objects.nonNull(config.getAlignStrategy())
				|| Objects.nonNull(config.getRecentDays())
				|| Objects.nonNull(config.getAggregation())
				|| Objects.nonNull(config.getFailurePolicy());
	}

	/**
	 * Looks up instances of the target process created within the single-day window built from the
	 * base date, then decides by a fixed status priority: EXECUTING, then COMPLETE, then FAILED,
	 * then STOPPED. Example: a day holding one COMPLETE and one EXECUTING instance hangs up,
	 * because EXECUTING is checked first; a day with no matching instance also hangs up.
	 */
	private ExecutionResult checkLegacySingleDayDependent(DependentTaskData dependentTaskData, TaskParamTransfer paramTransfer,
			ProcessDateInstanceDependenceConfig config) {
		Long processId = config.getProcessId();
		Date date = ProcessDependencyPlanBuilder.parseBaseDate(config.getInstanceBizDate(), paramTransfer);
		ProcessDependencyWindow window = ProcessDependencyPlanBuilder.buildSingleDayWindow(date);
		List<TaskProcessInstance> records = queryProcessInstances(processId, window.getStart(), window.getEnd());
		if (CollectionUtils.isNotEmpty(records)) {
			Map<Byte, List<TaskProcessInstance>> statusInstanceMap =
					StreamUtils.groupingByMap(records, TaskProcessInstance::getStatus);
			if (statusInstanceMap.containsKey(ProcessInstanceStatus.EXECUTING.getValue())) {
				List<TaskProcessInstance> executingInstances = statusInstanceMap.get(ProcessInstanceStatus.EXECUTING.getValue());
				log.info("工作流：{} 日期：{}  发现正在执行中的工作流实例：{} ", processId, date, executingInstances.get(0).getId());
				return hangUp(dependentTaskData);
			} else if (statusInstanceMap.containsKey(ProcessInstanceStatus.COMPLETE.getValue())) {
				List<TaskProcessInstance> completeInstances = statusInstanceMap.get(ProcessInstanceStatus.COMPLETE.getValue());
				log.info("工作流：{} 日期：{}  发现已完成的工作流实例：{} ", processId, date, completeInstances.get(0).getId());
				return ExecutionResult.success().build();
			} else if (statusInstanceMap.containsKey(ProcessInstanceStatus.FAILED.getValue())) {
				List<TaskProcessInstance> failedInstances = statusInstanceMap.get(ProcessInstanceStatus.FAILED.getValue());
				log.info("工作流：{} 日期：{}  发现失败的工作流实例：{} ", processId, date, failedInstances.get(0).getId());
				return ExecutionResult.failed().build();
			} else if (statusInstanceMap.containsKey(ProcessInstanceStatus.STOPPED.getValue())) {
				List<TaskProcessInstance> stoppedInstances = statusInstanceMap.get(ProcessInstanceStatus.STOPPED.getValue());
				log.info("工作流：{} 日期：{}  发现停止的的工作流实例：{} ", processId, date, stoppedInstances.get(0).getId());
				return ExecutionResult.failed().build();
			}
		}
		log.info("工作流：{} 日期：{} 没有已完成的工作流实例。 ", processId, date);
		return hangUp(dependentTaskData);
	}

	/**
	 * Windows are checked in plan order. The first FAILED window returns at once and later windows
	 * are not queried, while any WAITING window makes the overall result WAITING. Example:
	 * SUCCESS, WAITING, SUCCESS gives WAITING; an empty window list gives SUCCESS.
	 */
	private DependenceCheckStatus evaluatePlan(ProcessDependencyPlan plan, ProcessDateInstanceDependenceConfig config) {
		boolean waiting = false;
		for (ProcessDependencyWindow window : plan.getWindows()) {
			List<TaskProcessInstance> instances = queryProcessInstances(plan.getProcessId(), window.getStart(), window.getEnd());
			DependenceCheckStatus windowStatus = ProcessDependencyInstanceEvaluator.evaluateWindow(instances, config);
			if (Objects.equals(windowStatus, DependenceCheckStatus.FAILED)) {
				return DependenceCheckStatus.FAILED;
			}
			if (Objects.equals(windowStatus, DependenceCheckStatus.WAITING)) {
				waiting = true;
			}
		}
		return waiting ? DependenceCheckStatus.WAITING : DependenceCheckStatus.SUCCESS;
	}

	private ExecutionResult toExecutionResult(DependenceCheckStatus status, DependentTaskData dependentTaskData) {
		switch (status) {
			case SUCCESS:
				return ExecutionResult.success().build();
			case FAILED:
				return ExecutionResult.failed().build();
			// WAITING lands here and becomes a hang-up with a scheduled recheck.
			default:
				return hangUp(dependentTaskData);
		}
	}

	/**
	 * The bounds are on creation time and inclusive at both ends; a null page, or one without
	 * records, yields an empty list, so callers never receive null.
	 */
	private List<TaskProcessInstance> queryProcessInstances(Long processId, Date start, Date end) {
		PageProcessInstanceQuery processInstanceQuery = new PageProcessInstanceQuery();
		processInstanceQuery.setProcessId(processId);
		processInstanceQuery.setGteGmtCreate(start);
		processInstanceQuery.setLteGmtCreate(end);
		processInstanceQuery.setInStatus(DEPENDENT_INSTANCE_STATUSES);
		Page<TaskProcessInstance> page = new Page<>();
		page.setSize(DEFAULT_QUERY_PAGE_SIZE);
		Page<TaskProcessInstance> taskProcessInstancePage = taskProcessInstanceService.pageTask(page, processInstanceQuery);
		if (Objects.isNull(taskProcessInstancePage) || CollectionUtils.isEmpty(taskProcessInstancePage.getRecords())) {
			return Collections.emptyList();
		}
		return taskProcessInstancePage.getRecords();
	}

	/**
	 * Asks for a callback after checkDependentPollingTime, falling back to 60 when that field is
	 * null.
	 */
	private ExecutionResult hangUp(DependentTaskData dependentTaskData) {
		return ExecutionResult.hangUp()
				.shouldCallback(true, Optional.ofNullable(dependentTaskData.getCheckDependentPollingTime()).orElse(60L))
				.build();
	}

	/**
	 * Each callback reruns the inherited execute path, so the timeout and the dependency checks
	 * are evaluated afresh every time.
	 */
	public ExecutionResult checkComplete(TaskExecutionContext tec) {
		return execute(tec);
	}

	public Set<String> supportTaskType() {
		return Collections.singleton(DEPENDENT);
	}
}
