package com.galmevo.giearth;

/**
 * Page of an IR repeater device (sub_type 1); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class IRTabActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.tab_irrepeater_title;
	}
}
