package com.galmevo.giearth;

/**
 * Timers of a plug; "handle" is the plug slave. Plain screen (see PlainPageActivity).
 */
public class PlugTimerListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.timer_list_title;
	}
}
