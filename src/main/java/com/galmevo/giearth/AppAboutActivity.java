package com.galmevo.giearth;

/**
 * About page; "handle" is the device, slave or phone user it was opened from, "phone_num" the phone account. Plain screen (see PlainPageActivity).
 */
public class AppAboutActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.sys_settings_about;
	}
}
