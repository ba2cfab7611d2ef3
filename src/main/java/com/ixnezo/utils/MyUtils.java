package com.ixnezo.utils;

import android.content.Context;
import android.os.SystemClock;

/**
 * Small static helpers: serial number text, click debounce, phone number check, dp to px.
 */
public class MyUtils {

	private static long lastClickTime = 0;

	/**
	 * The serial as stored and used as a login name: its decimal digits, the same text as
	 * String.valueOf(sn), which SQLiteHelper also writes.
	 */
	public static String FormatSn(long sn) {
		return String.valueOf(sn);
	}

	/**
	 * The serial as shown to the user. A serial of 0 or less is no serial and gives "".
	 */
	public static String formatSnShow(long sn) {
		if (sn <= 0) {
			return "";
		}
		return String.valueOf(sn);
	}

	/**
	 * Click debounce. Returns true for a click to act on, and false for a repeat that comes within
	 * Config.FASTCLICK_TIME ms of the last accepted click (the callers act only on true).
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime >= 0 && now - lastClickTime < Config.FASTCLICK_TIME) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	/**
	 * A mobile phone number: 11 digits starting with 1. Such a text always parses as a long,
	 * which SQLiteHelper relies on for the password key.
	 */
	public static boolean isPhoneNumber(String str) {
		if (str == null) {
			return false;
		}
		return str.matches("1[0-9]{10}");
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
