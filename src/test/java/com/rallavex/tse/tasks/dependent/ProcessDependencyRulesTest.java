/*
 * Tests the two pure stages of dependency checking without Spring or an instance store. The plan
 * builder turns a config into day-granular windows, checked here at week, month and year
 * boundaries and printed as "start/end" dates. The window evaluator turns a list of instances into
 * SUCCESS, WAITING or FAILED under each aggregation and failure policy.
 */
package com.rallavex.tse.tasks.dependent;

import static com.rallavex.starmap.core.model.ProcessInstanceStatus.COMPLETE;
import static com.rallavex.starmap.core.model.ProcessInstanceStatus.EXECUTING;
import static com.rallavex.starmap.core.model.ProcessInstanceStatus.STOPPED;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.DateFormatUtil;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProcessDependencyRulesTest {

    /**
     * Instances 2, 3 and 4 share the time 02:00, so only their ids can order them as latest.
     */
    private static final TaskProcessInstance COMPLETE_AT_1 = instance(1, COMPLETE, "2026-12-10 01:00:00");
    private static final TaskProcessInstance STOPPED_AT_2 = instance(2, STOPPED, "2026-12-10 02:00:00");
    private static final TaskProcessInstance EXECUTING_AT_2 = instance(3, EXECUTING, "2026-12-10 02:00:00");
    private static final TaskProcessInstance COMPLETE_AT_2 = instance(4, COMPLETE, "2026-12-10 02:00:00");

    @Test
    void eachAlignStrategyGivesItsWindowsAcrossWeekMonthAndYearEdges() {
        // CURRENT_DAY gives one window from the biz date to the next day.
        assertEquals(singletonList("2027-01-01/2027-01-02"), windows("2027-01-01", "CURRENT_DAY", null));
        // With recentDays 3, the single window starts three days before 2027-01-01 and ends the
        // day after it.
        assertEquals(singletonList("2026-12-29/2027-01-02"), windows("2027-01-01", "RECENT_N_DAYS", null));
        // 2027-01-03 is a Sunday, so its week runs Monday 12-28 to Monday 01-04, across the year
        // end.
        assertEquals(singletonList("2026-12-28/2027-01-04"), windows("2027-01-03", "CURRENT_WEEK", "WEEKLY"));
        // A MONTHLY cycle over a week still yields that week as one window.
        assertEquals(singletonList("2026-12-21/2026-12-28"), windows("2026-12-28", "LAST_WEEK", "MONTHLY"));
        // A WEEKLY cycle over a month yields the whole month as one window.
        assertEquals(singletonList("2027-01-01/2027-02-01"), windows("2027-01-31", "CURRENT_MONTH", "WEEKLY"));
        // DAILY over December gives 31 windows, and the last one ends at the new year.
        List<String> lastMonthDaily = windows("2027-01-01", "LAST_MONTH", "DAILY");
        assertEquals(31, lastMonthDaily.size());
        assertEquals("2026-12-01/2026-12-02", lastMonthDaily.get(0));
        assertEquals("2026-12-31/2027-01-01", lastMonthDaily.get(30));
    }

    @Test
    void anySuccessNeedsOneCompleteInstance() {
        // An empty list waits, and a null aggregation behaves as ANY_SUCCESS: one COMPLETE
        // instance outweighs a STOPPED one.
        assertEquals(DependenceCheckStatus.WAITING, evaluate(null, null));
        assertEquals(DependenceCheckStatus.SUCCESS, evaluate(null, null, STOPPED_AT_2, COMPLETE_AT_1));
        // A running instance can still succeed, so the result is WAITING; a STOPPED instance alone
        // gives FAILED.
        assertEquals(DependenceCheckStatus.WAITING, evaluate(InstanceAggregation.ANY_SUCCESS, null, STOPPED_AT_2, EXECUTING_AT_2));
        assertEquals(DependenceCheckStatus.FAILED, evaluate(InstanceAggregation.ANY_SUCCESS, null, STOPPED_AT_2));
    }

    @Test
    void allSuccessNeedsEveryInstanceComplete() {
        // For ALL_SUCCESS, any STOPPED instance fails the window even though another is complete,
        // while a STOPPED instance next to an EXECUTING one only waits.
        assertEquals(DependenceCheckStatus.SUCCESS, evaluate(InstanceAggregation.ALL_SUCCESS, null, COMPLETE_AT_1, COMPLETE_AT_2));
        assertEquals(DependenceCheckStatus.WAITING, evaluate(InstanceAggregation.ALL_SUCCESS, null, STOPPED_AT_2, EXECUTING_AT_2));
        assertEquals(DependenceCheckStatus.FAILED, evaluate(InstanceAggregation.ALL_SUCCESS, null, COMPLETE_AT_1, STOPPED_AT_2));
    }

    @Test
    void lastRunSuccessFollowsTheLatestByGmtCreateThenId() {
        InstanceAggregation lastRun = InstanceAggregation.LAST_RUN_SUCCESS;
        // STOPPED at 02:00 is later than COMPLETE at 01:00, so FAILED; at equal times, id 3 beats
        // id 2, so the executing run gives WAITING, and id 4 gives SUCCESS.
        assertEquals(DependenceCheckStatus.FAILED, evaluate(lastRun, null, COMPLETE_AT_1, STOPPED_AT_2));
        assertEquals(DependenceCheckStatus.WAITING, evaluate(lastRun, null, STOPPED_AT_2, EXECUTING_AT_2));
        assertEquals(DependenceCheckStatus.SUCCESS, evaluate(lastRun, null, STOPPED_AT_2, COMPLETE_AT_2));
    }

    @Test
    void waitUntilTimeoutTurnsAnUpstreamFailureIntoWaiting() {
        FailurePolicy wait = FailurePolicy.WAIT_UNTIL_TIMEOUT;
        // Each aggregation would give FAILED here, and this policy reports WAITING instead.
        assertEquals(DependenceCheckStatus.WAITING, evaluate(InstanceAggregation.ANY_SUCCESS, wait, STOPPED_AT_2));
        assertEquals(DependenceCheckStatus.WAITING, evaluate(InstanceAggregation.ALL_SUCCESS, wait, COMPLETE_AT_1, STOPPED_AT_2));
        assertEquals(DependenceCheckStatus.WAITING, evaluate(InstanceAggregation.LAST_RUN_SUCCESS, wait, STOPPED_AT_2));
    }

    /**
     * recentDays is fixed at 3, and a null cycle is written unquoted, so the JSON holds null
     * rather than the text "null".
     */
    private static List<String> windows(String bizDate, String alignStrategy, String cycle) {
        ProcessDateInstanceDependenceConfig config = JSON.parseObject(String.format(
                "{processId:7,configVersion:2,recentDays:3,instanceBizDate:'%s',alignStrategy:'%s',cycle:%s}",
                bizDate, alignStrategy, cycle == null ? null : "'" + cycle + "'"), ProcessDateInstanceDependenceConfig.class);
        TaskParamTransfer paramTransfer = new TaskParamTransfer(Collections.singletonMap("system.datetime", new Date()));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return ProcessDependencyPlanBuilder.build(config, paramTransfer).getWindows().stream()
                .map(window -> format.format(window.getStart()) + "/" + format.format(window.getEnd()))
                .collect(Collectors.toList());
    }

    /**
     * Only aggregation and failure policy are set, and a call without instances passes an empty
     * list.
     */
    private static DependenceCheckStatus evaluate(InstanceAggregation aggregation, FailurePolicy failurePolicy,
                                                  TaskProcessInstance... instances) {
        ProcessDateInstanceDependenceConfig config = new ProcessDateInstanceDependenceConfig();
        config.setAggregation(aggregation);
        config.setFailurePolicy(failurePolicy);
        return ProcessDependencyInstanceEvaluator.evaluateWindow(asList(instances), config);
    }

    /**
     * No processId is set, because evaluateWindow receives the instances directly.
     */
    private static TaskProcessInstance instance(long id, ProcessInstanceStatus status, String gmtCreate) {
        TaskProcessInstance instance = new TaskProcessInstance();
        instance.setId(id);
        instance.setStatus(status.getValue());
        instance.setGmtCreate(DateFormatUtil.parseDate(gmtCreate));
        return instance;
    }
}
