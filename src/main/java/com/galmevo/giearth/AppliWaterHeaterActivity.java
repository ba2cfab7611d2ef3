package com.galmevo.giearth;

/**
 * Page of a water heater (sub_type 49); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AppliWaterHeaterActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.appli_type_waterheater;
	}
}
