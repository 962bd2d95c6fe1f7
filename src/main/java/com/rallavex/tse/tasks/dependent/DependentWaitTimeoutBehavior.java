/*
 * Action taken once the wait timeout elapses; null is treated like CONTINUE.
 */
package com.rallavex.tse.tasks.dependent;

public enum DependentWaitTimeoutBehavior {

	/**
	 * 超时标识失败
	 */
	FAIL,

	/**
	 * 超时继续执行
	 */
	CONTINUE;

}
