/*
 * Robolectric tests of the health screens, driven through an AppDriver: the member list, the add
 * and edit form, the member menu, the charts per measurement type and the measurement lists. Each
 * test opens the health page through openHealth. It then acts through helpers that find visible
 * views by exact text, click or truly long-press their row, and pick items or buttons of the
 * latest AlertDialog. Results are checked both on screen, through list adapter counts, shown
 * texts, toasts and chart content descriptions, and in stored state read back through CLib.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The health screens' jobs, from a health scale's own page on stubs/world.txt (the gateway: Tom, Mary, Grandma). */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
	/**
	 * A new driver is made before each test and closed after it.
	 */
	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/** Logs in to the device, opens its page and there its health button. */
	private Activity openHealth(String sn) {
		app.launch();
		app.login(sn, "123456");
		app.launch();
		app.click("Button_custom_title_btn1");
		return app.top();
	}

	private String text(int res) {
		return app.app.getString(res);
	}

	/**
	 * Returns null for a view that is not VISIBLE, so comparing its text also proves the view is
	 * shown.
	 */
	private String shown(String idName) {
		View v = app.view(idName);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	/** The visible view of the top screen that shows the text. */
	private View withText(View v, String text) {
		// An invisible view cuts off its subtree, so hidden rows are never matched; the text must
		// match exactly.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks or long-presses the row that shows the text, as a finger does. */
	private void press(String text, boolean hold) {
		// Climbs from the text to the first ancestor that takes the chosen kind of press; the text
		// must be visible on the top screen.
		View v = withText(app.top().getWindow().getDecorView(), text);
		while (!(hold ? v.isLongClickable() : v.hasOnClickListeners())) v = (View) v.getParent();
		if (hold) {
			// held down past the long-press time, then lifted
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			// Idling past the system long-press timeout lets the view's pending long-press check
			// run while the finger is still down; the extra 100 ms keeps the timeout from being
			// hit exactly.
			app.idle(ViewConfiguration.getLongPressTimeout() + 100);
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		} else {
			v.performClick();
		}
		app.follow();
	}

	private AlertDialog dialog() {
		// Cast to AlertDialog, so these helpers only work when the latest dialog is an
		// AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void pick(int item) {
		// Clicks the list item at this position with no view passed; the idle afterwards lets the
		// work posted by the click run.
		dialog().getListView().performItemClick(null, item, 0);
		app.follow();
		app.idle(100);
	}

	private void button(int which) {
		// which is one of the DialogInterface.BUTTON_* constants.
		dialog().getButton(which).performClick();
		app.follow();
		app.idle(100);
	}

	private int rows() {
		// Counts the adapter's items, which is independent of whether the list itself is visible.
		return ((ListView) app.view("list")).getAdapter().getCount();
	}

	/** Saves the form; the list screen below then shows again and asks for the members. */
	private void save() {
		app.click("health_add_save");
		app.idle(100);
	}

	private void typeMember(String name, String year, String month, String height, String weight) {
		app.type("health_menber_name", name);
		app.type("health_year", year);
		app.type("health_moth", month);
		app.type("health_menber_hight", height);
		app.type("health_menber_weight", weight);
	}

	@Test
	public void hostPageListsMembersElseSaysWhy() {
		// The gateway's page shows one row per member and the member count in its tip line.
		assertEquals(HealthActivity.class, openHealth("100000000001").getClass());
		assertEquals(3, rows());
		assertEquals("Members: 3", shown("bin_phone_tip"));
		View tom = withText(app.top().getWindow().getDecorView(), "Tom");
		View row = (View) tom.getParent();
		// The first row's state column shows the health_next text, and its second description line
		// ends with height and weight.
		assertEquals(text(R.string.health_next), ((TextView) row.findViewById(R.id.txt_list_defualt_state)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.txt_list_defualt_desp2)).getText().toString().endsWith("175cm  72.5kg"));

		// a scale with no members
		app.close();
		openHealth("100000000002");
		assertEquals(0, rows());
		assertEquals(text(R.string.health_no_member), shown("TextView_page_list_no_content"));

		// a device without health support, opened with its handle
		app.open(new android.content.Intent(app.app, HealthActivity.class).putExtra("handle",
				app.login("100800000001", "123456").dev[0].handle));
		app.idle(100);
		assertEquals(text(R.string.health_unsurport_health), shown("TextView_page_list_no_content"));
	}

	@Test
	public void addAndEditMember() {
		openHealth("100000000001");
		app.click("Button_custom_title_btn1");
		assertEquals(text(R.string.health_add_member), app.top().getTitle());
		typeMember("Lucy", "2010", "3", "150", "40.512");
		// The weight field keeps one decimal: "40.512" is shown as "40.5".
		assertEquals("40.5", ((TextView) app.view("health_menber_weight")).getText().toString());
		app.click("health_woman");
		save();
		assertEquals(HealthActivity.class, app.top().getClass());
		assertEquals(4, rows());
		assertTrue(((TextView) ((View) withText(app.top().getWindow().getDecorView(), "Lucy").getParent())
				.findViewById(R.id.txt_list_defualt_desp2)).getText().toString().startsWith(text(R.string.health_woman)));

		press("Mary", true);
		// Item 0 of the member menu opens the filled-in edit form.
		pick(0);
		assertEquals("55.0", ((TextView) app.view("health_menber_weight")).getText().toString());
		app.type("health_menber_weight", "56");
		save();
		assertEquals(4, CLib.ClFamilyListGet(((HealthActivity) app.top()).handle).length);
		// Mary is entry 1 of the family list, and her weight is stored in tenths: 56 kg is saved
		// as 560.
		assertEquals(560, CLib.ClFamilyListGet(((HealthActivity) app.top()).handle)[1].weight);
	}

	@Test
	public void addRefusesEmptyNameUsedNameValuesOutOfLimitsAndAFullList() {
		int handle = ((HealthActivity) openHealth("100000000001")).handle;
		app.click("Button_custom_title_btn1");
		// Each refused save only toasts and stays on the form. The checks run in the order name,
		// repeated name, weight format, weight range, then year.
		app.click("health_add_save");
		assertEquals(text(R.string.health_enter_name), ShadowToast.getTextOfLatestToast());
		typeMember("Mary", "2010", "3", "150", "40");
		app.click("health_add_save");
		assertEquals(text(R.string.health_repeat_name), ShadowToast.getTextOfLatestToast());
		typeMember("Lucy", "2010", "3", "150", ".");
		app.click("health_add_save");
		assertEquals(text(R.string.health_enter_weight), ShadowToast.getTextOfLatestToast());
		typeMember("Lucy", "2010", "3", "150", "400");
		app.click("health_add_save");
		assertEquals(text(R.string.health_enter_right_weight), ShadowToast.getTextOfLatestToast());
		typeMember("Lucy", "2024", "3", "150", "40");
		app.click("health_add_save");
		assertEquals(text(R.string.health_enter_right_year), ShadowToast.getTextOfLatestToast());
		// None of the refused saves reached the device: the family list still holds three members.
		assertEquals(3, CLib.ClFamilyListGet(handle).length);

		// the device holds three members at most
		Config.getInstance(app.app).getCLibInfo().limit.max_belter_user = 3;
		app.top().finish();
		app.follow();
		app.click("Button_custom_title_btn1");
		assertEquals(HealthActivity.class, app.top().getClass());
		assertEquals(text(R.string.health_full_member), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void memberMenuDeletesAfterConfirmingAndSetsNext() {
		openHealth("100000000001");
		int charts = app.started.size();
		press("Grandma", true);
		// The press helper really holds the row, and the count of recorded intents proves that
		// this did not also fire a tap that opens the charts.
		assertEquals("a long-press opens no charts", charts, app.started.size());
		// Item 1 sets the member as current: the state marker moves to Grandma, and is_current
		// changes in the stored list.
		pick(1);
		View grandma = (View) withText(app.top().getWindow().getDecorView(), "Grandma").getParent();
		assertEquals(View.VISIBLE, grandma.findViewById(R.id.txt_list_defualt_state).getVisibility());
		assertEquals(1, CLib.ClFamilyListGet(((HealthActivity) app.top()).handle)[2].is_current);
		assertEquals(0, CLib.ClFamilyListGet(((HealthActivity) app.top()).handle)[0].is_current);

		press("Tom", true);
		pick(2);
		// Item 2 asks for confirmation with the member's name as the message; the negative button
		// keeps all three rows.
		assertEquals("Tom", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, rows());
		press("Tom", true);
		pick(2);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, rows());
		assertNull(withText(app.top().getWindow().getDecorView(), "Tom"));
	}

	/** The chart of the row at this place of the chart list, as the list makes it. */
	private View chart(int i) {
		ListView list = (ListView) app.view("listview_measure_page");
		// Builds the row directly from the adapter with no recycled view, so rows not laid out on
		// screen can still be checked; the chart's data is read from its content description.
		return list.getAdapter().getView(i, null, list).findViewById(R.id.list_style7_coordinates);
	}

	private int charts() {
		return ((ListView) app.view("listview_measure_page")).getAdapter().getCount();
	}

	private void search(String start, String end) {
		// Sets the start date, then the end date, each through its DatePickerDialog, before
		// pressing search.
		for (String[] date : new String[][] { { "date_set_measure_page_start", start }, { "date_set_measure_page_end", end } }) {
			String[] ymd = date[1].split("-");
			app.click(date[0]);
			((DatePickerDialog) dialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			button(DialogInterface.BUTTON_POSITIVE);
		}
		app.click("button_measure_page_serch");
		app.idle(100);
	}

	@Test
	public void memberRowChartsEachTypeOfTheRangeSearched() {
		openHealth("100000000001");
		press("Tom", false);
		assertEquals(HealthMeasurCharActivity.class, app.top().getClass());
		assertEquals(11, charts());
		// Each description holds the type with its unit, then date and value pairs, newest first.
		assertEquals("Weight(kg): 12-5 72.5 12-3 72.8 12-1 73.2", chart(0).getContentDescription().toString());
		// Blood pressure carries two series, separated by " | ".
		assertEquals("Blood pressure(mmHg): 12-4 128 12-2 135 | 12-4 82 12-2 85", chart(5).getContentDescription().toString());

		search("2026-12-3", "2026-12-4");
		// A narrower range leaves fewer types to chart, so fewer charts are listed.
		assertEquals(6, charts());
		assertEquals("Weight(kg): 12-3 72.8", chart(0).getContentDescription().toString());

		// A start after the end is refused with a toast. A range with no data is refused too, and
		// the charts already shown stay as they were.
		search("2026-12-4", "2026-12-3");
		assertEquals(text(R.string.health_erro_date), ShadowToast.getTextOfLatestToast());
		search("2026-11-1", "2026-11-2");
		assertEquals(text(R.string.health_no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(6, charts());

		// the step days come back with a later search
		search("2026-12-1", "2026-12-6");
		assertEquals(11, charts());
		assertEquals("Steps(steps): 12-4 8200 12-3 4500", chart(9).getContentDescription().toString());
	}

	@Test
	public void chartTapListsTheTypeRatedBySexAndAgeAndDeletes() {
		openHealth("100000000001");
		press("Mary", false);
		// Tapping a chart opens that type's list of measurements for the member.
		chart(1).performClick();
		app.follow();
		assertEquals(HealthMeasurDataActivity.class, app.top().getClass());
		assertEquals(2, rows());
		View row = (View) withText(app.top().getWindow().getDecorView(), " 2026-12-6 7:02").getParent();
		// 29.5 % is healthy for a woman of 42 (a man's bands would say obese)
		assertTrue(((TextView) row.findViewById(R.id.txt_list_defualt_state)).getText().toString().startsWith("健康"));

		// a login not bound to the device may not delete: it is told so
		DevInfo dev = CLib.DevLookup(app.top().getIntent().getIntExtra("handle", 0));
		// Set on the shared DevInfo, so the screen sees the unbound login on the next press.
		dev.login_type = DevInfo.LT_UNBIND;
		press(" 2026-12-6 7:02", true);
		pick(0);
		// The refused delete keeps both rows and answers with the bind-authority message.
		assertEquals(2, rows());
		assertEquals(text(R.string.bind_phone_authority_tip), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		dev.login_type = DevInfo.LT_NORMAL;
		press(" 2026-12-6 7:02", true);
		pick(0);
		// With a normal login the delete goes through without any dialog being left open.
		assertTrue(!dialog().isShowing());
		assertEquals(1, rows());
		assertNull(withText(app.top().getWindow().getDecorView(), " 2026-12-6 7:02"));
		press(" 2026-12-2 7:01", true);
		pick(0);
		// Deleting the last measurement hides the list and shows the empty view.
		assertEquals(View.GONE, app.view("list").getVisibility());
		assertEquals(View.VISIBLE, app.view("RelativeLayout_page_list_no_content").getVisibility());
	}

	@Test
	public void stepDayIsDeletedFromTheChartsAndTheStepsList() {
		openHealth("100000000001");
		press("Tom", false);
		// Chart 9 is the steps chart, and its list has one row per day.
		chart(9).performClick();
		app.follow();
		assertEquals(2, rows());
		press(" 2026-12-4", true);
		pick(0);
		assertEquals(text(R.string.common_success), ShadowToast.getTextOfLatestToast());
		// Back twice leaves the steps list and the charts. Pressing Tom again rebuilds the charts,
		// which shows that the deleted day is gone from them too.
		app.click("Button_custom_title_back");
		app.click("Button_custom_title_back");
		press("Tom", false);
		assertEquals("Steps(steps): 12-3 4500", chart(9).getContentDescription().toString());
		chart(9).performClick();
		app.follow();
		assertEquals(1, rows());
	}

	@Test
	public void alarmBadgeShowsUnreadAlarmsAndOpensTheLog() {
		int handle = ((HealthActivity) openHealth("100000000001")).handle;
		assertEquals("2", shown("TextView_page_list_alarm_num"));	// the world's alarms
		// The badge is capped at two digits: 120 unread logs, pushed by event 502 for this handle,
		// show as "99+".
		CLib.DevLookup(handle).unreadLogs = 120;
		app.event(502, handle, 0);
		assertEquals("99+", shown("TextView_page_list_alarm_num"));
		app.click("LinearLayout_alarm_string");
		assertEquals(AlarmLogDetailListActivity.class, app.top().getClass());
		// The log screen opens for the same device handle as the health page.
		assertEquals(handle, app.top().getIntent().getIntExtra("handle", 0));
	}
}
