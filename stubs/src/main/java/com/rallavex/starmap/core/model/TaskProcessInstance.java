package com.rallavex.starmap.core.model;

import java.util.Date;

import lombok.Data;

/**
 * Stands in for the scheduling engine's workflow instance.
 */
@Data
public class TaskProcessInstance {

	private Long id;

	private Long processId;

	/**
	 * {@link ProcessInstanceStatus#getValue()}
	 */
	private Byte status;

	private Date gmtCreate;
}
