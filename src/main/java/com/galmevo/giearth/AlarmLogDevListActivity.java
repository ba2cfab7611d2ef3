package com.galmevo.giearth;

/**
 * Alarm logs of a device, opened from an alarm notification; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AlarmLogDevListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.alarm_log;
	}
}
