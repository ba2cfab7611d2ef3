package com.galmevo.giearth;

/**
 * Main page of a device (gateway and other types without a page of their own); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class MainPageActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.main_page_title;
	}
}
