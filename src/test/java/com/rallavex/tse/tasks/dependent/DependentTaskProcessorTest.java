/*
 * Tests the dependency processor end to end through a Spring context. The context is wired the way
 * the engine wires it, with an in-memory instance store that each test fills step by step. Every
 * execute uses the fixed system time 2026-12-11 02:00:00, so each date placeholder resolves the
 * same way on every run, and each assertion checks status, error message and callback interval
 * together.
 */
package com.rallavex.tse.tasks.dependent;

import static com.rallavex.starmap.core.model.ExecutionResult.Status.FAILED;
import static com.rallavex.starmap.core.model.ExecutionResult.Status.HANG_UP;
import static com.rallavex.starmap.core.model.ExecutionResult.Status.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.core.service.TaskProcessInstanceService;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DependentTaskProcessorTest {

	/**
	 * There is no configVersion, and '$[yyyy-MM-dd-1]' against the fixed system time gives
	 * 2026-12-10, so only process 7 instances created that day count.
	 */
	private static final String LEGACY = "dependentConfig:{processId:7,instanceBizDate:'$[yyyy-MM-dd-1]'}";

	private final TaskProcessInstanceService service = new TaskProcessInstanceService();

	private DependentTaskProcessor processor;

	/**
	 * JUnit gives each test a new instance, so each test starts with an empty service, and the
	 * context is rebuilt around it.
	 */
	@BeforeEach
	void wireAsTheEngineDoes() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getBeanFactory().registerSingleton("taskProcessInstanceService", service);
		context.scan("com.rallavex.tse.tasks.dependent");
		context.refresh();
		processor = context.getBean(DependentTaskProcessor.class);
	}

	@Test
	void legacySingleDayDependencyFollowsThatDaysInstances() {
		// Instance 1 belongs to process 8, and instance 2 was created on 12-11, outside the
		// window, so nothing matches and the result is HANG_UP with the default 60 polling
		// interval.
		add(1, 8, ProcessInstanceStatus.COMPLETE, "2026-12-10 01:00:00");
		add(2, 7, ProcessInstanceStatus.COMPLETE, "2026-12-11 01:00:00");
		assertResult(execute(LEGACY, new Date()), HANG_UP, null, 60);
		add(3, 7, ProcessInstanceStatus.STOPPED, "2026-12-10 01:00:00");
		assertResult(execute(LEGACY, new Date()), FAILED, null, 0);
		add(4, 7, ProcessInstanceStatus.FAILED, "2026-12-10 02:00:00");
		assertResult(execute(LEGACY, new Date()), FAILED, null, 0);
		// A COMPLETE instance added after the stopped and failed ones turns the result into
		// SUCCESS.
		add(5, 7, ProcessInstanceStatus.COMPLETE, "2026-12-10 03:00:00");
		assertResult(execute(LEGACY, new Date()), SUCCESS, null, 0);
		// 23:59:59 still falls inside the 12-10 window, and this later EXECUTING instance brings
		// back HANG_UP, polled at the configured 30.
		add(6, 7, ProcessInstanceStatus.EXECUTING, "2026-12-10 23:59:59");
		assertResult(execute(LEGACY + ",checkDependentPollingTime:30", new Date()), HANG_UP, null, 30);
	}

	@Test
	void lastWeekDailyAllSuccessWaitsForEveryDay() {
		// The biz date 2026-12-11 is a Friday, so last week runs from Monday 11-30 to Sunday
		// 12-06, and DAILY splits it into seven day windows.
		String lastWeek = "dependentConfig:{processId:7,instanceBizDate:'$[yyyy-MM-dd]',configVersion:2,"
				+ "alignStrategy:'LAST_WEEK',cycle:'DAILY',aggregation:'ALL_SUCCESS'}";
		// The failure on 12-07 lies in the current week and so does not affect the result.
		add(0, 7, ProcessInstanceStatus.FAILED, "2026-12-07 01:00:00");
		for (int day = 1; day <= 6; day++) {
			add(day, 7, ProcessInstanceStatus.COMPLETE, "2026-12-0" + day + " 01:00:00");
		}
		// Days 12-01 to 12-06 are complete but 11-30 is empty, so ALL_SUCCESS keeps waiting until
		// instance 7 fills that day.
		assertResult(execute(lastWeek, new Date()), HANG_UP, null, 60);
		add(7, 7, ProcessInstanceStatus.COMPLETE, "2026-11-30 01:00:00");
		assertResult(execute(lastWeek, new Date()), SUCCESS, null, 0);
	}

	@Test
	void versionedCurrentDayKeepsItsFailurePolicyAndAggregation() {
		String currentDay = "dependentConfig:{processId:7,instanceBizDate:'$[yyyy-MM-dd-1]',configVersion:2,"
				+ "alignStrategy:'CURRENT_DAY',%s}";
		// With the failed instance alone, WAIT_UNTIL_TIMEOUT keeps waiting and FAIL_FAST fails at
		// once.
		add(1, 7, ProcessInstanceStatus.FAILED, "2026-12-10 01:00:00");
		assertResult(execute(String.format(currentDay, "failurePolicy:'WAIT_UNTIL_TIMEOUT'"), new Date()), HANG_UP, null, 60);
		assertResult(execute(String.format(currentDay, "failurePolicy:'FAIL_FAST'"), new Date()), FAILED, null, 0);
		// This COMPLETE run was created at 00:30, before the 01:00 failure, so LAST_RUN_SUCCESS
		// follows the failure and the result is FAILED.
		add(2, 7, ProcessInstanceStatus.COMPLETE, "2026-12-10 00:30:00");
		assertResult(execute(String.format(currentDay, "aggregation:'LAST_RUN_SUCCESS'"), new Date()), FAILED, null, 0);
	}

	@Test
	void waitTimeoutFailsOrContinuesUnlessNever() {
		// No instances exist here, so the dependency stays unmet, and a start time an hour back
		// means a waitTimeout of 60000 has already passed.
		Date anHourAgo = new Date(System.currentTimeMillis() - 3600_000L);
		assertResult(execute(LEGACY + ",waitTimeout:60000,timeoutBehavior:'FAIL'", anHourAgo), FAILED, "Wait Timeout", 0);
		assertResult(execute(LEGACY + ",waitTimeout:60000,timeoutBehavior:'CONTINUE'", anHourAgo), SUCCESS, null, 0);
		// A waitTimeout of -1 turns the timeout off, so the run keeps polling.
		assertResult(execute(LEGACY + ",waitTimeout:-1,timeoutBehavior:'FAIL'", anHourAgo), HANG_UP, null, 60);
	}

	@Test
	void badConfigFailsWithItsMessage() {
		// recentDays:0 appears in every case, but only RECENT_N_DAYS rejects it, and LAST_WEEK
		// instead fails on its missing cycle.
		String config = "dependentConfig:{processId:7,instanceBizDate:'%s',configVersion:%d,alignStrategy:'%s',recentDays:0}";
		assertResult(execute("waitTimeout:-1", new Date()), FAILED, "依赖配置为空", 0);
		assertResult(execute(String.format(config, "$[yyyy-MM-dd]", 3, "CURRENT_DAY"), new Date()),
				FAILED, "不支持的依赖配置版本: 3", 0);
		assertResult(execute(String.format(config, "$[yyyy-MM-dd]", 2, "RECENT_N_DAYS"), new Date()),
				FAILED, "最近 N 天依赖的 recentDays 必须大于 0", 0);
		assertResult(execute(String.format(config, "$[yyyy-MM-dd]", 2, "LAST_WEEK"), new Date()),
				FAILED, "跨周期依赖的上游周期不能为空", 0);
		// A literal date with month 13 is rejected, and the message shows the text it was given.
		assertResult(execute(String.format(config, "2026-13-01", 2, "CURRENT_DAY"), new Date()),
				FAILED, "依赖日期格式错误: 2026-13-01", 0);
	}

	private void add(long id, long processId, ProcessInstanceStatus status, String gmtCreate) {
		TaskProcessInstance instance = new TaskProcessInstance();
		instance.setId(id);
		instance.setProcessId(processId);
		instance.setStatus(status.getValue());
		instance.setGmtCreate(DateFormatUtil.parseDate(gmtCreate));
		service.add(instance);
	}

	/**
	 * The dependentType is prepended to every taskData, and startTime is the point from which the
	 * wait timeout is measured.
	 */
	private ExecutionResult execute(String taskData, Date startTime) {
		TaskInstance taskInstance = new TaskInstance();
		taskInstance.setStartTime(startTime);
		TaskExecutionContext ctx = new TaskExecutionContext();
		ctx.setTaskInstance(taskInstance);
		ctx.setTaskData("{dependentType:'PROCESS_DATE_INSTANCE_DEPENDENCE'," + taskData + "}");
		ctx.setSystemParams(Collections.singletonMap("system.datetime", DateFormatUtil.parseDate("2026-12-11 02:00:00")));
		return processor.execute(ctx);
	}

	/**
	 * Results that do not call back are expected to carry an interval of 0.
	 */
	private static void assertResult(ExecutionResult result, ExecutionResult.Status status, String errorMsg,
			long callbackInterval) {
		assertEquals(status, result.getStatus());
		assertEquals(errorMsg, result.getErrorMsg());
		assertEquals(callbackInterval, result.getCallbackInterval());
	}
}
