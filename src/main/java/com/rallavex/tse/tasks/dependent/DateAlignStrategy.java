/*
 * Date alignment choices for a dependency config; a CURRENT_DAY config without aggregation or
 * failure policy takes the single-day check.
 */
package com.rallavex.tse.tasks.dependent;

public enum DateAlignStrategy {
	CURRENT_DAY,
	CURRENT_WEEK,
	CURRENT_MONTH,
	LAST_WEEK,
	LAST_MONTH,
	RECENT_N_DAYS
}
