package com.galmevo.giearth;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric shadows that let a TabActivity's tabs work as on a device (add them with
 * {@code @Config(shadows = {TabScreens.class, TabScreens.Host.class, TabScreens.Spec.class})}):
 * Android's own TabHost and TabSpec run, and the tab's LocalActivityManager starts each tab's
 * screen with Robolectric, shows its window in the tab and keeps only the current tab's screen
 * resumed while the tab screen is, stopping it while the tab screen is covered.
 */
@Implements(LocalActivityManager.class)
public class TabScreens {
	private final Map<String, ActivityController<? extends Activity>> screens = new HashMap<>();
	private ActivityController<? extends Activity> current;
	private boolean resumed, stopped;

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> c = screens.get(id);
		if (c == null) {
			c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			c.create().start().postCreate(null);
			screens.put(id, c);
		}
		if (c != current) {
			if (current != null && resumed) current.pause();
			current = c;
			if (resumed) c.resume();
		}
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (current != null && stopped) current.restart();	// a covered tab screen's tab starts again
		stopped = false;
		if (current != null) current.resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null && resumed) current.pause();
		resumed = false;
	}

	@Implementation
	protected void dispatchStop() {
		if (current != null && !stopped) current.stop();
		stopped = true;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : screens.values()) c.stop().destroy();
		screens.clear();
		current = null;
	}
}
