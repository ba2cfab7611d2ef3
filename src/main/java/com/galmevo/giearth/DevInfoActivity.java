package com.galmevo.giearth;

/**
 * Information page of a device or slave: "slave_handle", "slave_name", "slave_sn". Plain screen (see PlainPageActivity).
 */
public class DevInfoActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.sys_dev_info;
	}
}
