package com.galmevo.giearth;

/**
 * Application to bind this phone to a device; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class BindPhoneApplytActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.bind_phone_apply;
	}
}
