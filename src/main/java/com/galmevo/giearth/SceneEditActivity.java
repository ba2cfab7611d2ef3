package com.galmevo.giearth;

/**
 * Scene editor of a device; "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class SceneEditActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.sceneedit_title;
	}
}
