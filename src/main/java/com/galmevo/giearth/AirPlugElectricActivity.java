package com.galmevo.giearth;

/**
 * Electricity of an air plug (tab child); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AirPlugElectricActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.v3_tab_eletric;
	}
}
