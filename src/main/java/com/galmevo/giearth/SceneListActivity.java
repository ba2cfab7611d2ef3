package com.galmevo.giearth;

/**
 * Scenes of a device (tab child); "handle" is the device. Plain screen (see PlainPageActivity).
 */
public class SceneListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.tab_scene;
	}
}
