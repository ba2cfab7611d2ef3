package com.galmevo.giearth;

/**
 * Quick configuration of a device; "dev_sn" is the camera to configure, "dev_handle" 0 for none. Plain screen (see PlainPageActivity).
 */
public class QuikConfigerOne extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.quik_configer;
	}
}
