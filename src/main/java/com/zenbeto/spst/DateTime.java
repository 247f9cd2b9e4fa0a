package com.zenbeto.spst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between calendars and the "yyyy-MM-dd HH:mm:ss" strings stored in the database and
 * sent to the server. Chat times are stored in UTC and shown in the device's zone.
 */
public class DateTime {

	/**
	 * An unparseable string is only printed, and the answer is then the current time.
	 */
	public Calendar stringToCalendar(String date) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		try {
			calendar.setTime(format(TimeZone.getDefault()).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}

	/**
	 * Formats in the calendar's own zone, not necessarily the device's.
	 */
	public String calendarToString(Calendar calendar) {
		return format(calendar.getTimeZone()).format(calendar.getTime());
	}

	/**
	 * Reads the calendar's fields as a UTC time and answers the same moment in the device's zone.
	 */
	public Calendar getLocalCalendar(Calendar utcFields) {
		// clear() zeroes the milliseconds, so only the six copied fields define the moment. For
		// example, 12:00:00 read as UTC answers 14:00:00 on a device at UTC+2.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(utcFields.get(Calendar.YEAR), utcFields.get(Calendar.MONTH),
				utcFields.get(Calendar.DATE), utcFields.get(Calendar.HOUR_OF_DAY),
				utcFields.get(Calendar.MINUTE), utcFields.get(Calendar.SECOND));
		Calendar local = Calendar.getInstance(TimeZone.getDefault());
		local.setTimeInMillis(utc.getTimeInMillis());
		return local;
	}

	public static String GetUTCdatetimeAsString() {
		return format(TimeZone.getTimeZone("UTC")).format(Calendar.getInstance().getTime());
	}

	private static SimpleDateFormat format(TimeZone zone) {
		// Locale.US keeps the digits ASCII whatever the device language. A new format is made per
		// call, so callers on different threads share none.
		SimpleDateFormat format = new SimpleDateFormat(AddNewTrip.DATE_FORMAT, Locale.US);
		format.setTimeZone(zone);
		return format;
	}
}
