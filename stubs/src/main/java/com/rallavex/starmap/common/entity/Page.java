package com.rallavex.starmap.common.entity;

import java.util.List;

import lombok.Data;

/**
 * Stands in for the scheduling engine's page of query results.
 */
@Data
public class Page<T> {

	private long size;

	private List<T> records;
}
