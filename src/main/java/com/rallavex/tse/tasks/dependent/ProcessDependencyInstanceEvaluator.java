/*
 * Reduces the upstream instances found in one dependency window to WAITING, SUCCESS or FAILED.
 * evaluateWindow picks a rule from the config's aggregation: any completed instance, only the
 * newest instance, or all instances. A null aggregation is treated as ANY_SUCCESS. An empty window
 * is always WAITING. When a failed or stopped instance decides the outcome, onFailedUpstream
 * returns WAITING under WAIT_UNTIL_TIMEOUT and FAILED otherwise. An instance's stored status is
 * compared with ProcessInstanceStatus.getValue().
 */
package com.rallavex.tse.tasks.dependent;

import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.tse.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * 根据一个依赖窗口内的上游实例，确定依赖检查状态
 */
final class ProcessDependencyInstanceEvaluator {
    private ProcessDependencyInstanceEvaluator() {
    }

    /**
     * 基于一个依赖窗口内的上游实例，按聚合策略确定依赖检查结果
     *
     * @param instances 依赖窗口内的上游工作流实例集合，允许为空集合
     * @param config    单条依赖配置，包含依赖聚合策略配置
     * @return 当前 ProcessDependencyWindow 的检查结果
     */
    static DependenceCheckStatus evaluateWindow(List<TaskProcessInstance> instances,
                                                ProcessDateInstanceDependenceConfig config) {
        InstanceAggregation aggregation = Optional.ofNullable(config.getAggregation())
                .orElse(InstanceAggregation.ANY_SUCCESS);
        switch (aggregation) {
            case LAST_RUN_SUCCESS:
                return evaluateLastRunSuccess(instances, config);
            case ALL_SUCCESS:
                return evaluateAllSuccess(instances, config);
            // Every aggregation other than the two above, including ANY_SUCCESS, uses the
            // any-success rule.
            default:
                return evaluateAnySuccess(instances, config);
        }
    }

    /**
     * Checks run in a fixed order: COMPLETE first, then EXECUTING, then FAILED or STOPPED. So
     * [FAILED, COMPLETE] gives SUCCESS and [FAILED, EXECUTING] gives WAITING. A window holding
     * only other statuses falls through to WAITING.
     */
    private static DependenceCheckStatus evaluateAnySuccess(List<TaskProcessInstance> instances,
                                                            ProcessDateInstanceDependenceConfig config) {
        if (CollectionUtils.isEmpty(instances)) {
            return DependenceCheckStatus.WAITING;
        }
        if (containsStatus(instances, ProcessInstanceStatus.COMPLETE)) {
            return DependenceCheckStatus.SUCCESS;
        }
        if (containsStatus(instances, ProcessInstanceStatus.EXECUTING)) {
            return DependenceCheckStatus.WAITING;
        }
        if (containsStatus(instances, ProcessInstanceStatus.FAILED)
                || containsStatus(instances, ProcessInstanceStatus.STOPPED)) {
            return onFailedUpstream(config);
        }
        return DependenceCheckStatus.WAITING;
    }

    /**
     * Only the newest instance counts. [COMPLETE (older), FAILED (newer)] goes to
     * onFailedUpstream, while [FAILED (older), COMPLETE (newer)] gives SUCCESS.
     */
    private static DependenceCheckStatus evaluateLastRunSuccess(List<TaskProcessInstance> instances,
                                                                ProcessDateInstanceDependenceConfig config) {
        if (CollectionUtils.isEmpty(instances)) {
            return DependenceCheckStatus.WAITING;
        }
        // Sorting a copy leaves the caller's list in its original order.
        List<TaskProcessInstance> sortedInstances = new ArrayList<>(instances);
        // 按创建时间倒序，时间相同时按 ID 倒序，取最新实例
        sortedInstances.sort(instanceDescComparator());
        TaskProcessInstance latest = sortedInstances.get(0);
        if (isStatus(latest, ProcessInstanceStatus.COMPLETE)) {
            return DependenceCheckStatus.SUCCESS;
        }
        if (isStatus(latest, ProcessInstanceStatus.EXECUTING)) {
            return DependenceCheckStatus.WAITING;
        }
        if (isStatus(latest, ProcessInstanceStatus.FAILED)
                || isStatus(latest, ProcessInstanceStatus.STOPPED)) {
            return onFailedUpstream(config);
        }
        return DependenceCheckStatus.WAITING;
    }

    /**
     * A running instance keeps the result WAITING even if another has already failed. Failures are
     * checked before the final allMatch, so [COMPLETE, STOPPED] goes to onFailedUpstream. A list
     * mixing COMPLETE with any unlisted status stays WAITING.
     */
    private static DependenceCheckStatus evaluateAllSuccess(List<TaskProcessInstance> instances,
                                                            ProcessDateInstanceDependenceConfig config) {
        if (CollectionUtils.isEmpty(instances)) {
            return DependenceCheckStatus.WAITING;
        }
        if (containsStatus(instances, ProcessInstanceStatus.EXECUTING)) {
            return DependenceCheckStatus.WAITING;
        }
        if (containsStatus(instances, ProcessInstanceStatus.FAILED)
                || containsStatus(instances, ProcessInstanceStatus.STOPPED)) {
            return onFailedUpstream(config);
        }
        return instances.stream().allMatch(instance -> isStatus(instance, ProcessInstanceStatus.COMPLETE))
                ? DependenceCheckStatus.SUCCESS : DependenceCheckStatus.WAITING;
    }

    /**
     * A null failure policy counts as not WAIT_UNTIL_TIMEOUT, so it gives FAILED.
     */
    private static DependenceCheckStatus onFailedUpstream(ProcessDateInstanceDependenceConfig config) {
        return Objects.equals(config.getFailurePolicy(), FailurePolicy.WAIT_UNTIL_TIMEOUT)
                ? DependenceCheckStatus.WAITING : DependenceCheckStatus.FAILED;
    }

    private static boolean containsStatus(List<TaskProcessInstance> instances, ProcessInstanceStatus status) {
        return instances.stream().anyMatch(instance -> isStatus(instance, status));
    }

    /**
     * Objects.equals makes a null instance status match no enum value instead of throwing.
     */
    private static boolean isStatus(TaskProcessInstance instance, ProcessInstanceStatus status) {
        return Objects.equals(instance.getStatus(), status.getValue());
    }

    /**
     * Instances are ordered newest first by gmtCreate. Equal or both-null creation times fall back
     * to id, also newest first.
     */
    private static Comparator<TaskProcessInstance> instanceDescComparator() {
        return (left, right) -> {
            int gmtCreateCompare = compareDesc(left.getGmtCreate(), right.getGmtCreate());
            if (gmtCreateCompare != 0) {
                return gmtCreateCompare;
            }
            return compareDesc(left.getId(), right.getId());
        };
    }

    /**
     * Nulls sort after every non-null value: compareDesc(null, x) returns 1. An instance with a
     * known creation time or id is therefore chosen as latest before one without.
     */
    private static <T extends Comparable<T>> int compareDesc(T left, T right) {
        if (left == null && right == null) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }
        return right.compareTo(left);
    }
}
