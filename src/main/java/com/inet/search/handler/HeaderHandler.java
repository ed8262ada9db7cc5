/*
 * Static helpers shared by the header handlers: a null-or-blank test, and conversion between Date
 * and yyyyMMdd text in GMT.
 */
package com.inet.search.handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class HeaderHandler {
	
	public static final String STANDARD_FORMAT = "yyyyMMdd";

	protected static boolean isStrNull(String str){
		if (str ==null || str.trim().length() == 0){
			return true;
		}
		return false;
	}
	
	public static String dateToString(Date aDate) {

	      // Builds a new formatter on each call, because SimpleDateFormat holds parse state and is
	      // not thread-safe.
	      SimpleDateFormat df = new SimpleDateFormat(STANDARD_FORMAT);
	      df.setTimeZone(TimeZone.getTimeZone("GMT"));
	      return df.format(aDate);
	}
	
	public static Date stringToDate(String aMask) {
	    Date value = null;
	    SimpleDateFormat df = new SimpleDateFormat(STANDARD_FORMAT);
	    df.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // If parsing fails and the text is not numeric, parseLong throws NumberFormatException,
	    // which escapes this method.
	    try {
	        value = df.parse(aMask);
	    } catch (ParseException e) {
	        // fall back to reading the value as a yyyyMMdd number
	    	long l = Long.parseLong(aMask);
	    	// This Calendar uses the default time zone, not GMT, and keeps the current time of
	    	// day.
	    	Calendar cal = Calendar.getInstance();
	    	// Splits the number as year*10000 + month*100 + day, and lowers the month by one
	    	// because Calendar months start at zero.
	    	cal.set((int) l / 10000, (int) ((l % 10000) / 100) - 1, (int) (l % 100));
	    	value = cal.getTime();
	    	
	    }

	    return value;
	}


}
