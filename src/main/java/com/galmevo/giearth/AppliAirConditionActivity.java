package com.galmevo.giearth;

/**
 * Page of an air-conditioner appliance (sub_type 48); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AppliAirConditionActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.appli_type_airconditioner;
	}
}
