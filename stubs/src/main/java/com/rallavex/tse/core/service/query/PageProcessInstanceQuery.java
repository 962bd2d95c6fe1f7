package com.rallavex.tse.core.service.query;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Stands in for the scheduling engine's query of workflow instances.
 */
@Data
public class PageProcessInstanceQuery {

	private Long processId;

	private Date gteGmtCreate;

	private Date lteGmtCreate;

	private List<Byte> inStatus;
}
