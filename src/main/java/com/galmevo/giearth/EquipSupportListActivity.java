package com.galmevo.giearth;

/**
 * Equipment types a device supports; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class EquipSupportListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.equip_support_list_title;
	}
}
