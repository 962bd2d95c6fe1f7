/*
 * Outcome of a window check: any FAILED window ends the check, and any WAITING window makes it
 * hang up.
 */
package com.rallavex.tse.tasks.dependent;

enum DependenceCheckStatus {
	SUCCESS,
	WAITING,
	FAILED
}
