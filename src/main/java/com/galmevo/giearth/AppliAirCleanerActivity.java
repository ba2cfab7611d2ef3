package com.galmevo.giearth;

/**
 * Page of an air cleaner (sub_type 51); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AppliAirCleanerActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.appli_type_aircleaner;
	}
}
