/*
 * Robolectric tests that drive the whole app through an AppDriver on one shared world of accounts
 * and devices, each test beginning from a fresh driver built in setUp and closed in tearDown. The
 * tests cover the splash timing, number entry, login and its refusals, and relaunch routing for
 * phone and device users. They also check the title bar, the service's event delivery and the
 * cached user list. Most flows start with launch and then type, click and follow. Checks read the
 * top screen, the recorded start intents, toasts, and the library's static UserList.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.CLibNative;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's jobs, each from the launcher on the world file (stubs/world.txt). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The phone account's login; ApplianceTest reuses both values.
	 */
	static final String PHONE = "13800000000";
	static final String PASSWORD = "abc123";
	/** The account's devices (world file). */
	static final List<Long> ACCOUNT_SNS = Arrays.asList(100800000001L, 100800000002L, 100300000001L, 100300000002L,
			100100000001L, 104800000001L, 104900000001L, 104900000002L, 105000000001L, 105000000002L, 105100000001L,
			808000000001L, 101900000001L, 105200000001L, 105300000001L, 100000000001L);

	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/**
	 * Resolves a string resource through the driver's application so expected texts follow the
	 * test locale.
	 */
	private String text(int res) {
		return app.app.getString(res);
	}

	/**
	 * Reads an EditText on the top screen by its id name; a view of another type fails the cast.
	 */
	private String field(String idName) {
		return ((EditText) app.view(idName)).getText().toString();
	}

	/** Launcher -> number -> login screen; returns it with the number filled in. */
	private Activity toLoginScreen() {
		app.launch();
		app.type("edit_phone_input_num", PHONE);
		app.click("btn_phone_input_next");
		return app.top();
	}

	/**
	 * The splash must still be open just before 3000 ms and only then start the number screen in
	 * register mode.
	 */
	@Test
	public void firstLaunchShowsSplashThenAsksForNumberThenLogin() {
		long t0 = SystemClock.uptimeMillis();
		Activity splash = app.open(app.app.getPackageManager().getLaunchIntentForPackage(app.app.getPackageName()));
		assertTrue(splash instanceof SplashActivity);
		// Idles to 2990 ms after t0 whatever time launching took: if t0 is 1000 and now is 1020,
		// it idles 1970 ms.
		app.idle(t0 + 2990 - SystemClock.uptimeMillis());
		assertNull(shadowOf(app.app).peekNextStartedActivity());
		assertFalse(splash.isFinishing());

		app.follow();
		Activity input = app.top();
		assertTrue(input instanceof PhoneInputNumActivity);
		assertTrue(input.getIntent().getBooleanExtra("isRegister", false));
		assertTrue(splash.isDestroyed());

		app.type("edit_phone_input_num", PHONE);
		app.click("btn_phone_input_next");
		assertEquals(PhoneLoginActivity.class, app.top().getClass());
		assertEquals(PHONE, field("EditText_device_login_username"));
	}

	@Test
	public void loginSavesUserAndShowsTheAccountsDevices() {
		toLoginScreen();
		app.type("EditText_device_login_pwd", PASSWORD);
		app.click("Button_device_login_login");

		// The library's copy of the user must be logged in, and the same number and password must
		// be stored as the current user with the first-login flag set.
		UserInfo user = CLib.UserLookupbyUsername(PHONE);
		assertTrue(user.is_login);
		UserInfo saved = SQLiteHelper.getInstance().get_current_user(app.app);
		assertEquals(PHONE, saved.username);
		assertEquals(PASSWORD, saved.password);
		assertTrue(app.app.getSharedPreferences("iHome", 0).getBoolean("not_first_login", false));

		Activity list = app.top();
		assertEquals(PhoneSlaveListActivity.class, list.getClass());
		// The list is reached through BridgeActivity, which must be among the started screens.
		assertTrue(app.startedClasses().contains(BridgeActivity.class.getName()));
		assertEquals(user.UserHandle, list.getIntent().getIntExtra("handle", 0));
		ExpandableListAdapter adapter = ((ExpandableListView) app.view("ExpandableListView_page_equipment_list"))
				.getExpandableListAdapter();
		Set<Long> shown = new HashSet<>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				shown.add(((DevInfo) adapter.getChild(g, c)).sn);
		// containsAll rather than equality, so rows beyond the account's sixteen devices still
		// pass.
		assertTrue("shown " + shown, shown.containsAll(ACCOUNT_SNS));
	}

	@Test
	public void loginRefusesEmptyFieldsShowsWhyItFailedAndAllowsARetry() {
		Activity login = toLoginScreen();
		// Both fields are checked before any login is tried: an empty password gives its toast,
		// and an empty number gives its own even with a password typed.
		app.click("Button_device_login_login");
		assertEquals(text(R.string.info_phone_input_pwd), ShadowToast.getTextOfLatestToast());
		app.type("EditText_device_login_username", "");
		app.type("EditText_device_login_pwd", PASSWORD);
		app.click("Button_device_login_login");
		assertEquals(text(R.string.info_phone_input_num), ShadowToast.getTextOfLatestToast());
		assertTrue(CLib.UserList.isEmpty());

		app.type("EditText_device_login_username", PHONE);
		app.type("EditText_device_login_pwd", "wrong1");
		app.click("Button_device_login_login");
		assertEquals(text(R.string.sys_dev_err_pwd), ShadowToast.getTextOfLatestToast());
		assertSame(login, app.top());
		// A wrong password leaves the screen open, adds no user to the library and stores no
		// current user, yet the next correct try still reaches the list.
		assertTrue(CLib.UserList.isEmpty());
		assertNull(SQLiteHelper.getInstance().get_current_user(app.app));

		app.type("EditText_device_login_pwd", PASSWORD);
		app.click("Button_device_login_login");
		assertEquals(PhoneSlaveListActivity.class, app.top().getClass());
	}

	@Test
	public void laterLaunchWithoutLiveLoginAsksToLogInAgain() {
		// Sets the first-login flag so the launch goes straight to the login screen instead of the
		// number screen.
		app.app.getSharedPreferences("iHome", 0).edit().putBoolean("not_first_login", true).commit();
		app.launch();
		assertEquals(PhoneLoginActivity.class, app.top().getClass());
		app.login(PHONE, PASSWORD);
		app.close();

		app = new AppDriver(); // a new process: the library has no user logged in
		Activity sw = app.launch();
		assertEquals(SwitchAccountActivity.class, sw.getClass());
		// The stored user's number and password are filled in on the switch-account screen.
		assertEquals(PHONE, field("EditText_device_login_username"));
		assertEquals(PASSWORD, field("EditText_device_login_pwd"));
	}

	@Test
	public void launchWithLiveLoginOpensTheUsersPage() {
		app.launch();
		UserInfo phone = app.login(PHONE, PASSWORD);
		// Records how many starts there were before this launch, so the subList holds only the
		// intents this launch caused.
		int from = app.started.size();
		app.launch();
		assertEquals(Arrays.asList(BridgeActivity.class.getName(), PhoneSlaveListActivity.class.getName()),
				app.startedClasses().subList(from, app.started.size()));
		assertEquals(phone.UserHandle, app.top().getIntent().getIntExtra("handle", 0));

		// A device user opens the screen of its device's kind (SplashActivity.gotoPageByType).
		Map<Long, Class<?>> pages = new LinkedHashMap<>();
		pages.put(100800000001L, PlugInforActivity.class);
		pages.put(100300000001L, Video003YTabActivity.class);
		pages.put(100300000002L, CameraListActivity.class);
		pages.put(100100000001L, IRTabActivity.class);
		pages.put(104800000001L, AppliAirConditionActivity.class);
		pages.put(104900000001L, AppliChiffoActivity.class);
		pages.put(104900000002L, AppliWaterHeaterActivity.class);
		pages.put(105000000001L, AppliAirHeaterOilYcytActivity.class);
		pages.put(105000000002L, AppliAirHeaterActivity.class);
		pages.put(105100000001L, AppliAirCleanerActivity.class);
		pages.put(808000000001L, AirPlugTabActivity.class);
		pages.put(101900000001L, AppliUDPAirCleanerActivity.class);
		pages.put(105200000001L, AppliEletricFanActivity.class);
		pages.put(105300000001L, AppliBathHeaterAUPUActivity.class);
		pages.put(100000000001L, MainPageActivity.class);
		List<String> wrong = new ArrayList<>();
		for (Map.Entry<Long, Class<?>> page : pages.entrySet()) {
			// Each device logs in with its serial as username and "123456", and its first device
			// is the one the page must be opened for.
			DevInfo dev = app.login(String.valueOf(page.getKey()), "123456").dev[0];
			from = app.started.size();
			app.launch();
			// The page may open further screens itself (the host camera list plays its first camera).
			List<String> opened = app.startedClasses().subList(from, app.started.size());
			Intent intent = app.started.get(from);
			// The plug page takes the device handle under "dev_handle"; every other page takes it
			// under "handle".
			int handle = page.getKey() == 100800000001L ? intent.getIntExtra("dev_handle", 0) : intent.getIntExtra("handle", 0);
			// A page fails if another screen opens first, if its own screen opens twice, or if it
			// gets the wrong handle; failures are collected so one run reports every device.
			if (!opened.get(0).equals(page.getValue().getName()) || Collections.frequency(opened, opened.get(0)) != 1
					|| handle != dev.handle)
				wrong.add(page.getKey() + " opened " + opened + " with handle " + handle + " (device " + dev.handle + ")");
		}
		assertTrue(wrong.toString(), wrong.isEmpty());
	}

	/** The page shell: title, "more" menu (a pick closes it and runs the screen's item), added button, back. */
	@Test
	public void titleBarShowsTitleMoreMenuAddedButtonAndBack() {
		app.launch();
		app.login(PHONE, PASSWORD);
		app.launch();
		Activity list = app.top();
		assertEquals(text(R.string.phone_main_title), ((TextView) app.view("TextView_custom_title_title")).getText().toString());

		app.click("Button_custom_title_more");
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		View about = null;
		// The label sits inside a row, so going up twice reaches the container holding all menu
		// rows.
		ViewGroup rows = (ViewGroup) menu.findViewById(R.id.TextView_more_menu_item_title).getParent().getParent();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.TextView_more_menu_item_title);
			// If no row carries the About label, about stays null and the click below throws.
			if (label.getText().toString().equals(text(R.string.sys_settings_about))) about = rows.getChildAt(i);
		}
		about.performClick();
		app.follow();
		// Picking an entry must close the menu as well as open the About page, which receives the
		// user's number.
		assertFalse(menu.isShowing());
		Activity page = app.top();
		assertEquals(AppAboutActivity.class, page.getClass());
		assertEquals(PHONE, page.getIntent().getStringExtra("phone_num"));

		app.click("Button_custom_title_back");
		// Back finishes the page and the list is on top again; the added button then opens the
		// add-device screen.
		assertTrue(page.isFinishing());
		assertSame(list, app.top());
		app.click("Button_custom_title_btn1");
		assertEquals(PhoneAddDeviceActivity.class, app.top().getClass());
	}

	/** A screen of the app that records the library events it is given. */
	public static class EventProbeActivity extends PhoneInputNumActivity {
		/**
		 * Each entry is "event/handle/error" in arrival order.
		 */
		final List<String> events = new ArrayList<>();

		@Override
		protected void CallbackHandler(int event, int obj_handle, int err_no) {
			super.CallbackHandler(event, obj_handle, err_no);
			// Recorded after the superclass has handled the event, so only events the screen was
			// given appear.
			events.add(event + "/" + obj_handle + "/" + err_no);
		}
	}

	@Test
	public void serviceStartsTheLibraryAndGivesEachEventToTheForegroundScreenOnce() throws Exception {
		app.launch();
		// The private static files_dir is read by reflection; the started service must have set it
		// to the app's files directory.
		Field dir = CLibNative.class.getDeclaredField("files_dir");
		dir.setAccessible(true);
		assertEquals(app.app.getFilesDir().getAbsolutePath(), dir.get(null));
		assertNotNull(Config.getInstance(app.app).getCLibInfo());
		Set<Long> lan = new HashSet<>();
		// The probe list must already include the plug, which shows the library is running.
		for (LanDevInfo d : CLib.ClGetProbeList()) lan.add(d.dev_sn);
		assertTrue(lan.contains(100800000001L));

		EventProbeActivity probe = (EventProbeActivity) app.open(new Intent(app.app, EventProbeActivity.class));
		app.event(901, 0, 0);
		// 0x10002 appears as 65538 in the expected record.
		app.event(1234, 0x10002, 5);
		UserInfo u = new UserInfo();
		// A real login with a wrong password makes the library post event 11 with error 3 for this
		// user's handle.
		CLib.ClUserLogin(u, PHONE, "wrong1", 1);
		CLib.AddUser(u);
		app.idle(100);
		// Exactly three records in order prove each event reached the foreground screen once.
		assertEquals(Arrays.asList("901/0/0", "1234/65538/5", "11/" + u.UserHandle + "/3"), probe.events);
	}

	@Test
	public void userEventsReplaceTheCachedUserWithAFreshCopy() {
		app.launch();
		UserInfo u = new UserInfo();
		CLib.ClUserLogin(u, PHONE, PASSWORD, 1);
		CLib.AddUser(u);
		app.idle(100);
		UserInfo user = CLib.UserList.get(0);
		// The list holds a fresh copy rather than the object that was added, with all sixteen
		// devices and each device's first object pointing back to that same DevInfo.
		assertNotSame(u, user);
		assertTrue(user.is_login);
		assertEquals(ACCOUNT_SNS.size(), user.num_dev);
		assertSame(user.dev[0], user.dev[0].objs[0].dev_info);

		// Events 2, 4 and 11 each swap in a new copy without adding an entry, and an unread count
		// of 7 set on the old copy must carry over.
		for (int event : new int[] { 2, 4, 11 }) {
			UserInfo old = CLib.UserList.get(0);
			old.dev[1].unreadLogs = 7;
			app.event(event, old.UserHandle, 0);
			user = CLib.UserList.get(0);
			assertNotSame("event " + event, old, user);
			assertEquals("event " + event, 1, CLib.UserList.size());
			assertEquals("event " + event + " keeps the unread count", 7, user.dev[1].unreadLogs);
		}
		// Event 5 leaves the cached copy in place.
		app.event(5, user.UserHandle, 0);
		assertSame(user, CLib.UserList.get(0));
	}

	@Test
	public void showRSErroShowsTheTextOfTheCode() {
		// Each pair is an error code and the string its toast must show.
		int[][] texts = { { -2, R.string.rs_err_init }, { -3, R.string.rs_err_not_supprt }, { -4, R.string.rs_err_not_login },
				{ -5, R.string.rs_err_not_found }, { -6, R.string.rs_err_inva_licens }, { -1, R.string.common_fail } };
		for (int[] t : texts) {
			CLib.showRSErro(app.app, t[0]);
			assertEquals("code " + t[0], text(t[1]), ShadowToast.getTextOfLatestToast());
		}
	}
}
