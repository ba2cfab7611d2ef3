package com.galmevo.giearth;

/**
 * Alarm log details of a device; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AlarmLogDetailListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.safe_detail_log_title;
	}
}
