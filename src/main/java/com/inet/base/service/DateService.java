package com.inet.base.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reading of the dates that the index stores as yyyyMMdd text in GMT.
 */
public class DateService {

	/**
	 * @param value the stored date, can be null
	 * @return the date, or null if the value is empty or not a date
	 */
	public static Date getDate(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		// A new format on each call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// The format is lenient, so an out-of-range month or day rolls over instead of giving
			// null. Text after the date is ignored.
			return df.parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
