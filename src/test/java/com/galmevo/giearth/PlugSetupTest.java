/*
 * Robolectric tests against world_plug.txt for the smart plug's info screen and menu, the socket
 * and quick Wi-Fi set-up screens, naming and code matching of a new plug, and the air plug's timer
 * list and add screen. setUp saves any existing "clib.world" value, sets its own and launches the
 * app before each test; tearDown closes the driver and restores the saved value. Screens are
 * opened directly with open(), which takes name/value pairs as extras. The phone's Wi-Fi state is
 * faked through shadows in wifi(). pick() clicks a more-menu dialog row by its title, and follow()
 * runs after each step so a started screen is on top.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.AirPlugTimerDetail;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.SQLiteHelper;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smart plug, the set-up of new devices (Wi-Fi config, naming, code match) and the air plug's timers. */
@RunWith(RobolectricTestRunner.class)
public class PlugSetupTest {
	private static final String WORLD = "src/test/resources/world_plug.txt";
	private AppDriver app;
	/**
	 * The "clib.world" value found before the test, put back in tearDown.
	 */
	private String world;

	@Before
	public void setUp() {
		world = System.getProperty("clib.world");
		System.setProperty("clib.world", WORLD);
		app = new AppDriver();
		app.launch();
	}

	@After
	public void tearDown() {
		app.close();
		// A null means no value existed, so it is cleared; System.setProperty throws
		// NullPointerException on a null value.
		if (world == null) System.clearProperty("clib.world");
		else System.setProperty("clib.world", world);
	}

	private String str(int res) {
		return app.app.getString(res);
	}

	private String text(String idName) {
		return ((TextView) app.view(idName)).getText().toString();
	}

	private boolean shown(String idName) {
		return app.view(idName).getVisibility() == View.VISIBLE;
	}

	/** The phone joins the Wi-Fi network ssid; null turns Wi-Fi off. */
	private void wifi(String ssid) {
		WifiManager wm = (WifiManager) app.app.getSystemService(Context.WIFI_SERVICE);
		// The SSID is set only when joining; the enabled flag follows ssid != null, so null gives
		// Wi-Fi off with an empty connection info.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
		wm.setWifiEnabled(ssid != null);
	}

