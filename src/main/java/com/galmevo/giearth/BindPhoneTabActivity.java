package com.galmevo.giearth;

/**
 * Phones bound to a device; "handle" is the device or slave. Plain screen (see PlainPageActivity).
 */
public class BindPhoneTabActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.bind_list;
	}
}
