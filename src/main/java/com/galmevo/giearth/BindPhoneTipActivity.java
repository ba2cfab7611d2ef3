package com.galmevo.giearth;

/**
 * Tip about binding phones to a device; "handle" is the device or slave. Plain screen (see PlainPageActivity).
 */
public class BindPhoneTipActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.bind_phone;
	}
}