	private Activity open(Class<?> cls, Object... extras) {
		Intent it = new Intent(app.app, cls);
		// Extras come in pairs, names at even indexes and values at odd ones, e.g. open(cls,
		// "dev_handle", 5, "is_new_config_dev", true); an Integer goes in as an int extra and any
		// other value is cast to Boolean.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) it.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else it.putExtra((String) extras[i], (Boolean) extras[i + 1]);
		}
		Activity a = app.open(it);
		app.follow();
		return a;
	}

	private DevInfo loginAccount(long sn) {
		app.login(AppTest.PHONE, AppTest.PASSWORD);
		// Logs in AppTest's account and returns the device with that serial from CLib's lookup.
		return CLib.DevLookup(sn);
	}

	private void pick(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView first = (TextView) d.findViewById(R.id.TextView_more_menu_item_title);
		// The row container is the grandparent of the first title found; every row whose title
		// equals the label is clicked, not only the first.
		ViewGroup rows = (ViewGroup) first.getParent().getParent();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.TextView_more_menu_item_title)).getText().toString().equals(label))
				rows.getChildAt(i).performClick();
		app.follow();
	}

	/** a. The plug's state is shown; on/off and clearing are sent and shown; the timer button opens the timer screen. */
	@Test
	public void plugShowsStateAndIsSwitched() {
		DevInfo dev = loginAccount(100800000001L);
		// The plug's first object handle goes in as "handle", next to the device handle.
		open(PlugInforActivity.class, "dev_handle", dev.handle, "handle", dev.objs[0].handle);
		assertEquals(str(R.string.plug_work), text("plug_statu_tip"));
		assertEquals("2.5A", text("tv_current_num"));
		assertEquals("220V", text("tv_voltage_num"));
		assertEquals("12.3" + str(R.string.plug_kwh), text("tv_total_power"));
		assertEquals(str(R.string.plug_no_periar), text("tv_pero_time"));
		// The timer line starts with next, on and need; the time that follows is not checked.
		assertTrue(text("tv_timer_info").startsWith(str(R.string.plug_to_next) + str(R.string.plug_on) + str(R.string.plug_need)));

		app.click("btn_off");
		// Switching off must show rest and a current of 0.0A at once.
		assertEquals(str(R.string.plug_rest), text("plug_statu_tip"));
		assertEquals("0.0A", text("tv_current_num"));
		app.click("btn_clear");
		assertEquals(str(R.string.plug_clean_power), text("clearn_elec"));
		assertEquals("0.0", text("tv_pero_power"));

		app.click("btn_timing");
		assertEquals(PlugTimerListActivity.class, app.top().getClass());
	}

	/** a. The more menu offers bind phone (firmware 2.3.1) and opens what its entries name; with no device, exit alone. */
	@Test
	public void plugMenuOpensWhatItNames() {
		DevInfo dev = loginAccount(100800000001L);
		Activity plug = open(PlugInforActivity.class, "dev_handle", dev.handle, "handle", dev.objs[0].handle);
		app.click("Button_custom_title_more");
		pick(str(R.string.more_secrety));
		assertEquals(BindPhoneTipActivity.class, app.top().getClass());
		app.click("Button_custom_title_back");
		app.click("Button_custom_title_more");
		pick(str(R.string.my_device));
		assertEquals(SlaveListActivity.class, app.top().getClass());
		app.click("Button_custom_title_back");
		app.click("Button_custom_title_more");
		pick(str(R.string.sys_dev_reroot));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Reboot only asks in a dialog; the plug screen stays open.
		assertFalse(plug.isFinishing());

		// Opened for no device, it offers exit alone, which opens the account switch.
		open(PlugInforActivity.class);
		app.click("Button_custom_title_more");
		pick(str(R.string.phone_more_exit));
		assertEquals(SwitchAccountActivity.class, app.top().getClass());
	}

	/** b. Step one: without Wi-Fi it says so and closes; with Wi-Fi next opens step two. */
	@Test
	public void stepOneNeedsWifi() {
		// With Wi-Fi off, step one closes itself at once and toasts the Wi-Fi check text.
		wifi(null);
		Activity one = open(SmartSocketConfigerOneActivity.class);
		assertTrue(one.isFinishing());
		assertEquals(str(R.string.check_wifi), ShadowToast.getTextOfLatestToast());
		wifi("HomeNet");
		open(SmartSocketConfigerOneActivity.class);
		app.click("btn_ok");
		assertEquals(SmartSocketConfigerTwoActivity.class, app.top().getClass());
	}

	/** c. The right password brings the new plug online; it is logged in by its serial and named next. */
	@Test
	public void stepTwoFindsTheNewPlug() {
		wifi("HomeNet");
		open(SmartSocketConfigerTwoActivity.class);
		assertEquals("HomeNet", text("smart_socket_configer_wifiname"));
		app.type("smart_socket_configer_wifipwd", "wrong");
		app.click("smart_socket_configer_begin");
		assertTrue(shown("smart_socket_configer_wave"));
		// The wrong password shows the wave; after 120000 ms of looper time the fail view is
		// shown.
		app.idle(120000);
		assertTrue(shown("smart_socket_configer_fail"));

		app.type("smart_socket_configer_wifipwd", "secret88");
		app.click("smart_socket_configer_begin");
		Activity edit = app.top();
		assertEquals(SmartSocketEditInfoActivity.class, edit.getClass());
		assertTrue(edit.getIntent().getBooleanExtra("is_new_config_dev", false));
		// The new plug's own user, found by its serial, must be logged in by the time naming
		// opens.
		UserInfo user = CLib.UserLookupBySn(808000000009L);
		assertTrue(user.is_login);
		assertEquals("808000000009", text("edit_socket_sn"));
		app.type("edit_socket_name", "Hall AC");
		app.click("btn_begin_cloud_match");
		assertEquals("Hall AC", CLib.DevLookup(808000000009L).nickname);
	}

	/** d. Quick config of an air cleaner: an empty network name is refused; the new device is logged in, whatever the config type. */
	@Test
	public void quickConfigLogsInTheNewDevice() throws InterruptedException {
		loginAccount(105300000001L);
		wifi(null);
		// Without Wi-Fi, start shows the error image and empties the start button's text.
		open(SmartConfigActivity.class, "configType", 1, "subtype", 19);
		app.click("btn_start");
		assertTrue(shown("errImage"));
		assertEquals("", text("btn_start"));

		// the back key during a setup closes the screen, and its ring stops with it
		wifi("HomeNet");
		Activity sc = open(SmartConfigActivity.class, "configType", 1, "subtype", 19);
		app.type("et_pass", "wrong");
		app.click("btn_start");
		// After the back key, the looper runs twice and the thread sleeps 100 ms of real time; the
		// main looper must then be idle, with no ring step left queued.
		sc.onBackPressed();
		app.idle(10);
		app.idle(10);
		Thread.sleep(100);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

		// a locale with a decimal comma
		Locale locale = Locale.getDefault();
		// The screen runs under a locale with a decimal comma; the default is restored right after
		// the click, before the asserts.
		Locale.setDefault(Locale.GERMANY);
		sc = open(SmartConfigActivity.class, "configType", 1, "subtype", 19);
		app.type("et_pass", "secret88");
		app.click("btn_start");
		Locale.setDefault(locale);
		assertTrue(sc.isFinishing());
		assertTrue(CLib.UserLookupBySn(101900000009L).is_login);

		// The other config type (0) sends the network too.
		wifi("Office");
		// No "configType" extra, so the screen runs with config type 0.
		open(SmartConfigActivity.class, "subtype", 19);
		app.type("et_pass", "pass1234");
		app.click("btn_start");
		assertTrue(CLib.UserLookupBySn(101900000008L).is_login);
	}

	/** e. A named new plug goes to matching with its name, or on to its tab screen. */
	@Test
	public void editOpensMatchOrTheTabScreen() {
		DevInfo dev = loginAccount(808000000001L);
		open(SmartSocketEditInfoActivity.class, "dev_handle", dev.handle, "is_new_config_dev", true);
		app.type("edit_socket_name", "Hall AC");
		app.click("btn_begin_cloud_match");
		// The last started intent is checked without following it, so the name passed as
		// "dev_nickname" can be read.
		Intent match = app.started.get(app.started.size() - 1);
		assertEquals(SmartSocketMatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals("Hall AC", match.getStringExtra("dev_nickname"));
		app.click("Button_custom_title_back");
		app.click("btn_next_match");
		assertEquals(AirPlugTabActivity.class, app.top().getClass());
	}

	/** f. The match shows its steps, success stores the name and opens the new plug's tab screen; back asks first. */
	@Test
	public void matchRunsToSuccess() {
		// Logs in with the plug's own serial and password, and looks the device up through the
		// returned user handle.
		DevInfo dev = CLib.DevLookup(app.login("808000000001", "123456").UserHandle);
		open(SmartSocketEditInfoActivity.class, "dev_handle", dev.handle, "is_new_config_dev", true);
		app.type("edit_socket_name", "Hall AC");
		app.click("btn_other_way_match");
		Activity match = app.top();
		assertTrue(shown("rl_all_code_match"));
		app.click("Button_custom_title_back");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Declining the back dialog keeps the match screen open.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(match.isFinishing());
		app.idle(9000);
		// After 9000 ms the progress must read two digits between 10% and 99%.
		assertTrue(text("tv_match_percent").matches("[1-9][0-9]%"));
		app.idle(30000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.follow();
		assertEquals(AirPlugTabActivity.class, app.top().getClass());
		// Success stores the typed name as the first device record in SQLite.
		assertEquals("Hall AC", SQLiteHelper.getInstance().get_all_v3_devs(app.app).get(0).name);
	}

	/** f. An unreachable plug fails; retry starts again. */
	@Test
	public void matchFailsAndRetries() {
		DevInfo dev = loginAccount(808000000003L);
		// This plug is unreachable and is opened without the new-config flag, so matching fails
		// with the timeout toast.
		open(SmartSocketEditInfoActivity.class, "dev_handle", dev.handle);
		app.click("btn_begin_cloud_match");
		assertTrue(shown("rl_smart_socket_match_fail"));
		assertEquals(str(R.string.connect_dev_timeout), ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		app.click("match_fail_try_again");
		// Retry starts again, so exactly one more toast is shown.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	private ListView timerList(DevInfo dev) {
		open(SmartSocketTimerListActivity.class, "handle", dev.handle);
		return (ListView) app.view("lv_timer_list");
	}

	private String row(ListView list, int i, String idName) {
		int id = app.app.getResources().getIdentifier(idName, "id", app.app.getPackageName());
		// The id is resolved by name at run time; i is the child index, which matches the position
		// only while the list is laid out from the top.
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	/** g. The timers are listed; a row's switch follows the plug after a change; delete empties the list. */
	@Test
	public void timerListFollowsThePlug() {
		DevInfo dev = loginAccount(808000000001L);
		ListView list = timerList(dev);
		// Laying the list out makes it create its row views; before that getChildCount is 0.
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
		assertEquals("7:30", row(list, 0, "text_main_title"));
		assertEquals(str(R.string.open_air_condition), row(list, 0, "text_sub_title"));
		assertEquals(str(R.string.timer_week_workday), row(list, 0, "text_sub_title2"));

		CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.check_box);
		box.performClick();
		app.idle(100);
		// Ticking the second row's box must enable that timer in CLib.
		assertTrue(CLib.DevLookup(dev.sn).airPlug.timers[1].enable);
		AirPlugTimerDetail t = CLib.DevLookup(dev.sn).airPlug.timers[1];
		t.enable = false;
		// The change made outside the UI must turn the box off after the next layout.
		CLib.ClSaAirModifyTimer(dev.handle, t);
		app.idle(100);
		list.layout(0, 0, 480, 800);
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.check_box)).isChecked());

		// Each round long-presses the first row and picks the dialog's first item; two rounds
		// remove both timers, and the empty text appears.
		for (int i = 0; i < 2; i++) {
			list.layout(0, 0, 480, 800);
			list.getChildAt(0).findViewById(R.id.rl_list_bar).performLongClick();
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			items.performItemClick(null, 0, 0);
			app.idle(100);
		}
		assertEquals(0, CLib.DevLookup(dev.sn).airPlug.timers.length);
		assertEquals(str(R.string.air_timer_no_content), text("txt_no_content"));
	}

	/** h. A timer is added with its time, days and action. */
	@Test
	public void timerIsAdded() {
		DevInfo dev = loginAccount(808000000001L);
		timerList(dev);
		app.click("Button_custom_title_btn1");
		assertEquals(SmartSocketAddTimerActivity.class, app.top().getClass());
		app.click("text_timer_desp3");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.click("text_timer_desp4");
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = days.getListView();
		items.layout(0, 0, 480, 800);
		// Row 5 of the day dialog is toggled before the choice is accepted.
		items.performItemClick(items.getChildAt(5), 5, 5);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle(100);
		app.click("btn_sceneedit_save");
		assertEquals(SmartSocketTimerListActivity.class, app.top().getClass());
		assertEquals(3, CLib.DevLookup(dev.sn).airPlug.timers.length);
		AirPlugTimerDetail t = CLib.DevLookup(dev.sn).airPlug.timers[2];
		// The new timer is the third one, with id 3.
		assertEquals(3, t.id);
		// 0x7f is 127, all seven day bits; clearing bit 6 leaves 63, so one day is off after row 5
		// was tapped.
		assertEquals(0x7f & ~(1 << 6), t.week);
		assertTrue(t.enable && t.onoff);
	}
}
