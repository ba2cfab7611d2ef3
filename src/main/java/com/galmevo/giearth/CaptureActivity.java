package com.galmevo.giearth;

/**
 * Bar code scan page. Plain screen (see PlainPageActivity).
 */
public class CaptureActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.scan_bar_code;
	}
}
