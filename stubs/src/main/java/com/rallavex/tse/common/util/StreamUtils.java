package com.rallavex.tse.common.util;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stands in for the scheduling engine's stream helpers.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	public static <T, K> Map<K, List<T>> groupingByMap(List<T> list, Function<T, K> key) {
		return list.stream().collect(Collectors.groupingBy(key));
	}
}
