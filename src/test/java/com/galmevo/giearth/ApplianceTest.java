/*
 * Robolectric tests that log in as the phone user on an appliance world file, open one appliance
 * from the device list and work its screen. The world path is swapped into the clib.world system
 * property before the driver is built and restored after it is closed, so other tests keep their
 * own world. Wheel dialogs are set and confirmed through their positive button, and more-menu
 * entries are picked by label text. Each test checks both the toasts that follow a command and the
 * texts the screen shows. Library events sent through the driver, or a second login acting on the
 * same device, stand in for changes made from elsewhere.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.wheel.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The oil heater, bath heater and air cleaner screens, opened from the device list (world: appliances_world.txt). */
@RunWith(RobolectricTestRunner.class)
public class ApplianceTest {
	private AppDriver app;
	private String world;

	@Before
	public void setUp() {
		// Saves the previous world path; tearDown restores it, or clears the property if none was
		// set.
		world = System.getProperty("clib.world");
		System.setProperty("clib.world", "src/test/resources/appliances_world.txt");
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
		if (world == null) System.clearProperty("clib.world");
		else System.setProperty("clib.world", world);
	}

	/** Logs in as the phone user and opens the device with this serial from the list. */
	private Activity open(String sn) {
		app.launch();
		app.type("edit_phone_input_num", AppTest.PHONE);
		app.click("btn_phone_input_next");
		app.type("EditText_device_login_pwd", AppTest.PASSWORD);
		app.click("Button_device_login_login");
		ViewGroup list = (ViewGroup) app.view("ExpandableListView_page_equipment_list");
		// Only the list's current child rows are scanned; a row matches when its description text
		// ends with the serial.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView line = list.getChildAt(i).findViewById(R.id.txt_list_defualt_desp1);
			if (line != null && line.getText().toString().endsWith(sn)) {
				list.getChildAt(i).performClick();
				app.follow();
				return app.top();
			}
		}
		// Fails the test when no row for the serial is found.
		throw new AssertionError("no row " + sn);
	}

	private String text(String idName) {
		return ((TextView) app.view(idName)).getText().toString();
	}

	private String string(int res) {
		return app.app.getString(res);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Turns the open wheel dialog's wheel to an item and confirms. */
	private void wheel(int wheelId, int item) {
		((WheelView) dialog().findViewById(wheelId)).setCurrentItem(item);
		// The positive button applies the wheel's item; the short idle lets the resulting command
		// and reply be handled.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle(100);
	}

	/** Clicks the more menu's entry with this text. */
	private void menu(String entry) {
		app.click("Button_custom_title_more");
		// Each touchable row is checked for its label; a touchable without the label would fail
		// the cast.
		for (View v : dialog().getWindow().getDecorView().getTouchables())
			if (((TextView) v.findViewById(R.id.TextView_more_menu_item_title)).getText().toString().equals(entry)) {
				v.performClick();
				app.follow();
				return;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	@Test
	public void oilHeaterShowsItsStateTakesPowerTemperatureAndTimerAndItsMenuOpensDeviceInfo() {
		Activity heater = open("105000000001");
		assertEquals(AppliAirHeaterOilYcytActivity.class, heater.getClass());
		assertEquals("Oil heater", heater.getTitle());
		assertEquals("18", text("txt_main_center_num_aircondition"));
		assertEquals(string(R.string.appli_state_standby), text("txt_state_aircondition"));

		app.click("butt_power_on");
		assertEquals(string(R.string.appli_info_ycyt_power_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.appli_airheater_mode_temper) + string(R.string.appli_mode_set_desp), text("txt_state_aircondition"));
		app.click("button_wind");
		// Wheel item 24 is shown as "Set temp: 25".
		wheel(R.id.hour, 24);
		assertEquals("Set temp: 25", text("txt_wind"));
		app.click("button_timer");
		wheel(R.id.hour, 2);
		assertEquals(string(R.string.appli_info_timeroff_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, app.view("timer_info_aircondition").getVisibility());

		// Event 1066 makes the screen toast that the power command failed.
		app.event(1066, 0, 0);
		assertEquals(string(R.string.appli_info_ycyt_power_fail), ShadowToast.getTextOfLatestToast());

		menu(string(R.string.devinfo_title_appli));
		assertEquals(DevInfoActivity.class, app.top().getClass());
	}

	@Test
	public void bathHeaterTogglesItsFunctionsSetsItsTimerAndShowsOfflineWhenTheDeviceDrops() {
		open("105300000001");
		// The main state text changes from standby to working after the anion toggle, and back to
		// standby after power.
		assertEquals("待机", text("txt_aupu_led_mainstate"));
		app.click("rel_aupu_con2_anion");
		assertEquals(string(R.string.appli_info_anion_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("工作中", text("txt_aupu_led_mainstate"));
		app.click("txt_aupu_led_lin3_timer");
		wheel(R.id.mins, 20);
		assertEquals(View.VISIBLE, app.view("txt_aupu_led_lin3_timer").getVisibility());
		app.click("rel_aupu_con4_power");
		assertEquals("待机", text("txt_aupu_led_mainstate"));

		// Event 2 switches the state text to offline.
		app.event(2, 0, 0);
		assertEquals("离线", text("txt_aupu_led_mainstate"));

		menu(string(R.string.quik_configer));
		assertEquals(SmartConfigActivity.class, app.top().getClass());

		// Opened for a heater already offline, it says so too.
		app.open(new Intent(app.app, AppliBathHeaterAUPUActivity.class).putExtra("handle", CLib.DevLookup(105300000002L).handle));
		assertEquals("离线", text("txt_aupu_led_mainstate"));
	}

	@Test
	public void airCleanerStepsItsSpeedSetsItsTimerAndFollowsItsStateByAskingEvery3s() throws Exception {
		open("101900000001");
		assertEquals("--", text("txt_main_center_num"));
		app.click("butt_power_on");
		assertEquals("85", text("txt_main_center_num"));
		app.click("button_wind");
		assertEquals(string(R.string.appli_aircleaner_wind) + string(R.string.appli_hi), text("txt_wind"));
		app.click("button_timer");
		wheel(R.id.hour, 2);
		assertEquals(string(R.string.appli_info_timer_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, app.view("timer_info").getVisibility());

		// Another user of the cleaner puts it to sleep: this screen learns it from its own query.
		UserInfo other = new UserInfo();
		// A second login as the cleaner's own user, whose device handle is used to set mode 3
		// (sleep) from outside this screen.
		CLib.ClUserLogin(other, "101900000001", "123456", 1);
		app.idle(100);
		CLib.ClSetAirCleanerMode(CLib.ClUserGetInfo(other.UserHandle).dev[0].handle, 3);
		app.idle(100);
		// The expected text puts the sleep mode name in place of the placeholder in the mode
		// template.
		String sleep = string(R.string.appli_mode_set).replace(string(R.string.common_replace_char), string(R.string.appli_mode_sleep));
		assertTrue(!sleep.equals(text("txt_mode")));
		// Real time passes beyond the 3 s query period, then idling lets the answer reach the
		// screen, which shows sleep only after its own query.
		Thread.sleep(3500);
		app.idle(100);
		assertEquals(sleep, text("txt_mode"));
	}
}
