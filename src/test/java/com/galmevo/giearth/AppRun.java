package com.galmevo.giearth;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from its launcher and prints each screen it shows with its texts.
 * Not a test of its own: run it with the README's command. Optional steps, separated by ';', drive it
 * as a user would: {@code type:ID=text} (no ID: the open dialog's field or date; a seek bar: dragged there), {@code click:ID} (ID is an R.id name), {@code wait:MS},
 * {@code back}, {@code launch} (opens the launcher again in the same process), {@code tap:TEXT} and
 * {@code hold:TEXT} (click or long-press the view showing TEXT: a list row, a dialog's button or item).
 * After a step the top screen is printed again (with its current tab's screen), then an open dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
	private int toasts;
	private final java.util.Map<TabHost.TabSpec, ActivityController<? extends Activity>> tabs = new java.util.HashMap<>();
	private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends Service>> services = new java.util.HashMap<>();

	@Test
	public void run() throws Exception {
		launch();
		for (String step : System.getProperty("app.steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("> " + step);
			Activity top = top();
			int screens = open.size();
			if (step.equals("launch")) {
				launch();
			} else if (step.equals("back")) {
				top.onBackPressed();
			} else if (step.startsWith("wait:")) {
				ShadowLooper.idleMainLooper(Long.parseLong(step.substring(5)), TimeUnit.MILLISECONDS);
			} else if (step.startsWith("type:")) {
				String[] kv = step.substring(5).split("=", 2);
				Dialog d = ShadowDialog.getLatestDialog();
				View v = kv[0].isEmpty() ? null : find(kv[0]);
				if (v instanceof SeekBar) { // a drag to the value
					SeekBar.OnSeekBarChangeListener l = shadowOf((SeekBar) v).getOnSeekBarChangeListener();
					l.onStartTrackingTouch((SeekBar) v);
					((SeekBar) v).setProgress(Integer.parseInt(kv[1]));
					l.onStopTrackingTouch((SeekBar) v);
				} else if (v == null && d instanceof DatePickerDialog) { // type:=YYYY-M-D
					String[] ymd = kv[1].split("-");
					((DatePickerDialog) d).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
				} else ((EditText) (v == null ? editText(d.getWindow().getDecorView()) : v)).setText(kv[1]);
			} else if (step.startsWith("click:")) {
				find(step.substring(6)).performClick();
			} else if (step.startsWith("tap:") || step.startsWith("hold:")) {
				press(step.substring(step.indexOf(':') + 1), step.startsWith("hold:"));
			}
			follow();
			if (open.size() == screens && top() == top) show(top);
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				System.out.println("== (dialog)");
				texts(d.getWindow().getDecorView(), "   ");
			}
		}
	}

	private View find(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View v = top().getWindow().getDecorView().findViewById(id);
		if (v == null && tab(top()) != null) v = tab(top()).getWindow().getDecorView().findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
		return v;
	}

	/** Clicks or long-presses the view that shows the text: in the open dialog, else on the top screen. */
	private void press(String text, boolean hold) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? withText(d.getWindow().getDecorView(), text) : null;
		if (v == null) v = withText(top().getWindow().getDecorView(), text);
		if (v == null && tab(top()) != null) v = withText(tab(top()).getWindow().getDecorView(), text);
		if (v == null) throw new IllegalArgumentException("no view shows " + text);
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (hold ? v.isLongClickable() && v.performLongClick() : v.hasOnClickListeners() && v.performClick()) return;
			if (v.getParent() instanceof TabHost) { // a tab's indicator; the app's tab tags are their titles
				((TabHost) v.getParent()).setCurrentTabByTag(text);
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				if (!hold) list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				else list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new IllegalArgumentException("nothing takes a " + (hold ? "long-press" : "click") + " on " + text);
	}

	/** The first text field in the view (type:=TEXT types into the open dialog's). */
	private View editText(View v) {
		if (v instanceof EditText) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = editText(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** The screen in the current tab of a tab screen: Robolectric's TabHost starts none, so it is started here. */
	@SuppressWarnings("unchecked")
	private Activity tab(Activity a) {
		TabHost host = a instanceof TabActivity ? (TabHost) a.findViewById(android.R.id.tabhost) : null;
		TabHost.TabSpec spec = host == null ? null : shadowOf(host).getCurrentTabSpec();
		if (spec == null) return null;
		if (!tabs.containsKey(spec)) {
			Intent intent = shadowOf(spec).getContentAsIntent();
			try {
				tabs.put(spec, Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return tabs.get(spec).get();
	}

	private View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private Activity top() {
		for (int i = open.size() - 1; i >= 0; i--) {
			Activity a = open.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) return a;
		}
		throw new IllegalStateException("no screen open");
	}

	private void launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent);
		follow();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		open.add(c);
		show(c.get());
	}

	/** Runs the app's queued work and opens each service and screen it starts, until it is idle. */
	@SuppressWarnings("unchecked")
	private void follow() throws Exception {
		for (int round = 0; round < 50; round++) {
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			Intent s = shadowOf(app).getNextStartedService();
			if (s != null) {
				// A started service is created once, as Android does; later starts reach the same one.
				if (!services.containsKey(s.getComponent().getClassName()))
					services.put(s.getComponent().getClassName(), Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s).create());
				services.get(s.getComponent().getClassName()).startCommand(0, 1);
				continue;
			}
			if (ShadowToast.shownToastCount() > toasts)
				System.out.println("   (toast) " + ShadowToast.getTextOfLatestToast());
			toasts = ShadowToast.shownToastCount();
			Intent a = shadowOf(app).getNextStartedActivity();
			if (a == null) return;
			open(a);
		}
	}

	private void show(Activity a) {
		ShadowLooper.idleMainLooper();
		System.out.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? " \"" + a.getTitle() + "\"" : ""));
		texts(a.getWindow().getDecorView(), "   ");
		if (tab(a) != null) {
			System.out.println("   -- tab " + tab(a).getClass().getSimpleName());
			texts(tab(a).getWindow().getDecorView(), "   ");
		}
	}

	private void texts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				System.out.println(indent + (v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : t.getClass().getSimpleName()) + ": " + s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
	}
}
