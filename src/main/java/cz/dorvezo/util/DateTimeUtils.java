/*
 * Small helpers for the current time and for comparing two instants by calendar day.
 */
package cz.dorvezo.util;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helpers.
 */
public class DateTimeUtils {

	@NonNull
	public static Date getCurrentTime() {
		return new Date();
	}

	/** @return true if both dates fall on the same calendar day in the default time zone. */
	public static boolean isSameDay(@NonNull Date a, @NonNull Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		// Era, year and day of year together name one day; day of year alone would treat day 40 of
		// two different years as the same day.
		return ca.get(Calendar.ERA) == cb.get(Calendar.ERA) && ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}
}
