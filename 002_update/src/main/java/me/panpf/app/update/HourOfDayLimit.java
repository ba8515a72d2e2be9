/*
 * Tests whether an hour of the day falls in a half-open range [start, end) that may wrap past
 * midnight. The in method checks a timestamp's local hour against a set of ranges and returns true
 * if any range contains it.
 */
package me.panpf.app.update;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Represents a time period by 24 hours of the day
 */
public class HourOfDayLimit {

	private int startHourOfDay;
	private int endHourOfDay;

	public HourOfDayLimit(int startHourOfDay, int endHourOfDay) {
		this.startHourOfDay = startHourOfDay;
		this.endHourOfDay = endHourOfDay;
	}

	public static boolean in(long timeMillis, HourOfDayLimit[] hourOfDayLimits) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timeMillis);

		// A null or empty array contains no hour, so in returns false.
		if (hourOfDayLimits != null && hourOfDayLimits.length > 0) {
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			for (HourOfDayLimit hourOfDayLimit : hourOfDayLimits) {
				if (hourOfDayLimit.contains(hourOfDay)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean contains(int hourOfDay) {
		// Example: (23, 7) wraps, so 23 and 0 through 6 are inside and 7 is not.
		if (startHourOfDay > endHourOfDay) {
			// 19-8
			return hourOfDay >= startHourOfDay || hourOfDay < endHourOfDay;
		} else if (startHourOfDay < endHourOfDay) {
			// 1-12
			return hourOfDay >= startHourOfDay && hourOfDay < endHourOfDay;
		} else {
			// Equal ends cover exactly one hour; for example (5, 5) contains only 5.
			return hourOfDay == startHourOfDay;
		}
	}
}
