package com.rallavex.starmap.core.model;

/**
 * Stands in for the scheduling engine's workflow instance status and its stored code.
 */
public enum ProcessInstanceStatus {
	EXECUTING((byte) 1),
	COMPLETE((byte) 2),
	FAILED((byte) 3),
	STOPPED((byte) 4);

	private final byte value;

	ProcessInstanceStatus(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
