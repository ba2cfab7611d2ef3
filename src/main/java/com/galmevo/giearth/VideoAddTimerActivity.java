package com.galmevo.giearth;

/**
 * Adds or edits a camera timer; "slave_handle" is the camera slave. Plain screen (see PlainPageActivity).
 */
public class VideoAddTimerActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.edit_timer_title;
	}
}
