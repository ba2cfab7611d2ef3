package com.galmevo.giearth;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.SQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in Robolectric as the system would for the tests: a fresh process (the app's static
 * state cleared), the launcher intent, each started service created once, each started screen opened
 * on top of the previous one (which is paused), finishing screens destroyed.
 */
class AppDriver {
	final Application app = RuntimeEnvironment.getApplication();
	/** Every screen intent the app started, in order. */
	final List<Intent> started = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Screen intents started for a result: the screen that asked and the request code. */
	private final Map<Intent, Object[]> results = new HashMap<>();

	AppDriver() {
		CLib.UserList.clear();
		CLib.handler = null;
		Config._instance = null;
		BaseActivity.resumedActivities.clear();
	}

	Activity launch() {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		follow();
		return top();
	}

	@SuppressWarnings("unchecked")
	Activity open(Intent intent) {
		Activity prev = topOrNull();
		if (prev != null && resumed(prev)) controller(prev).pause();
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		screens.add(c);
		c.setup();
		settle();
		return c.get();
	}

	/** Creates the started services, opens the started screens and runs the app's queued work until it is idle. */
	@SuppressWarnings("unchecked")
	void follow() {
		boolean idled = false;
		for (int round = 0; round < 100; round++) {
			Intent s = shadowOf(app).getNextStartedService();
			if (s != null) {
				String name = s.getComponent().getClassName();
				ServiceController<? extends Service> sc = services.get(name);
				if (sc == null) {
					try {
						sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), s).create();
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
					services.put(name, sc);
				}
				sc.startCommand(0, 1);
			} else {
				Intent a = shadowOf(app).getNextStartedActivity();
				if (a != null) {
					started.add(a);
					int request = shadowOf(screens.get(0).get()).getNextStartedActivityForResult().requestCode;
					if (request >= 0) results.put(a, new Object[] { topOrNull(), request });
					open(a);
				} else if (idled) {
					return;
				} else {
					idle(4000);
					idled = true;
					continue;
				}
			}
			idled = false;
		}
	}

	void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		settle();
	}

	/** Destroys finishing screens; the top one resumes when nothing else is about to open. */
	private void settle() {
		for (ActivityController<? extends Activity> c : screens) {
			Activity a = c.get();
			if (a.isFinishing() && !a.isDestroyed()) {
				Object[] r = results.remove(a.getIntent());
				if (r != null)
					shadowOf((Activity) r[0]).callOnActivityResult((Integer) r[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				if (resumed(a)) c.pause();
				c.stop().destroy();
			}
		}
		Activity top = topOrNull();
		if (top != null && !resumed(top) && shadowOf(app).peekNextStartedActivity() == null)
			controller(top).resume();
	}

	/** Closes every open screen. */
	void close() {
		for (ActivityController<? extends Activity> c : screens) {
			Activity a = c.get();
			if (!a.isDestroyed()) {
				if (resumed(a)) c.pause();
				c.stop().destroy();
			}
		}
	}

	Activity top() {
		Activity a = topOrNull();
		assertNotNull("no screen open", a);
		return a;
	}

	private Activity topOrNull() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) return a;
		}
		return null;
	}

	private ActivityController<? extends Activity> controller(Activity a) {
		for (ActivityController<? extends Activity> c : screens)
			if (c.get() == a) return c;
		throw new IllegalStateException();
	}

	private static boolean resumed(Activity a) {
		return BaseActivity.resumedActivities.contains(a);
	}

	/** The view of the top screen with this R.id name. */
	View view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View v = top().getWindow().getDecorView().findViewById(id);
		assertNotNull("no view " + idName + " on " + top().getClass().getSimpleName(), v);
		return v;
	}

	void type(String idName, String text) {
		((EditText) view(idName)).setText(text);
	}

	void click(String idName) {
		view(idName).performClick();
		follow();
	}

	/** The screen classes started, in order. */
	List<String> startedClasses() {
		List<String> names = new ArrayList<>();
		for (Intent i : started) names.add(i.getComponent().getClassName());
		return names;
	}

	/** A library event, as the library posts it to CLib.handler. */
	void event(int event, int obj_handle, int err_no) {
		Message msg = CLib.handler.obtainMessage(event);
		Bundle b = new Bundle();
		b.putInt("event", event);
		b.putInt("obj_handle", obj_handle);
		b.putInt("err_no", err_no);
		msg.setData(b);
		CLib.handler.sendMessage(msg);
		idle(100);
	}

	/**
	 * Logs in inside the library as the login screen does and saves the user as the current one;
	 * returns the user as CLib.UserList holds it once the login event has arrived.
	 */
	UserInfo login(String username, String password) {
		UserInfo u = new UserInfo();
		assertEquals(0, CLib.ClUserLogin(u, username, password, 1));
		CLib.AddUser(u);
		idle(100);
		UserInfo user = CLib.UserLookup(u.UserHandle);
		SQLiteHelper.getInstance().update_or_insert_user(app, user, true, user.getUserType());
		return user;
	}
}
