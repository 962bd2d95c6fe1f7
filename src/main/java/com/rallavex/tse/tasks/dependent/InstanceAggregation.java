/*
 * Instance aggregation option; any non-null value keeps a CURRENT_DAY config off the single-day
 * check.
 */
package com.rallavex.tse.tasks.dependent;

public enum InstanceAggregation {
	ANY_SUCCESS,
	ALL_SUCCESS,
	LAST_RUN_SUCCESS
}
