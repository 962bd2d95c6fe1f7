package com.rallavex.tse.core.model.data;

import java.io.Serializable;

/**
 * Stands in for the scheduling engine's base of task data.
 */
public class BaseTaskData implements Serializable {

	private static final long serialVersionUID = 1L;
}
