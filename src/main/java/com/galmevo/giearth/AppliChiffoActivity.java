package com.galmevo.giearth;

/**
 * Page of an A9 water heater (sub_type 49 with waterHeaterA9); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AppliChiffoActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.appli_type_waterheaterA9;
	}
}
