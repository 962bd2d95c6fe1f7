package com.rallavex.starmap.core.model;

import java.util.Date;

import lombok.Data;

/**
 * Stands in for the scheduling engine's task instance.
 */
@Data
public class TaskInstance {

	private Date startTime;
}
