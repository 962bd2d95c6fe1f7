/*
 * Turns one dependency config into a plan of half-open [start, end) date windows. build resolves
 * instanceBizDate against the current instance's "system.datetime" with DatePlaceHoldUtils and
 * DateFormatUtil, then truncates the result to a local date in the JVM default zone. buildWindows
 * then chooses the range from alignStrategy. Week and month ranges go through buildCycleWindows,
 * which splits them into one-day windows when the upstream cycle is DAILY and keeps them whole
 * otherwise. Every bound is midnight in the default zone.
 */
package com.rallavex.tse.tasks.dependent;

import com.rallavex.tse.base.task.TaskParamTransfer;
import com.rallavex.tse.common.util.DateFormatUtil;
import com.rallavex.tse.common.util.DatePlaceHoldUtils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * 根据依赖配置的 DateAlignStrategy 构建上游工作流的依赖时间窗口
 */
final class ProcessDependencyPlanBuilder {
    private ProcessDependencyPlanBuilder() {
    }

    /**
     * 将 ProcessDateInstanceDependenceConfig 转换为 ProcessDependencyPlan
     *
     * @param config         单条依赖配置
     * @param paramTransfer  当前实例参数，提供解析 instanceBizDate 所需的系统时间
     * @return  包含上游工作流 ID 及依赖时间窗口的 ProcessDependencyPlan
     */
    static ProcessDependencyPlan build(ProcessDateInstanceDependenceConfig config,
                                       TaskParamTransfer paramTransfer) {
        Date baseDate = parseBaseDate(config.getInstanceBizDate(), paramTransfer);
        LocalDate baseLocalDate = toLocalDate(baseDate);
        List<ProcessDependencyWindow> windows = buildWindows(config, baseLocalDate);
        return new ProcessDependencyPlan(config.getProcessId(), windows);
    }

    static Date parseBaseDate(String instanceBizDate, TaskParamTransfer paramTransfer) {
        // The system param is cast to Date, so "system.datetime" must hold a Date.
        Date systemDate = (Date) paramTransfer.getSystemParams().get("system.datetime");
        String formatBizDate = DatePlaceHoldUtils.getFormatBizDate(systemDate, instanceBizDate);
        Date date = DateFormatUtil.parseDate(formatBizDate);
        // A date string that DateFormatUtil cannot parse yields null, which becomes an
        // IllegalArgumentException carrying the resolved string.
        if (Objects.isNull(date)) {
            throw new IllegalArgumentException(String.format("依赖日期格式错误: %s", formatBizDate));
        }
        return date;
    }

    /**
     * Any time of day collapses to the whole day: 10:30 on the 5th gives [5th 00:00, 6th 00:00).
     */
    static ProcessDependencyWindow buildSingleDayWindow(Date date) {
        LocalDate targetDate = toLocalDate(date);
        return new ProcessDependencyWindow(toDate(targetDate), toDate(targetDate.plusDays(1)));
    }

    private static List<ProcessDependencyWindow> buildWindows(ProcessDateInstanceDependenceConfig config,
                                                              LocalDate baseDate) {
        DateAlignStrategy alignStrategy = config.getAlignStrategy();
        switch (alignStrategy) {
            case CURRENT_DAY:
                return Collections.singletonList(new ProcessDependencyWindow(
                        toDate(baseDate), toDate(baseDate.plusDays(1))));
            case RECENT_N_DAYS:
                // The window covers recentDays days before the base date plus the base date
                // itself, so recentDays 3 with base the 10th gives [7th, 11th). recentDays must be
                // non-null here because it is unboxed.
                LocalDate recentStart = baseDate.minusDays(config.getRecentDays());
                return Collections.singletonList(new ProcessDependencyWindow(
                        toDate(recentStart), toDate(baseDate.plusDays(1))));
            case LAST_WEEK:
                // Weeks start on Monday. With a Wednesday base on the 10th, the Monday is the 8th,
                // so last week is [1st, 8th).
                LocalDate thisWeekStart = baseDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                return buildCycleWindows(thisWeekStart.minusWeeks(1), thisWeekStart, config.getCycle());
            case LAST_MONTH:
                // A base on the 15th of any month gives a range from the 1st of the previous month
                // to the 1st of the current month.
                LocalDate thisMonthStart = baseDate.with(TemporalAdjusters.firstDayOfMonth());
                return buildCycleWindows(thisMonthStart.minusMonths(1), thisMonthStart, config.getCycle());
            case CURRENT_WEEK:
                // The current week always covers the full Monday-to-Monday span, including days
                // after the base date.
                LocalDate currentWeekStart = baseDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                return buildCycleWindows(currentWeekStart, currentWeekStart.plusWeeks(1), config.getCycle());
            case CURRENT_MONTH:
                LocalDate currentMonthStart = baseDate.with(TemporalAdjusters.firstDayOfMonth());
                return buildCycleWindows(currentMonthStart, currentMonthStart.plusMonths(1), config.getCycle());
            default:
                throw new IllegalArgumentException(String.format("不支持的依赖日期对齐策略: %s", alignStrategy));
        }
    }

    private static List<ProcessDependencyWindow> buildCycleWindows(LocalDate startInclusive,
                                                                   LocalDate endExclusive,
                                                                   ScheduleCycle upstreamCycle) {
        // Any cycle other than DAILY, including null, keeps the whole range as one window.
        if (!Objects.equals(upstreamCycle, ScheduleCycle.DAILY)) {
            return Collections.singletonList(new ProcessDependencyWindow(toDate(startInclusive), toDate(endExclusive)));
        }
        List<ProcessDependencyWindow> windows = new ArrayList<>();
        // With a DAILY cycle, a week range yields seven windows and a month range yields 28 to 31,
        // one per day.
        for (LocalDate current = startInclusive; current.isBefore(endExclusive); current = current.plusDays(1)) {
            windows.add(new ProcessDependencyWindow(toDate(current), toDate(current.plusDays(1))));
        }
        return windows;
    }

    private static LocalDate toLocalDate(Date date) {
        // Truncation uses the JVM default zone, so the same instant can fall on different dates on
        // hosts set to different zones.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
