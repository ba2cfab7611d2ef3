package com.galmevo.giearth;

/**
 * Equipment of a device (tab child); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class EquipmentListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.tab_equipment;
	}
}
