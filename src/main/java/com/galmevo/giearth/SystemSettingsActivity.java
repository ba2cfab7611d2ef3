package com.galmevo.giearth;

/**
 * System settings of a device; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class SystemSettingsActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.system_settings;
	}
}
