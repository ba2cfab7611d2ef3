package com.ixnezo.utils;

import android.content.Context;

import com.galmevo.giearth.R;

/**
 * Texts for durations and for the repeat days of a timer.
 *
 * A timer's week is a bit mask with bit 0 = Sunday, bit 1 = Monday ... bit 6 = Saturday (the
 * day-of-week numbering of the library's timers, Sunday = 0). The boolean arrays of the repeat
 * dialog are in Monday..Sunday order. getWeek/weekBooleanToStr make the text that
 * getWeekInt/weekStrToBoolean read back.
 */
public class TimeUtils {

	public static final int WEEK_EVERY_DAY = 0x7f;
	/** Monday to Friday */
	public static final int WEEK_WORKDAY = 0x3e;
	/** Saturday and Sunday */
	public static final int WEEK_WEEKEND = 0x41;

	/** Short day names, indexed by bit (Sunday first). */
	private static final int[] WEEK_NAMES = { R.string.timer_week_sun, R.string.timer_week_mon,
			R.string.timer_week_tues, R.string.timer_week_wed, R.string.timer_week_thur,
			R.string.timer_week_fri, R.string.timer_week_sat };

	/**
	 * Duration text of a number of minutes, e.g. "2 hours 5 mins". With showDays whole days are
	 * split off first ("1 day 3 hours"): used for countdowns, which can run for days. Without it
	 * the text stays in hours and minutes, like a timer's run length.
	 */
	public static String durationFormat(Context context, int minutes, boolean showDays) {
		int days = 0;
		if (showDays) {
			days = minutes / (24 * 60);
			minutes -= days * 24 * 60;
		}
		int hours = minutes / 60;
		int mins = minutes % 60;

		StringBuilder sb = new StringBuilder();
		if (days > 0) {
			sb.append(context.getString(days == 1 ? R.string.timeformat_day : R.string.timeformat_days, days));
		}
		if (hours > 0) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(context.getString(hours == 1 ? R.string.timeformat_hour : R.string.timeformat_hours, hours));
		}
		if (mins > 0 || sb.length() == 0) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(context.getString(mins == 1 ? R.string.timeformat_min : R.string.timeformat_mins, mins));
		}
		return sb.toString();
	}

	/**
	 * Repeat text of a week mask: "every day", "workdays", "weekends", no day, or the short day
	 * names Monday first, separated by spaces.
	 */
	public static String getWeek(int week, Context context) {
		week &= WEEK_EVERY_DAY;
		if (week == 0) {
			return context.getString(R.string.timer_week_no_day);
		}
		if (week == WEEK_EVERY_DAY) {
			return context.getString(R.string.timer_week_every_day);
		}
		if (week == WEEK_WORKDAY) {
			return context.getString(R.string.timer_week_workday);
		}
		if (week == WEEK_WEEKEND) {
			return context.getString(R.string.timer_week_weekend);
		}
		StringBuilder sb = new StringBuilder();
		// Monday (bit 1) to Saturday (bit 6), then Sunday (bit 0)
		for (int i = 1; i <= 7; i++) {
			int bit = i % 7;
			if ((week & (1 << bit)) != 0) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(context.getString(WEEK_NAMES[bit]));
			}
		}
		return sb.toString();
	}

	/**
	 * Week mask of a text made by getWeek or weekBooleanToStr. A text it does not know gives 0.
	 */
	public static int getWeekInt(String weekStr, Context context) {
		if (weekStr == null) {
			return 0;
		}
		String str = weekStr.trim();
		if (str.equals(context.getString(R.string.timer_week_every_day))) {
			return WEEK_EVERY_DAY;
		}
		if (str.equals(context.getString(R.string.timer_week_workday))) {
			return WEEK_WORKDAY;
		}
		if (str.equals(context.getString(R.string.timer_week_weekend))) {
			return WEEK_WEEKEND;
		}
		if (str.equals(context.getString(R.string.timer_week_no_day))) {
			return 0;
		}
		int week = 0;
		String[] names = str.split("\\s+");
		for (String name : names) {
			for (int bit = 0; bit < 7; bit++) {
				if (name.equals(context.getString(WEEK_NAMES[bit]))) {
					week |= 1 << bit;
				}
			}
		}
		return week;
	}

	/**
	 * The days of a repeat text, Monday..Sunday (7 entries), for the repeat dialog.
	 */
	public static boolean[] weekStrToBoolean(String weekStr, Context context) {
		int week = getWeekInt(weekStr, context);
		boolean[] days = new boolean[7];
		for (int i = 0; i < 7; i++) {
			days[i] = (week & (1 << ((i + 1) % 7))) != 0;
		}
		return days;
	}

	/**
	 * Repeat text of the dialog's choices (Monday..Sunday), the same text getWeek gives.
	 */
	public static String weekBooleanToStr(boolean[] days, Context context) {
		int week = 0;
		for (int i = 0; i < 7 && i < days.length; i++) {
			if (days[i]) {
				week |= 1 << ((i + 1) % 7);
			}
		}
		return getWeek(week, context);
	}
}
