package com.galmevo.giearth;

/**
 * Page of an air heater (sub_type 50 without airHeaterYcyt); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AppliAirHeaterActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.appli_type_airheater;
	}
}
