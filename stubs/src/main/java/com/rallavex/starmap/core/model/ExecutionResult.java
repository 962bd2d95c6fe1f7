/*
 * The chosen factory fixes the status; the error message, callback flag and interval stay null,
 * false and 0 unless set.
 */
package com.rallavex.starmap.core.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Stands in for the scheduling engine's result of a task run: success, failed, or hung up until a callback.
 */
@Getter
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ExecutionResult {

	public enum Status {
		SUCCESS, FAILED, HANG_UP
	}

	private final Status status;

	private final String errorMsg;

	private final boolean shouldCallback;

	/**
	 * 回调间隔
	 */
	private final long callbackInterval;

	public static Builder success() {
		return new Builder(Status.SUCCESS);
	}

	public static Builder failed() {
		return new Builder(Status.FAILED);
	}

	public static Builder hangUp() {
		return new Builder(Status.HANG_UP);
	}

	public static class Builder {

		private final Status status;

		private String errorMsg;

		private boolean shouldCallback;

		private long callbackInterval;

		private Builder(Status status) {
			this.status = status;
		}

		public Builder errorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
			return this;
		}

		public Builder shouldCallback(boolean shouldCallback, long callbackInterval) {
			this.shouldCallback = shouldCallback;
			this.callbackInterval = callbackInterval;
			return this;
		}

		public ExecutionResult build() {
			return new ExecutionResult(status, errorMsg, shouldCallback, callbackInterval);
		}
	}
}
