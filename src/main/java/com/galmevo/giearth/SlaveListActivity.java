package com.galmevo.giearth;

/**
 * Slaves of a device; "handle" is the device. Closed by ActivityManagement.finishActivity(SlaveListActivity.class). Plain screen (see PlainPageActivity).
 */
public class SlaveListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.slave_title;
	}
}
