package com.galmevo.giearth;

/**
 * Video of a camera; "handle" is the camera object. Plain screen (see PlainPageActivity).
 */
public class VideoActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.watch_video;
	}
}
