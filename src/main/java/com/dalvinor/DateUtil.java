/*
 * Formats a millisecond timestamp as text using the given SimpleDateFormat pattern.
 */
package com.dalvinor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
