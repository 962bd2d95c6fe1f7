package com.rallavex.tse.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the scheduling engine's date placeholder resolver: each {@code $[pattern]}, {@code $[pattern+N]}
 * or {@code $[pattern-N]} becomes the system date moved N days, formatted with the pattern.
 */
public final class DatePlaceHoldUtils {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\[([^\\]]+?)([+-]\\d+)?\\]");

	private DatePlaceHoldUtils() {
	}

	public static String getFormatBizDate(Date systemDate, String expression) {
		if (expression == null) {
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(expression);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(systemDate);
			if (matcher.group(2) != null) {
				calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(2)));
			}
			String formatted = new SimpleDateFormat(matcher.group(1)).format(calendar.getTime());
			matcher.appendReplacement(result, Matcher.quoteReplacement(formatted));
		}
		return matcher.appendTail(result).toString();
	}
}
