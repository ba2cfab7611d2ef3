package com.galmevo.giearth;

/**
 * Adds a plug timer; "slave_handle" is the plug slave. Plain screen (see PlainPageActivity).
 */
public class PlugAddTimerActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.plug_add_timer_title;
	}
}
