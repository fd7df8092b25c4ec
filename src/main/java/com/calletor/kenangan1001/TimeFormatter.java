package com.calletor.kenangan1001;

import java.util.Locale;

public final class TimeFormatter {
	/** "m:ss", or "h:mm:ss" from an hour on; a negative time is 0:00. */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
