package com.galmevo.giearth;

/**
 * System management of a device; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class SystemManageActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.systems_management;
	}
}
