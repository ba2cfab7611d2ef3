/*
 * Robolectric tests of the air plug screens: each test builds an AppDriver, opens the app as the
 * plug's own user or as the phone account, then acts on views through the helpers and checks
 * screens, toasts, library state and stored rows. Every action helper looks first in the showing
 * dialog and then on the top screen, and ends with app.follow(), so screens and services it starts
 * are opened and queued work runs before the asserts. Plug state is read back from CLib through
 * the tab screen's "handle" extra. The world file path is set before the driver exists and cleared
 * only after its screens are closed.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.utils.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The air plug's jobs (issue 7), on the world file src/test/resources/airplug_world.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabScreens.class, TabScreens.Host.class, TabScreens.Spec.class })
public class AirPlugTest {
	// Serials used in list rows, logins and stored rows: by these tests HALL is a working air
	// plug, PORCH one that opens the match screen, STUDY one found on the LAN and KITCHEN a device
	// that is no air plug.
	static final long HALL = 808000000011L, PORCH = 808000000012L, STUDY = 808000000013L, KITCHEN = 808000000014L;

	private AppDriver app;

	@Before
	public void setUp() {
		// Set before AppDriver is built, since its constructor already runs the app's static
		// setup.
		System.setProperty("clib.world", "src/test/resources/airplug_world.txt");
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
		System.clearProperty("clib.world");
	}

	/** The device user of the plug: the launcher opens its tab screen. */
	private TabActivity openAsDeviceUser(long sn) {
		// The first launch starts the app; login then saves the plug as the current user, so the
		// second launch is expected to land on the tab screen, and the cast fails the test if it
		// does not.
		app.launch();
		app.login(String.valueOf(sn), "123456");
		app.launch();
		return (TabActivity) app.top();
	}

	/** The phone account's device list. */
	private void openDeviceList() {
		app.launch();
		app.login("13900000000", "abc123");
		app.launch();
	}

	private AirPlug plug(Activity tabs) {
		// A missing extra gives handle 0.
		return CLib.DevLookup(tabs.getIntent().getIntExtra("handle", 0)).airPlug;
	}

	private String string(int res) {
		return app.app.getString(res);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The shown view: in the open dialog, else on the top screen (also inside its tab's screen). */
	private View find(View v, int id, String text) {
		// A hidden view is skipped with all its children, so only what a user could see matches.
		if (v.getVisibility() != View.VISIBLE) return null;
		// An id of 0 switches to matching the exact text of a TextView; text must then be
		// non-null. Children are searched in order, so the first match depth-first wins.
		if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id, text);
			if (found != null) return found;
		}
		return null;
	}

	private View find(int id, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so it is searched only while showing.
		View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), id, text) : null;
		if (v == null) v = find(app.top().getWindow().getDecorView(), id, text);
		// Fails with the id's resource name, or the text, rather than returning null.
		assertNotNull("not shown: " + (id != 0 ? app.app.getResources().getResourceEntryName(id) : text), v);
		return v;
	}

	private String text(int id) {
		return ((TextView) find(id, null)).getText().toString();
	}

	private void click(int id) {
		find(id, null).performClick();
		// Without follow the screens a click starts would not open before the next assert.
		app.follow();
	}

	private void type(int id, String text) {
		((EditText) find(id, null)).setText(text);
	}

	/** Clicks (or long-presses) what shows the text, as a finger would: the view or its row. */
	private void tap(String text, boolean hold) {
		// Walks from the view with the text up through its parents until one takes the press, as a
		// tap on a row's label reaches the row.
		for (View v = find(0, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// The main looper is advanced past the long-press timeout between down and up, so the
			// view's pending long-press check fires before the lift.
			if (hold && v.hasOnLongClickListeners()) {
				// held down past the long-press time, then lifted
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
				app.idle(ViewConfiguration.getLongPressTimeout() + 100);
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
				break;
			}
			// performClick is true only when a listener ran; otherwise the walk goes on to the
			// parent.
			if (!hold && v.hasOnClickListeners() && v.performClick()) break;
			// A list row has no click listener of its own; the click goes through the list with
			// the row's position.
			if (!hold && v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				list.performItemClick(v, list.getPositionForView(v), 0);
				break;
			}
		}
		app.follow();
	}

	private void tap(String text) {
		tap(text, false);
	}

	private void menu(String item) {
		// The "more" button opens the menu whose entry is then tapped by its label.
		click(R.id.Button_custom_title_more);
		tap(item);
	}

	/** Types into the open dialog's text field that has no id. */
	private void typeInDialog(String text) {
		// The first EditText depth-first in the latest dialog; a dialog must have been shown.
		field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
	}

	private EditText field(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = field(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private int line(TabHost host, int tab) {
		// The line under a tab's indicator shows which tab is chosen: VISIBLE for the current one,
		// GONE for the others.
		return host.getTabWidget().getChildTabViewAt(tab).findViewById(R.id.ImageView_tabwidget_line).getVisibility();
	}

	@Test
	public void aPlugInTheDeviceListOpensItsTabsAndTheChosenTabIsMarked() {
		openDeviceList();
		tap("SN: " + HALL);
		TabActivity tabs = (TabActivity) app.top();
		assertEquals(AirPlugTabActivity.class, tabs.getClass());
		assertEquals("Hall air plug", tabs.getTitle());
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		assertEquals(AirPlugControlActivity.class, tabs.getLocalActivityManager().getCurrentActivity().getClass());
		// The first tab is chosen when the tab screen opens.
		assertEquals(View.VISIBLE, line(host, 0));

		tap(string(R.string.v3_tab_eletric));
		assertEquals(AirPlugElectricActivity.class, tabs.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(View.GONE, line(host, 0));
		assertEquals(View.VISIBLE, line(host, 1));
		tap(string(R.string.v3_tab_intell));
		assertEquals(AirPlugIntellActivity.class, tabs.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(View.GONE, line(host, 1));
		assertEquals(View.VISIBLE, line(host, 2));
	}

	@Test
	public void controlSendsEachCommandAndShowsThePlugsNewState() {
		TabActivity tabs = openAsDeviceUser(HALL);
		assertEquals(R.drawable.broad_btn_v3_small_selector,
				shadowOf(find(R.id.rel_v3_con1_temper_up, null).getBackground()).getCreatedFromResId());
		click(R.id.rel_v3_con1_temper_up);
		assertEquals("控制成功！", toast());
		// One press of temperature up moves the plug from 25 to 26, and the next press down brings
		// it back.
		assertEquals(26, plug(tabs).temp);
		assertEquals("26℃", text(R.id.txt_v3_led_temper));
		click(R.id.rel_v3_con1_temper_down);
		assertEquals(25, plug(tabs).temp);

		// The mode icon sets heating directly, while the mode button opens a list to choose from.
		click(R.id.img_v3_state4);
		assertEquals(AirPlug.CL_AC_MODE_HOT, plug(tabs).mode);
		click(R.id.rel_v3_con1_mode);
		tap(string(R.string.v3_mode_cool));
		assertEquals(AirPlug.CL_AC_MODE_COLD, plug(tabs).mode);
		click(R.id.rel_v3_con2_wind);
		tap(string(R.string.v3_wind_hi));
		assertEquals(AirPlug.CL_AC_WIND_HIGH, plug(tabs).wind);
		click(R.id.rel_v3_con2_windto);
		assertEquals(1, plug(tabs).wind_direct);

		// Off shows a standby text where the temperature was; on again shows the kept 25.
		click(R.id.rel_v3_con1_power);
		assertFalse(plug(tabs).onoff);
		assertEquals("待机", text(R.id.txt_v3_led_temper));
		click(R.id.rel_v3_con1_power);
		assertTrue(plug(tabs).onoff);
		assertEquals("25℃", text(R.id.txt_v3_led_temper));
	}

	@Test
	public void anUnmatchedPlugOpensTheMatchScreenAndARebootingPlugRefusesControls() {
		openDeviceList();
		tap("SN: " + PORCH);
		// The unmatched plug answers a control with its match screen, carrying the plug under
		// "dev_handle", and the plug stays off.
		click(R.id.rel_v3_con1_power);
		assertEquals(SmartSocketEditInfoActivity.class, app.top().getClass());
		assertEquals(CLib.DevLookup(app.top().getIntent().getIntExtra("dev_handle", 0)).sn, PORCH);
		assertTrue(CLib.DevLookup(app.top().getIntent().getIntExtra("dev_handle", 0)).airPlug.onoff == false);
		// Two finishes close the match screen and then the plug's tab screen, back to the device
		// list.
		app.top().finish();
		app.follow();
		app.top().finish();
		app.follow();

		tap("SN: " + HALL);
		TabActivity tabs = (TabActivity) app.top();
		menu(string(R.string.sys_dev_reroot));
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.sys_dev_reroot_ok), toast());
		// While the plug reboots a control is refused and neither the plug nor the shown
		// temperature changes.
		click(R.id.rel_v3_con1_temper_up);
		assertEquals("抱歉，控制失败！", toast());
		assertEquals(25, plug(tabs).temp);
		assertEquals("25℃", text(R.id.txt_v3_led_temper));
		// A second reboot request during the first is turned down as offline.
		menu(string(R.string.sys_dev_reroot));
		assertEquals(string(R.string.sys_dev_offline), toast());

		// Thirty seconds of looper time bring the plug back, after which controls work again.
		app.idle(30000);
		click(R.id.rel_v3_con1_temper_up);
		assertEquals(26, plug(tabs).temp);
	}

	/** The live threads of Timers, each given a moment to end. */
	private int timers() {
		// Timer threads are matched by class name, since java.util.TimerThread is not public; each
		// gets up to 200 ms to end so a stopping one is not counted.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
			try {
				t.join(200);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			if (t.isAlive()) n++;
		}
		return n;
	}

	@Test
	public void controlShowsRoomTemperatureAndTheNextTimerWhoseButtonOpensTheTimerList() {
		// Taken before opening the screen so threads from elsewhere cancel out in the comparisons.
		int timers = timers();
		TabActivity tabs = openAsDeviceUser(HALL);
		assertEquals("27℃", text(R.id.txt_room_temper));
		assertEquals("31℃", text(R.id.txt_out_temper));
		// The next timer line ends with the off text while the plug is on, and with the on text
		// once it is off.
		assertTrue(text(R.id.txt_v3_led_lin3_timer), text(R.id.txt_v3_led_lin3_timer).endsWith(string(R.string.v3_timer_desp_off)));
		click(R.id.rel_v3_con1_power);
		assertTrue(text(R.id.txt_v3_led_lin3_timer), text(R.id.txt_v3_led_lin3_timer).endsWith(string(R.string.v3_timer_desp_on)));
		click(R.id.rel_v3_con2_timer);
		assertEquals(SmartSocketTimerListActivity.class, app.top().getClass());
		// The timer list gets the same plug handle as the tab screen.
		assertEquals(tabs.getIntent().getIntExtra("handle", 0), app.top().getIntent().getIntExtra("handle", -1));
		// The control screen's timer refresh ends with it.
		assertEquals(timers + 1, timers());
		// The count drops back only after the tab screen, and with it the control screen, is
		// finished.
		tabs.finish();
		app.follow();
		assertEquals(timers, timers());
	}

	@Test
	public void electricityListsTheMonthsAndTheDetailEditsPeriodsAndPricesWithinTheirLimits() {
		TabActivity tabs = openAsDeviceUser(HALL);
		tap(string(R.string.v3_tab_eletric));
		find(0, "Usage: 68.5 kWh  Cost: 44.55 yuan");
		tap("2 month");
		assertEquals(AirPlugElectricDetailActivity.class, app.top().getClass());
		// The second month's row is passed as position 1.
		assertEquals(1, app.top().getIntent().getIntExtra("position", -1));
		assertEquals("Period: 22:00~8:00", text(R.id.electric_low_time));
		assertEquals("Cost: 6.15 yuan", text(R.id.electric_low_money));

		tap("Period: 8:00~22:00");
		// Ending the peak at 23:00 gives 8:00~23:00, 15 hours or 900 minutes, and the valley
		// becomes 23:00~8:00, 9 hours or 540 minutes.
		type(R.id.et_end_hour, "23");
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.common_success), toast());
		assertEquals("Period: 8:00~23:00", text(R.id.electric_hight_time));
		assertEquals("Period: 23:00~8:00", text(R.id.electric_low_time));
		assertEquals(900, plug(tabs).peak_last_minute);
		assertEquals(540, plug(tabs).valley_last_minute);

		tap("Period: 8:00~23:00");
		// Each bad value is refused with its own toast: empty first, then minute 60, then hour 24,
		// each checked with the other fields valid.
		type(R.id.et_begin_min, "");
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.v3_electric_time_null), toast());
		type(R.id.et_begin_min, "60");
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.v3_electric_min_err), toast());
		type(R.id.et_begin_min, "0");
		type(R.id.et_begin_hour, "24");
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.v3_electric_hour_err), toast());
		tap(string(R.string.common_cancle));

		tap("Price: 0.8 yuan/kWh");
		// The price dialog refuses an empty field and 20.01, then takes 0.9.
		typeInDialog("");
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.v3_electric_price_tip), toast());
		typeInDialog("20.01");
		tap(string(R.string.common_ok));
		assertEquals(string(R.string.v3_electric_price_err), toast());
		typeInDialog("0.9");
		tap(string(R.string.common_ok));
		assertEquals("Price: 0.9 yuan/kWh", text(R.id.electric_hight_price));
		// The plug keeps the price in hundredths: 0.9 is stored as 90.
		assertEquals(90, plug(tabs).peak_price);
		assertEquals("Cost: 43.2 yuan", text(R.id.electric_hight_money));
	}

	@Test
	public void eachSmartFunctionTogglesOnThePlugAndItsRowShowsIt() {
		TabActivity tabs = openAsDeviceUser(HALL);
		tap(string(R.string.v3_tab_intell));
		AirPlug before = plug(tabs);
		String[] rows = { "智能关机", "智能开机", "智能睡眠" };
		boolean[] was = { before.smart_off_enable, before.smart_on_enable, before.smart_sleep_enable };
		// Each row is tapped once and compared against the flags read before any tap, so every
		// function must flip exactly its own flag.
		for (int i = 0; i < rows.length; i++) {
			tap(rows[i]);
			AirPlug now = plug(tabs);
			boolean[] is = { now.smart_off_enable, now.smart_on_enable, now.smart_sleep_enable };
			assertEquals(rows[i], !was[i], is[i]);
			// The row's check box sits beside the label, under the label's parent.
			View row = (View) find(0, rows[i]).getParent();
			assertEquals(rows[i], is[i], ((CheckBox) row.findViewById(R.id.check_box)).isChecked());
		}
		assertEquals("智能控制设置成功！", toast());
	}

	@Test
	public void theMoreMenuOpensEachScreenAndExitLogsTheDeviceUserOut() {
		TabActivity tabs = openAsDeviceUser(HALL);
		String[] items = { SlaveStatInfo.getDevInfoTitle(tabs, 16), string(R.string.v3_list_long_changmatch),
				string(R.string.system_settings), string(R.string.sys_settings_about) };
		Class<?>[] screens = { DevInfoActivity.class, SmartSocketEditInfoActivity.class, SystemSettingsActivity.class,
				AppAboutActivity.class };
		// Each menu entry opens its screen; finishing it returns to the tab screen for the next
		// entry.
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			assertEquals(items[i], screens[i], app.top().getClass());
			app.top().finish();
			app.follow();
		}
		// Cancelling the reboot question leaves the plug online.
		menu(string(R.string.sys_dev_reroot));
		tap(string(R.string.common_cancle));
		assertTrue(CLib.DevLookup(tabs.getIntent().getIntExtra("handle", 0)).is_online);

		// Read before exit, since exit removes the user from the library.
		int user = CLib.UserLookup(tabs.getIntent().getIntExtra("handle", 0)).UserHandle;
		menu(string(R.string.phone_more_exit));
		assertTrue(tabs.isFinishing());
		assertNull(CLib.UserLookup(user));
		assertNull(CLib.ClUserGetInfo(user));
	}

	/** The stored rows of the device-login list. */
	private void store(long sn, String name) {
		// Each stored row carries the same password the world's plugs accept in these tests.
		DevInfo dev = new DevInfo();
		dev.sn = sn;
		dev.name = name;
		dev.password = "123456";
		SQLiteHelper.getInstance().update_or_insert_v3_dev(app.app, dev);
	}

	@Test
	public void theDeviceLoginListLogsInStoredAndLanPlugsAndManagesThem() {
		app.launch();
		store(HALL, "Hall air plug");
		store(PORCH, "Porch air plug");
		app.open(new Intent(app.app, AirPlugListActivty.class));
		app.follow();
		assertEquals(AirPlugListActivty.class, app.top().getClass());
		find(0, "壁挂宝");
		find(0, "局域网扫描设备");
		find(0, string(R.string.sys_dev_sn) + STUDY);
		// The two stored plugs are logged in by the list screen on opening.
		assertEquals(2, CLib.UserList.size());

		// A LAN plug logs in with the password typed, and joins the stored ones.
		tap(string(R.string.sys_dev_sn) + STUDY);
		typeInDialog("123456");
		tap(string(R.string.common_ok));
		assertNotNull(CLib.UserLookupBySn(STUDY));
		assertTrue(CLib.UserLookupBySn(STUDY).is_login);
		// The LAN plug's login adds a third stored row.
		assertEquals(3, SQLiteHelper.getInstance().get_all_v3_devs(app.app).size());

		// Rename by long-press (which opens no plug); the renamed plug still opens its tab screen.
		tap("Hall air plug", true);
		// A long-press opens the row's menu and stays on the list.
		assertEquals(AirPlugListActivty.class, app.top().getClass());
		tap(string(R.string.v3_list_long_rename));
		type(R.id.EditText_input_dialog, "Hall");
		tap(string(R.string.common_ok));
		tap("Hall");
		assertEquals(AirPlugTabActivity.class, app.top().getClass());
		assertEquals(HALL, CLib.DevLookup(app.top().getIntent().getIntExtra("handle", 0)).sn);
		app.top().finish();
		app.follow();

		// Delete by long-press logs the plug out.
		tap("Porch air plug", true);
		tap(string(R.string.common_del_dev));
		assertNull(CLib.UserLookupBySn(PORCH));
		// Deleting Porch leaves two of the three stored rows.
		assertEquals(2, SQLiteHelper.getInstance().get_all_v3_devs(app.app).size());

		// Back offers the phone account.
		click(R.id.Button_custom_title_back);
		tap("使用手机账号");
		assertEquals(PhoneInputNumActivity.class, app.top().getClass());
	}

	@Test
	public void aPlugAddedByItsSerialShowsOnceInTheList() {
		app.launch();
		store(HALL, "Hall air plug");
		app.open(new Intent(app.app, AirPlugListActivty.class));
		app.follow();
		// With one stored plug the list may open it straight away, so that screen is closed to get
		// back to the list.
		if (app.top() instanceof AirPlugTabActivity) {	// a single stored plug opens its tab screen
			app.top().finish();
			app.follow();
		}
		AirPlugListActivty list = (AirPlugListActivty) app.top();
		click(R.id.Button_custom_title_btn1);
		tap(string(R.string.add_pluged_air));
		Activity add = app.top();
		type(R.id.edit_adddevice_name, String.valueOf(PORCH));
		type(R.id.edit_adddevice_pwd, "123456");
		click(R.id.btn_adddev_login);
		// The add screen finishes itself after logging in, leaving the list on top.
		assertEquals(list, app.top());
		// the system hands the finished screen's result to the list
		shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		app.follow();
		find(0, "Porch air plug");
		android.widget.ExpandableListView rows = (android.widget.ExpandableListView) list.findViewById(R.id.ExpandableListView_page_equipment_list);
		// Group 0 holds Hall and the newly added Porch, each once.
		assertEquals(2, rows.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void theOlderListLogsTheStoredPlugsInDeletesOneByLongPressAndOpensOne() {
		app.launch();
		store(HALL, "Hall air plug");
		store(PORCH, "Porch air plug");
		app.open(new Intent(app.app, AirPlugListOldActivty.class));
		app.follow();
		tap("Porch air plug", true);
		assertEquals(AirPlugListOldActivty.class, app.top().getClass());
		tap(string(R.string.common_del_dev));
		// One stored row is left after the long-press delete.
		assertEquals(1, SQLiteHelper.getInstance().get_all_v3_devs(app.app).size());
		tap("Hall air plug");
		assertEquals(AirPlugTabActivity.class, app.top().getClass());
		assertEquals(HALL, CLib.DevLookup(app.top().getIntent().getIntExtra("handle", 0)).sn);
	}

	@Test
	public void screensWithoutThePlugOrItsDataLeaveItsSettingsAlone() {
		// a stored serial of a device that is no air plug
		app.launch();
		store(KITCHEN, "Kitchen plug");
		app.open(new Intent(app.app, AirPlugListOldActivty.class));
		app.follow();
		tap("Kitchen plug");
		tap(string(R.string.v3_tab_intell));
		tap("智能关机");
		// The tap reaches no plug, so the check box stays unchecked.
		assertFalse(((CheckBox) ((View) find(0, "智能关机").getParent()).findViewById(R.id.check_box)).isChecked());

		// screens started without their device, as a start: step does
		app.open(new Intent(app.app, AirPlugTabActivity.class));
		app.follow();
		menu(string(R.string.v3_list_long_changmatch));
		assertEquals(string(R.string.sys_dev_offline), toast());
		app.open(new Intent(app.app, AirPlugElectricDetailActivity.class));
		app.follow();
		click(R.id.electric_hight_time);
		click(R.id.electric_low_price);
		// Neither the period nor the price click leaves a dialog showing without the plug's data.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
