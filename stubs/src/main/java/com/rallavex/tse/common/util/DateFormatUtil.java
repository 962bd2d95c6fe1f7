package com.rallavex.tse.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stands in for the scheduling engine's date parser.
 */
public final class DateFormatUtil {

	private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

	private DateFormatUtil() {
	}

	/**
	 * @return the whole text read with one of {@link #PATTERNS}, or null when it is none of them
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}
}
