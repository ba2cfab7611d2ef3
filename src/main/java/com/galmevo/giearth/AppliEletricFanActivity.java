package com.galmevo.giearth;

/**
 * Page of an electric fan (sub_type 52); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class AppliEletricFanActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.appli_type_eletricfan;
	}
}
