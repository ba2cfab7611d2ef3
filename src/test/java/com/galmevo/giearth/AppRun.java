package com.galmevo.giearth;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnezo.utils.wheel.WheelAdapter;
import com.ixnezo.utils.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from its launcher and prints each screen it shows with its texts.
 * Not a test of its own: run it with the README's command. Optional steps, separated by ';', drive it
 * as a user would: {@code type:ID=text}, {@code click:ID} (ID is an R.id name, in the open dialog or on the top
 * screen; for {@code type:} in a dialog also the text its field without id shows), {@code wait:MS},
 * {@code back}, {@code launch} (opens the launcher again in the same process), {@code start:CLASS} (starts
 * the screen class declared in the manifest, as {@code am start} would), {@code tap:TEXT} and
 * {@code hold:TEXT} (click or long-press the view showing TEXT: a list row, a dialog's button or item, a
 * view whose description starts with TEXT), {@code check:TEXT} (the check box of the list row showing TEXT), {@code home} (the app goes to the background),
 * {@code notification} (tap the latest notification), {@code link:ID=URL} (follow a link on web view ID),
 * {@code type:ID=N} on a seek bar (drags it to N), {@code roll:ID=N} (drag a wheel by N rows), {@code date:YYYY-M-D} (sets the open date picker) and
 * {@code wifi:SSID} (the phone joins the Wi-Fi network SSID; {@code wifi:} turns Wi-Fi off).
 * After a step the top screen is printed again, then an open dialog. Tab screens show their tab's screen
 * (TabScreens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp", shadows = { TabScreens.class, TabScreens.Host.class, TabScreens.Spec.class })	// tall enough to show every row of a list
public class AppRun {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int toasts;
	private final Set<Notification> shown = new HashSet<>();
	private final Set<ActivityController<? extends Activity>> covered = new HashSet<>();
	private final Set<ActivityController<? extends Activity>> left = new HashSet<>();
	/** Screen intents started for a result: the screen that asked and the request code. */
	private final Map<Intent, Object[]> results = new HashMap<>();

	@Test
	public void run() throws Exception {
		launch();
		for (String step : System.getProperty("app.steps", "").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("> " + step);
			int screens = open.size();
			if (step.equals("launch")) {
				launch();
			} else if (step.equals("back")) {
				// The back key, to an open dialog first.
				Dialog d = ShadowDialog.getLatestDialog();
				Activity top = top();
				for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
					if (d != null && d.isShowing()) d.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
					else top.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
			} else if (step.equals("home") || step.equals("notification")) {
				ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
				p.importance = step.equals("home") ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
				if (step.equals("notification")) notifications().get(notifications().size() - 1).contentIntent.send();
			} else if (step.startsWith("link:")) {
				String[] kv = step.substring(5).split("=", 2);
				WebView w = (WebView) find(kv[0]);
				if (w.copyBackForwardList().getSize() == 0) shadowOf(w).pushEntryToHistory(w.getUrl());
				shadowOf(w).performSuccessfulPageLoadClientCallbacks();
				shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, kv[1]);
				shadowOf(w).pushEntryToHistory(kv[1]);
			} else if (step.startsWith("start:")) {
				open(new Intent().setClassName(app, app.getPackageName() + "." + step.substring(6)));
			} else if (step.startsWith("wait:")) {
				ShadowLooper.idleMainLooper(Long.parseLong(step.substring(5)), TimeUnit.MILLISECONDS);
			} else if (step.startsWith("type:")) {
				String[] kv = step.substring(5).split("=", 2);
				View v = kv[0].isEmpty() ? first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) : find(kv[0]);
				if (v instanceof SeekBar) { // a drag to the value
					SeekBar.OnSeekBarChangeListener l = shadowOf((SeekBar) v).getOnSeekBarChangeListener();
					l.onStartTrackingTouch((SeekBar) v);
					((SeekBar) v).setProgress(Integer.parseInt(kv[1]));
					l.onStopTrackingTouch((SeekBar) v);
				} else ((EditText) v).setText(kv[1]);
			} else if (step.startsWith("click:")) {
				find(step.substring(6)).performClick();
			} else if (step.startsWith("check:")) {	// the check box of the list row that shows the text
				View row = withText(top().getWindow().getDecorView(), step.substring(6));
				while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
				first(row, CompoundButton.class).performClick();
			} else if (step.startsWith("roll:")) {
				String[] kv = step.substring(5).split("=", 2);
				roll(find(kv[0]), Integer.parseInt(kv[1]));
			} else if (step.startsWith("date:")) {
				String[] ymd = step.substring(5).split("-");
				((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			} else if (step.startsWith("wifi:")) {
				WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = ShadowWifiInfo.newInstance();
				if (step.length() > 5) shadowOf(info).setSSID(step.substring(5));
				shadowOf(wifi).setConnectionInfo(info);
				wifi.setWifiEnabled(step.length() > 5);
			} else if (step.startsWith("tap:") || step.startsWith("hold:")) {
				press(step.substring(step.indexOf(':') + 1), step.startsWith("hold:"));
			}
			follow();
			if (topScreen() == null) System.out.println("== (no screen open)");
			else if (open.size() == screens) show(top());
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				System.out.println("== (dialog)");
				texts(d.getWindow().getDecorView(), "   ");
			}
		}
	}

	private View find(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null || !d.isShowing() ? null : id != 0 ? d.getWindow().getDecorView().findViewById(id) : field(d.getWindow().getDecorView(), idName);
		if (v == null && id != 0) v = top().getWindow().getDecorView().findViewById(id);
		if (v == null && id != 0) v = shown(top().getWindow().getDecorView(), id);
		if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
		return v;
	}

	/** The text field showing the text (a dialog's field without an id). */
	private View field(View v, String text) {
		if (v instanceof EditText && text.equals(((EditText) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = field(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The shown view with the id, also inside the screen of a tab (findViewById stops at a window). */
	private View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks or long-presses the view that shows the text: in the open dialog, else on the top screen. */
	private void press(String text, boolean hold) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? withText(d.getWindow().getDecorView(), text) : null;
		if (v == null) v = withText(top().getWindow().getDecorView(), text);
		if (v == null) throw new IllegalArgumentException("no view shows " + text);
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (hold ? v.hasOnLongClickListeners() && (v.performLongClick() || true) : v.hasOnClickListeners() && v.performClick()) return;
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

	/** Drags a wheel by n rows (positive: to later items), as a finger does. */
	private void roll(View wheel, int n) {
		float dy = -n * 36 * wheel.getResources().getDisplayMetrics().density;
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, dy, 0));
	}

	/** The first view of the class in v (type:=text types into the open dialog's text field). */
	private View first(View v, Class<? extends View> cls) {
		if (cls.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (first(((ViewGroup) v).getChildAt(i), cls) != null) return first(((ViewGroup) v).getChildAt(i), cls);
		return null;
	}

	private View withText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v.getContentDescription() != null && v.getContentDescription().toString().startsWith(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private Activity top() {
		ActivityController<? extends Activity> c = topScreen();
		if (c == null) throw new IllegalStateException("no screen open");
		return c.get();
	}

	private ActivityController<? extends Activity> topScreen() {
		for (int i = open.size() - 1; i >= 0; i--) {
			Activity a = open.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) return open.get(i);
		}
		return null;
	}

	private void launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent);
		follow();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The screen it covers stops, and starts again when it is on top once more (see follow).
		ActivityController<? extends Activity> prev = topScreen();
		if (prev != null && covered.add(prev)) prev.pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		open.add(c);
		show(c.get());
	}

	/** Runs the app's queued work and opens each service and screen it starts, until it is idle. */
	@SuppressWarnings("unchecked")
	private void follow() throws Exception {
		for (int round = 0; round < 50; round++) {
			leave();
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			Intent s = shadowOf(app).getNextStartedService();
			if (s != null) {
				String name = s.getComponent().getClassName(); // a started service is created once
				if (!services.containsKey(name)) services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), s).create());
				services.get(name).startCommand(0, 1);
				continue;
			}
			if (ShadowToast.shownToastCount() > toasts)
				System.out.println("   (toast) " + ShadowToast.getTextOfLatestToast());
			toasts = ShadowToast.shownToastCount();
			for (Notification n : notifications())
				if (shown.add(n)) System.out.println("   (notification) " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
			Intent a = shadowOf(app).getNextStartedActivity();
			if (a != null) {
				int request = shadowOf(open.get(0).get()).getNextStartedActivityForResult().requestCode;
				if (request >= 0) results.put(a, new Object[] { top(), request });
				open(a);
			} else if (!leave()) return;
		}
	}

	/**
	 * As on a device before time passes: a tab's screen that finishes finishes its tab screen
	 * (finishFromChild); a finishing screen pauses and hands back its result; the screen below
	 * starts again unless another is about to open. False when nothing moved.
	 */
	private boolean leave() {
		boolean moved = false;
		for (ActivityController<? extends Activity> c : open) {
			Activity a = c.get(), tab = a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : null;
			if (tab != null && tab.isFinishing() && !a.isFinishing()) a.finishFromChild(tab);
			if (!a.isFinishing() || !left.add(c)) continue;
			Object[] r = results.remove(a.getIntent());
			if (r != null) shadowOf((Activity) r[0]).callOnActivityResult((Integer) r[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			if (!covered.contains(c)) c.pause();
			moved = true;
		}
		ActivityController<? extends Activity> top = topScreen();
		if (shadowOf(app).peekNextStartedActivity() != null || !covered.remove(top)) return moved;
		top.restart().resume();
		return true;
	}

	/** The app's notifications that the user sees (with a title). */
	private List<Notification> notifications() {
		List<Notification> list = new ArrayList<>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (n.extras.get(Notification.EXTRA_TITLE) != null) list.add(n);
		return list;
	}

	private void show(Activity a) throws Exception {
		ShadowLooper.idleMainLooper();
		System.out.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? " \"" + a.getTitle() + "\"" : ""));
		texts(a.getWindow().getDecorView(), "   ");
	}

	private void texts(View v, String indent) throws Exception {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (s == null ? "" : s);
			boolean art = v instanceof Button && v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() > 0;
			if (s != null && s.length() > 0 || art)	// a button without a word shows its picture
				System.out.println(indent + (v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : t.getClass().getSimpleName()) + ": " + (s == null ? "" : s)
						+ (art ? " [" + app.getResources().getResourceEntryName(shadowOf(v.getBackground()).getCreatedFromResId()) + "]" : ""));
		} else if (v.getContentDescription() != null && v.getId() > 0)
			System.out.println(indent + app.getResources().getResourceEntryName(v.getId()) + ": " + v.getContentDescription());
		if (v instanceof WebView)
			System.out.println(indent + app.getResources().getResourceEntryName(v.getId()) + ": " + ((WebView) v).getUrl());
		if (v instanceof ImageView && v.getId() >>> 24 == 0x7f) {
			Drawable dr = v.getBackground() != null ? v.getBackground() : ((ImageView) v).getDrawable();
			int res = dr == null ? 0 : shadowOf(dr).getCreatedFromResId();
			if (res > 0) System.out.println(indent + app.getResources().getResourceEntryName(v.getId()) + ": [" + app.getResources().getResourceEntryName(res) + "]");
		}
		if (v instanceof WheelView) {
			Field f = WheelView.class.getDeclaredField("adapter");
			f.setAccessible(true);
			if (f.get(v) != null)	// a wheel with only a label (the timer's "start" column) has none
				System.out.println(indent + app.getResources().getResourceEntryName(v.getId()) + ": " + ((WheelAdapter) f.get(v)).getItem(((WheelView) v).currentItem));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
	}
}
