/*
 * Immutable start and end dates of one dependency window; nothing can change them after
 * construction.
 */
package com.rallavex.tse.tasks.dependent;

import java.util.Date;

/**
 * 一个依赖时间窗口，包含开始时间，结束时间为下一个窗口的开始时间
 */
class ProcessDependencyWindow {
    private final Date start;
    private final Date end;

    ProcessDependencyWindow(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    Date getStart() {
        return start;
    }

    Date getEnd() {
        return end;
    }
}
