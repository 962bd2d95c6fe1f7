/*
 * Pairs an upstream process id with its dependency windows. Both are fixed at construction, and
 * the list is stored and returned as passed in.
 */
package com.rallavex.tse.tasks.dependent;

import java.util.List;

/**
 * 单条依赖对应的上游工作流及其依赖时间窗口
 */
class ProcessDependencyPlan {
    private final Long processId;
    private final List<ProcessDependencyWindow> windows;

    ProcessDependencyPlan(Long processId, List<ProcessDependencyWindow> windows) {
        this.processId = processId;
        this.windows = windows;
    }

    Long getProcessId() {
        return processId;
    }

    List<ProcessDependencyWindow> getWindows() {
        return windows;
    }
}
