/*
 * Failure policy option; any non-null value keeps a CURRENT_DAY config off the single-day check.
 */
package com.rallavex.tse.tasks.dependent;

public enum FailurePolicy {
	FAIL_FAST,
	WAIT_UNTIL_TIMEOUT
}
