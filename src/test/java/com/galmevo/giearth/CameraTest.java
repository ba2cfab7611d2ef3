/*
 * Robolectric tests that drive the camera screens through an AppDriver on the world file named by
 * the clib.world system property. Each test logs a device in with start, then acts on the screens
 * the way a user does: it finds views by their shown text in the top activity or the latest
 * dialog, clicks or long-presses the row that owns them, and asserts on shown texts, toasts, the
 * intents the driver recorded and the class of the top activity. The text helpers walk the view
 * tree in pre-order. Because of that, tests can compare positions in the list of texts: a status
 * text sits just before its camera's name, and an area header sits two entries before it.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.clib.CLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screens' jobs on the camera world (src/test/resources/cameras/world.txt). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")	// every camera row shows under the alarm strip
public class CameraTest {
	/**
	 * A new driver is made before each test and closed after it, so no screens or recorded intents
	 * carry over between tests.
	 */
	private AppDriver app;

	@Before
	public void setUp() {
		// The property is process-wide, so it is set before the driver is built and cleared after
		// the driver is closed; other test classes therefore do not run on the camera world.
		System.setProperty("clib.world", "src/test/resources/cameras/world.txt");
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
		System.clearProperty("clib.world");
	}

	/**
	 * Resolves a string resource through the app, so assertions compare against the app's own
	 * wording rather than copied literals.
	 */
	private String text(int res) {
		return app.app.getString(res);
	}

	/**
	 * Depth-first pre-order walk that appends each non-empty TextView's text to out. A view that
	 * is not VISIBLE cuts off its whole subtree, so GONE and INVISIBLE rows add nothing. The order
	 * is what lets tests use indexOf to check what precedes a name.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private List<String> screen() {
		return texts(app.top().getWindow().getDecorView(), new ArrayList<String>());
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView; visibility is not
	 * checked.
	 */
	private String shown(String idName) {
		return ((TextView) app.view(idName)).getText().toString();
	}

	/**
	 * Returns the first pre-order match or null. With text null, any instance of cls matches,
	 * which is how enter finds the dialog's EditText. With text given, the view is cast to
	 * TextView, so cls must be TextView or a subclass. Unlike texts, it also finds invisible
	 * views.
	 */
	private static View find(View v, String text, Class<?> cls) {
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text, cls);
			if (found != null) return found;
		}
		return null;
	}

	/** The list row of the top screen that shows the text. */
	private View row(String text) {
		// Precondition: the text is on the top screen and one of its ancestors has a click
		// listener; the climb stops at the first such ancestor.
		View v = find(app.top().getWindow().getDecorView(), text, TextView.class);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		return v;
	}

	/**
	 * Asserting that the dialog is showing makes each dialog helper fail at once when no dialog is
	 * open, instead of searching a stale one.
	 */
	private View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d.getWindow().getDecorView();
	}

	/** Clicks what the open dialog shows with this text: a button or a list item. */
	private void pick(String text) {
		// Climbs from the text to a clickable ancestor, or stops at a child of an AdapterView.
		// Plain dialog buttons take performClick; list dialog items need performItemClick with the
		// position the list gives for that child, because they have no listener of their own.
		View v = find(dialog(), text, TextView.class);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
		if (v.hasOnClickListeners()) v.performClick();
		else {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		}
		// Every helper that clicks ends with follow, since the tests next read app.top() for the
		// screen the click opened.
		app.follow();
	}

	/**
	 * Fills the first EditText of the open dialog, then confirms with the OK button.
	 */
	private void enter(String text) {
		((EditText) find(dialog(), null, EditText.class)).setText(text);
		pick(text(R.string.common_ok));
	}

	/**
	 * Long-presses the row, then picks the menu item. Passing null leaves the menu open so a test
	 * can inspect it.
	 */
	private void hold(String rowText, String item) {
		row(rowText).performLongClick();
		app.follow();
		if (item != null) pick(item);
	}

	/**
	 * Looks through the objects of the device logged in by most tests for the one with this serial
	 * and returns its handle, or 0 when none matches, so expected intent extras come from the
	 * world and are not hard-coded.
	 */
	private int handle(long sn) {
		for (com.ixnezo.clib.Obj o : CLib.DevLookup(100300000002L).objs)
			if (o.sn == sn) return o.handle;
		return 0;
	}

	/** Logs the device in and starts the app, which opens its page; closes what that page opened over itself. */
	private Activity start(long sn) {
		// The first launch brings up the app for login; the second launch opens the device's page
		// now that the device is logged in.
		app.launch();
		app.login(String.valueOf(sn), "123456");
		app.launch();
		// Whatever the page opened over itself is finished one screen at a time. The idle after
		// each finish lets the next screen come to the front before the check, until the camera
		// list or a tab screen is on top.
		while (!(app.top() instanceof CameraListActivity || app.top() instanceof TabActivity)) {
			app.top().finish();
			app.idle(0);
		}
		return app.top();
	}

	@Test
	public void cameraListShowsAreasPlaysFirstCameraAndAlarms() {
		start(100300000002L);
		List<String> s = screen();
		assertTrue(s.toString(), s.containsAll(Arrays.asList("Front yard", "Yard camera", text(R.string.sys_dev_bind_online),
				"Porch camera", text(R.string.sys_dev_unbind), text(R.string.area_other), "Door camera", "Garage camera",
				text(R.string.sys_dev_bind_offline))));
		// Yard camera belongs to an area listed above the catch-all area header.
		assertTrue(s.indexOf("Yard camera") < s.indexOf(text(R.string.area_other)));
		// The first camera played by itself after 2 s.
		Intent play = app.started.get(app.started.size() - 1);
		// The last recorded intent is the automatic play, and it must carry the handle of the
		// first camera's object.
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(handle(100300000011L), play.getIntExtra("handle", 0));

		assertEquals("2", shown("TextView_page_camera_list_alarm_num"));
		// 120 unread logs, pushed by event 502, show as "99+", so the badge is capped at two
		// digits.
		CLib.DevLookup(100300000002L).unreadLogs = 120;
		app.event(502, 0, 0);
		assertEquals("99+", shown("TextView_page_camera_list_alarm_num"));
		app.click("LinearLayout_page_camera_list_alert");
		assertEquals(AlarmLogDetailListActivity.class, app.top().getClass());

		// A second device on the same driver has no cameras, so the page shows its empty text
		// instead of a list.
		start(100300000003L);
		assertEquals(text(R.string.info_no_camera), shown("TextView_page_camera_list_no_content"));
	}

	@Test
	public void tapBindsAnUnboundCameraAndShowsAWrongPassword() {
		start(100300000002L);
		// Tapping an unbound camera asks for confirmation. Confirming without a password only
		// toasts a prompt, and the wrong password then shows an error on the screen.
		row("Porch camera").performClick();
		pick(text(R.string.common_ok));
		assertEquals(text(R.string.slave_input_bindpwd), ShadowToast.getTextOfLatestToast());
		enter("111");
		assertTrue(screen().contains(text(R.string.slave_binding_err_pwd)));
		hold("Porch camera", text(R.string.sys_dev_mod_bind_pwd));
		enter("888888");
		List<String> s = screen();
		// The status text is the entry just before the camera name, so index minus one is the
		// Porch camera's new status.
		assertEquals(text(R.string.sys_dev_bind_online), s.get(s.indexOf("Porch camera") - 1));
		row("Porch camera").performClick();
		app.follow();
		assertEquals(VideoActivity.class, app.top().getClass());
	}

	@Test
	public void longPressRenamesMovesUnbindsAndOpensTheCamerasScreens() {
		start(100300000002L);
		int opened = app.started.size();
		hold("Yard camera", text(R.string.sys_dev_mod_name));
		// Renaming opens a dialog, not a screen, so no intent is recorded.
		assertEquals(opened, app.started.size());
		// A blank name is refused with the input-name toast, and the dialog stays open for the
		// next entry.
		enter(" ");
		assertEquals(text(R.string.slave_input_name), ShadowToast.getTextOfLatestToast());
		enter("Yard cam");
		assertEquals(text(R.string.slave_change_name_ok), ShadowToast.getTextOfLatestToast());
		hold("Yard cam", text(R.string.modify_area));
		pick("Garage");
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		List<String> s = screen();
		// After the move, the entries read area header, status, then name, so the header is two
		// entries before the name.
		assertEquals("Garage", s.get(s.indexOf("Yard cam") - 2));
		hold("Yard cam", text(R.string.sys_dev_action_unbind));
		s = screen();
		assertEquals(text(R.string.sys_dev_unbind), s.get(s.indexOf("Yard cam") - 1));

		hold("Door camera", text(R.string.more_timer_manage));
		assertEquals(VideoTimerListActivity.class, app.top().getClass());
		app.top().finish();
		hold("Door camera", text(R.string.watch_video));
		assertEquals(VideoTFActivity.class, app.top().getClass());
		app.top().finish();
		hold("Door camera", "Camera info");
		// The Camera info screen gets the handle of the object whose serial equals the logged-in
		// device's.
		assertEquals(handle(100300000002L), app.top().getIntent().getIntExtra("slave_handle", 0));
		app.top().finish();
		hold("Door camera", text(R.string.sys_dev_reroot));
		// Reboot first asks for confirmation in a dialog; the success toast comes only after OK.
		assertTrue(texts(dialog(), new ArrayList<String>()).contains(text(R.string.slave_reboot_sure)));
		pick(text(R.string.common_ok));
		assertEquals(text(R.string.sys_dev_reroot_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hostMoreMenuOpensItsScreens() {
		start(100300000002L);
		// items and screens are parallel arrays: each menu entry must open the activity at the
		// same index.
		String[] items = { "Camera info", text(R.string.more_secrety), text(R.string.system_settings),
				text(R.string.sys_settings_about), text(R.string.dev_firmware_upgrade), text(R.string.cmt), text(R.string.phone_more_exit) };
		Class<?>[] screens = { DevInfoActivity.class, BindPhoneTipActivity.class, SystemSettingsActivity.class,
				AppAboutActivity.class, DevControlledUpgradeActivity.class, MyNoticeActivity.class, SwitchAccountActivity.class };
		for (int i = 0; i < items.length; i++) {
			// The more menu is opened again on every round, because picking an entry closes it.
			// Each round also checks that the reboot entry is still listed.
			app.click("Button_custom_title_more");
			List<String> menu = texts(dialog(), new ArrayList<String>());
			assertTrue(menu.toString(), menu.contains(text(R.string.sys_dev_reroot)));
			pick(items[i]);
			assertEquals(screens[i], app.top().getClass());
			// The last screen is not finished; the loop ends with it on top.
			if (i < items.length - 1) app.top().finish();
		}
	}

	@Test
	public void irCameraTabsMarkTheChosenOneAndAddAsTheTabAllows() {
		start(100300000001L);
		TabHost tabs = (TabHost) app.top().findViewById(android.R.id.tabhost);
		View add = app.view("Button_custom_title_btn1");
		// On the first tab, the title's add button is hidden.
		assertEquals(View.GONE, add.getVisibility());
		tabs.setCurrentTab(1);
		// Only the chosen tab shows its underline; the list is in the order camera, equipment,
		// scene.
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), lines(tabs));
		add.performClick();
		app.follow();
		assertEquals(EquipSupportListActivity.class, app.top().getClass());
		app.top().finish();
		app.idle(0);
		tabs.setCurrentTab(2);
		assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), lines(tabs));
		add.performClick();
		app.follow();
		// On the scene tab, the add button opens a screen with scene_action 1 instead of the
		// equipment list.
		assertEquals(1, app.top().getIntent().getIntExtra("scene_action", 0));
		app.top().finish();
		app.idle(0);
		tabs.setCurrentTab(0);
		assertEquals(View.GONE, add.getVisibility());
		app.click("Button_custom_title_more");
		pick(text(R.string.sys_settings_about));
		assertEquals(AppAboutActivity.class, app.top().getClass());
		app.top().finish();
		app.idle(0);
		// Rebooting, the camera is offline for a while: the menu says so instead of a second reboot.
		app.click("Button_custom_title_more");
		pick(text(R.string.sys_dev_reroot));
		pick(text(R.string.common_ok));
		app.click("Button_custom_title_more");
		pick(text(R.string.sys_dev_reroot));
		assertEquals(text(R.string.sys_dev_offline), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads each tab indicator's underline visibility, in tab order, through the indicator views
	 * Robolectric keeps for each tab spec.
	 */
	private List<Integer> lines(TabHost tabs) {
		List<Integer> out = new ArrayList<>();
		for (int tab : new int[] { R.string.tab_camera, R.string.tab_equipment, R.string.tab_scene })
			out.add(shadowOf(shadowOf(tabs).getSpecByTag(text(tab))).getIndicatorAsView()
					.findViewById(R.id.ImageView_tabwidget_line).getVisibility());
		return out;
	}

	@Test
	public void tfPlaybackPlaysTheLatestSeeksPicksADayAndSnaps() throws Exception {
		// Audio is written on another thread, so the listener counts the bytes written in an
		// AtomicInteger.
		final AtomicInteger sound = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				sound.addAndGet(data.length);
			}
		});
		start(100300000002L);
		hold("Door camera", text(R.string.watch_video));
		assertTrue(shown("TextView_page_tf_video_date_time").startsWith("2026-3-2 14:20:0"));
		assertEquals("1 FPS", shown("TextView_page_tf_video_fps"));
		assertEquals("48x48", shown("TextView_page_tf_video_quality"));
		assertEquals("1", shown("TextView_page_tf_video_people"));
		// A frame that does not decode (damaged.png; as on a device) leaves no recycled picture on the screen.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ImageView picture = (ImageView) ((ViewGroup) app.view("LinearLayout_page_tf_video_camera_content")).getChildAt(0);
		// Four ticks of one second each. On each tick, whatever bitmap the picture holds must not
		// be recycled.
		for (int i = 0; i < 4; i++, app.idle(1000)) {
			Bitmap shows = picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
			assertFalse(shows != null && shows.isRecycled());
		}
		// Waits up to 100 × 20 ms = 2 s for the first audio bytes, and stops as soon as any
		// arrive.
		for (int i = 0; i < 100 && sound.get() == 0; i++) Thread.sleep(20);
		assertTrue(sound.get() > 0);
		// Tapping the time slot jumps playback to the first recording in it.
		app.click("LinearLayout_page_tf_video_time_picker_time8");
		assertTrue(shown("TextView_page_tf_video_date_time").startsWith("2026-3-2 09:00:0"));
		SeekBar bar = (SeekBar) app.view("SeekBar_page_tf_video_progress");
		// The seek bar's start and stop tracking calls wrap setProgress as a drag would, so the
		// screen seeks when tracking stops.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(420);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		app.idle(1000);
		assertTrue(shown("TextView_page_tf_video_date_time").startsWith("2026-3-2 09:10:0"));
		// A day whose last recording ends at midnight plays that day; its recording at 9:10 is under the slot of 8.
		((VideoTFActivity) app.top()).dateListener.onDateSet(null, 2026, 1, 28);
		app.idle(1000);
		assertTrue(shown("TextView_page_tf_video_date_time").startsWith("2026-2-28 23:30:0"));
		assertTrue(app.view("LinearLayout_page_tf_video_time_picker_time8").isEnabled());
		((VideoTFActivity) app.top()).dateListener.onDateSet(null, 2026, 2, 1);
		app.idle(1000);
		assertTrue(shown("TextView_page_tf_video_date_time").startsWith("2026-3-1 08:10:0"));
		app.click("Button_page_tf_video_capture");
		assertEquals(text(R.string.video_cut_image_ok), ShadowToast.getTextOfLatestToast());
		// The snapshot goes into a folder per day under the SD path's ihome folder; the first day
		// folder's first file must be non-empty.
		File[] days = new File(new com.ixnezo.utils.FileUtils(app.app).getSDPATH(), "ihome").listFiles();
		assertTrue(days[0].listFiles()[0].length() > 0);
		app.top().finish();
		app.idle(0);
		hold("Yard camera", text(R.string.watch_video));
		// A camera without a card shows the no-card text in place of the loading text.
		assertEquals(text(R.string.no_tf_card), shown("TextView_page_tf_video_laoding"));
	}

	/**
	 * Idles once to run the click's own work, then a second time so the camera's reply arrives and
	 * the list updates.
	 */
	private void save() {
		app.view("btn_sceneedit_save").performClick();
		app.idle(0);
		app.idle(1000);
	}

	@Test
	public void recordingTimersSwitchAddEditAndDelete() {
		start(100300000002L);
		hold("Door camera", text(R.string.more_timer_manage));
		app.click("check_box");
		assertEquals(text(R.string.timer_status_close), shown("timer_tip_title"));
		// The camera answers a moment after a call: the list follows when it is back in front.
		app.click("Button_custom_title_btn1");
		// The add screen is given num 1 through its intent.
		assertEquals(1, app.top().getIntent().getIntExtra("num", -1));
		app.type("edit_video_timer_start", "7:30");
		app.type("edit_video_timer_last", "01:15");
		save();
		assertTrue(screen().containsAll(Arrays.asList("Night", "Timer 2")));
		row("Night").performClick();
		app.follow();
		// Tapping a timer row opens the same form with action 2 for editing.
		assertEquals(2, app.top().getIntent().getIntExtra("action", 0));
		app.type("edit_video_timer_name", "Nights");
		save();
		int opened = app.started.size();
		// Deleting from the long-press menu opens no screen and leaves no dialog showing.
		hold("Timer 2", text(R.string.plug_time_del));
		app.idle(1000);
		assertEquals(opened, app.started.size());
		List<String> s = screen();
		assertTrue(s.toString(), s.contains("Nights") && !s.contains("Timer 2"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
