/*
 * Renders a log event's timestamp in the default time zone as year-month-day
 * hour:minute:second.millis. Month, day, hour, minute and second are padded to two digits and
 * milliseconds to three, while the year is written as is.
 */
package com.quadaza.mowbly.log.layout.pattern.formatter;

import com.quadaza.mowbly.log.LogEvent;

import java.util.Calendar;
import java.util.Date;

public class DatePatternFormatter extends AbstractPatternFormatter {

	private static final String DEFAULT_DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.S";
	
	private String format;
	/**
	 * One Calendar, created for the default time zone and locale, is reused by every convert call,
	 * and each call overwrites its time first.
	 */
	private Calendar cal = Calendar.getInstance();
	
	public DatePatternFormatter() {
		format = DEFAULT_DATE_FORMAT_STRING;
	}
	
	public DatePatternFormatter(FormatInformation info, String fmt) {
		super(info);
		// A null pattern falls back to the default string, so getFormat never returns null.
		this.format = ((fmt==null)?DEFAULT_DATE_FORMAT_STRING:fmt);
	}
	
	public DatePatternFormatter(FormatInformation info) {
		this(info, DEFAULT_DATE_FORMAT_STRING);
	}
		
	public String getFormat() {
		return format;
	}

	@Override
	protected String convert(LogEvent event) {
		Date timestamp = new Date();
		timestamp.setTime(event.getTimestamp());
		cal.setTime(timestamp);
		StringBuffer sb = new StringBuffer(256);
		sb.append(cal.get(Calendar.YEAR));
		sb.append("-");
		int month = cal.get(Calendar.MONTH) + 1;
		if (month < 10) {
			sb.append("0");
		}
		sb.append(month);
		sb.append("-");
		int date = cal.get(Calendar.DAY_OF_MONTH);
		if (date < 10) {
			sb.append("0");
		}
		sb.append(date);
		sb.append(" ");
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) {
			sb.append("0");
		}
		sb.append(hour);
		sb.append(":");
		int minutes = cal.get(Calendar.MINUTE);
		if (minutes < 10) {
			sb.append("0");
		}
		sb.append(minutes);
		sb.append(":");
		int seconds = cal.get(Calendar.SECOND);
		if (seconds < 10) {
			sb.append('0');
		}
		sb.append(seconds);
		sb.append('.');
		int milliSeconds = cal.get(Calendar.MILLISECOND);
		// These two checks together give three digits: 7 ms becomes 007, 45 ms becomes 045, and
		// 120 ms stays 120.
		if (milliSeconds < 100) {
			sb.append('0');
		}
		if (milliSeconds < 10) {
			sb.append('0');
		}
		sb.append(milliSeconds);
	    return sb.toString();
	}	
}
