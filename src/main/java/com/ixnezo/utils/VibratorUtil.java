/*
 * Vibrates the phone once, for the given number of milliseconds, through the system Vibrator
 * service.
 */
package com.ixnezo.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Short vibration as key feedback.
 */
public class VibratorUtil {

	public static void Vibrate(Context context, long milliseconds) {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
