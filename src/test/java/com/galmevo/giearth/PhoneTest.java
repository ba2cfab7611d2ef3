/*
 * Robolectric UI tests that drive the app through AppDriver against the world file named by the
 * "clib.world" system property, as a phone account whose home lists its devices. Each test logs in
 * through home(), then acts through tap, row and typeInDialog. Those helpers walk the visible view
 * tree of the latest showing dialog and of the top activity to find the clickable view for a given
 * text. After each click, follow() makes any started screen the top one. texts() returns what is
 * on screen in depth-first order, so the asserts can compare positions as well as contents. The
 * property is set before the driver is built, and tearDown clears it together with "scan.picture".
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The phone account's home and the screens around it, on src/test/resources/phone_world.txt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PhoneTest {
	static final String PHONE = "13800000000";
	private AppDriver app;
	/**
	 * Set by home(); its UserHandle is what the CLib calls in the tests use to add devices and
	 * look the account up.
	 */
	private UserInfo user;

	@Before
	public void setUp() {
		// Set before AppDriver is constructed, so the driver starts against this world file;
		// tearDown clears it so no later test class inherits it.
		System.setProperty("clib.world", "src/test/resources/phone_world.txt");
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
		System.clearProperty("clib.world");
		System.clearProperty("scan.picture");
	}

	/**
	 * Expected texts come from the app's own string resources, so the asserts follow whatever
	 * locale the resources resolve to.
	 */
	private String text(int res) {
		return app.app.getString(res);
	}

	/** Logs in as the launcher's login screen does and opens the account's home. */
	private Activity home(String phone) {
		// The first launch lands on the login screen; after login, a second launch is needed to
		// reach the account's home list.
		app.launch();
		user = app.login(phone, "abc123");
		app.launch();
		assertEquals(PhoneSlaveListActivity.class, app.top().getClass());
		return app.top();
	}

	/** The texts shown on the top screen, in order. */
	private List<String> texts() {
		// Depth-first order matters: a group header comes before its rows, which is what the index
		// comparisons in the tests rely on.
		List<String> out = new ArrayList<>();
		texts(app.top().getWindow().getDecorView(), out);
		return out;
	}

	private void texts(View v, List<String> out) {
		// An invisible view hides its whole subtree, so its children are not visited.
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty TextViews are skipped, so indexes count only texts a user can see.
		if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Returns the first visible TextView, depth-first, whose whole text equals the given text, or
	 * null.
	 */
	private View shown(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The list row (or dialog button or item, menu row) that shows the text. */
	private View row(String text) {
		// A showing dialog is searched first, so its button wins over the same text on the screen
		// behind it.
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? shown(d.getWindow().getDecorView(), text) : null;
		if (v == null) v = shown(app.top().getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text + " in " + texts(), v);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		return v;
	}

	private void tap(String text) {
		View v = row(text);
		if (v.hasOnClickListeners()) v.performClick();
		else ((AdapterView<?>) v.getParent()).performItemClick(v, ((AdapterView<?>) v.getParent()).getPositionForView(v), 0);
		// Brings a started activity to the top before the next assert.
		app.follow();
	}

	private void typeInDialog(String s) {
		View v = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Descends from the decor view into the first child whose subtree holds an EditText, until
		// the view reached is an EditText itself.
		while (!(v instanceof EditText)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				if (shownEdit(g.getChildAt(i))) {
					v = g.getChildAt(i);
					break;
				}
		}
		((EditText) v).setText(s);
	}

	private boolean shownEdit(View v) {
		// Visibility is not checked here; any EditText in the subtree counts.
		if (v instanceof EditText) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shownEdit(((ViewGroup) v).getChildAt(i))) return true;
		return false;
	}

	/**
	 * The label a device row shows, e.g. the serial prefix followed by 100800000001.
	 */
	private String sn(long sn) {
		return text(R.string.sys_dev_sn) + sn;
	}

	@Test
	public void homeListsDevicesByKindWithLanDevicesLastAndRefreshesOnEvent4() {
		home(PHONE);
		List<String> t = texts();
		// plugs is the plug group's header and lan the LAN-scan header; both plug rows with their
		// online/offline states must lie between them.
		int plugs = t.indexOf(text(R.string.slave_008)), lan = t.indexOf(text(R.string.slave_lan_scan));
		assertTrue(t.toString(), plugs >= 0 && lan > plugs);
		assertTrue(t.subList(plugs, lan).containsAll(Arrays.asList(sn(100800000001L), text(R.string.sys_dev_state) + text(R.string.sys_dev_state_online),
				sn(100800000002L), text(R.string.sys_dev_state) + text(R.string.sys_dev_state_offline))));
		// Only the LAN device that is not added shows in the LAN group.
		assertEquals(sn(808000000002L), t.get(lan + 1));
		// A LAN device already on the account is not listed again under the LAN header.
		assertFalse(t.subList(lan, t.size()).contains(sn(100800000001L)));
		// Even the offline plug's row has its default icon set.
		assertNotNull(((ImageView) ((View) row(sn(100800000002L))).findViewById(R.id.img_list_defualt)).getDrawable());

		// A device added elsewhere shows after event 4; the LAN group goes.
		assertEquals(0, CLib.ClUserAddDev(user.UserHandle, "808000000002", "123456").ret);
		// Gives the app 2000 ms of looper time, in which the list refresh after the add has to
		// happen.
		app.idle(2000);
		t = texts();
		assertTrue(t.toString(), t.contains(sn(808000000002L)));
		assertFalse(t.contains(text(R.string.slave_lan_scan)));
		// A fans box added shows in its own group.
		assertEquals(0, CLib.ClUserAddDev(user.UserHandle, "101000000001", "123456").ret);
		app.idle(2000);
		t = texts();
		assertTrue(t.toString(), t.indexOf(sn(101000000001L)) > t.indexOf(text(R.string.fansbox)));

		// The LAN devices are added now; an account without devices shows the empty text.
		app.login("13900000000", "abc123");
		app.launch();
		assertTrue(texts().toString(), texts().contains(text(R.string.phone_no_device)));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String field(String idName) {
		// Spaces are removed before the text is returned, so asserts compare plain digits.
		return ((EditText) app.view(idName)).getText().toString().replace(" ", "");
	}

	@Test
	public void tappingADeviceOpensItsPageOrSaysWhyNotAndAsksAgainForAWrongPassword() {
		home(PHONE);
		tap(sn(104800000001L));
		assertEquals(AppliAirConditionActivity.class, app.top().getClass());
		// The device opened must be the account's third device, passed on as the int extra
		// "handle".
		assertEquals(CLib.UserLookup(user.UserHandle).dev[2].handle, app.top().getIntent().getIntExtra("handle", 0));
		app.click("Button_custom_title_back");
		tap(sn(100800000002L));
		assertEquals(text(R.string.sys_dev_offline), toast());
		tap(sn(199900000009L));
		assertEquals(text(R.string.info_login_wrongsn), toast());

		// A password-protected device asks in a dialog: the wrong password fails, the right one is
		// accepted, and a later tap opens the IR screen without asking again.
		tap(sn(100100000002L));
		typeInDialog("999999");
		tap(text(R.string.common_ok));
		assertEquals(text(R.string.sys_settings_pwd_fail), toast());
		tap(sn(100100000002L));
		typeInDialog("654321");
		tap(text(R.string.common_ok));
		assertEquals(text(R.string.sys_settings_pwd_ok), toast());
		tap(sn(100100000002L));
		assertEquals(IRTabActivity.class, app.top().getClass());
	}

	@Test
	public void addScreenAddsASerialWithItsPasswordAndRefusesWrongOrRepeatedOnes() {
		home(PHONE);
		app.click("Button_custom_title_btn1");
		assertEquals(PhoneAddDeviceActivity.class, app.top().getClass());
		app.click("btn_adddev_login");
		assertEquals(text(R.string.info_login_username), toast());
		// Each row holds the serial, the password and the expected toast; the serial is the assert
		// message, so a failure names its case.
		String[][] refused = { { "123456789012", "123456", text(R.string.rs_err_not_found) },
				{ "808000000002", "000000", text(R.string.sys_dev_err_pwd) },
				{ "100800000001", "123456", text(R.string.phone_adddevice_samesn) } };
		for (String[] r : refused) {
			app.type("edit_adddevice_name", r[0]);
			app.type("edit_adddevice_pwd", r[1]);
			app.click("btn_adddev_login");
			assertEquals(r[0], r[2], toast());
		}
		app.type("edit_adddevice_name", "808000000002");
		app.type("edit_adddevice_pwd", "123456");
		// performClick is used instead of app.click so idle(0) can run before follow().
		app.view("btn_adddev_login").performClick();
		app.idle(0); // the list is back in front before the new device's login ends
		app.follow();
		assertEquals(text(R.string.phone_adddevice_ok), toast());
		assertEquals(PhoneSlaveListActivity.class, app.top().getClass());
		assertTrue(texts().toString(), texts().contains(sn(808000000002L)));
		assertFalse(texts().contains(text(R.string.slave_lan_scan)));

		// An offline camera added: 5 s later the list offers to set it up, unless it has closed by then.
		Dialog d = addAndWait("100300000008", false);
		// The offline camera's set-up offer is the latest dialog.
		assertNotNull(shown(d.getWindow().getDecorView(), text(R.string.quik_add_config_tip)));
		d.dismiss();
		assertFalse(addAndWait("100300000009", true).isShowing());
	}

	/**
	 * Adds the serial, then waits 5000 ms; with leave, the list in front after idle(0) is finished
	 * first, so the delayed dialog should not be showing.
	 */
	private Dialog addAndWait(String sn, boolean leave) {
		app.click("Button_custom_title_btn1");
		app.type("edit_adddevice_name", sn);
		app.type("edit_adddevice_pwd", "123456");
		app.view("btn_adddev_login").performClick();
		app.idle(0);
		if (leave) app.top().finish();
		app.idle(5000);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void scanFillsTheSerialFromABarCodeAndLeavesItWithoutOne() {
		home(PHONE);
		app.click("Button_custom_title_btn1");
		app.type("edit_adddevice_name", "1008");
		// A picture without a serial barcode: the capture screen stays and shows its failure text,
		// and going back keeps the partly typed "1008".
		System.setProperty("scan.picture", "src/main/res/drawable/device_008.png");
		app.click("imgbtn_addsndev_barcode");
		assertEquals(CaptureActivity.class, app.top().getClass());
		assertTrue(texts().contains(text(R.string.scan_faild)));
		app.click("Button_custom_title_back");
		assertEquals("1008", field("edit_adddevice_name"));

		// A picture holding a serial returns straight to the add screen with the serial filled in;
		// the latest toast serves as the failure message.
		System.setProperty("scan.picture", "src/test/resources/scan_sn.png");
		app.click("imgbtn_addsndev_barcode");
		assertEquals(texts().toString(), PhoneAddDeviceActivity.class, app.top().getClass());
		assertEquals(toast(), "808000000002", field("edit_adddevice_name"));
	}

	@Test
	public void tappingALanDeviceOpensTheAddScreenWithItsSerial() {
		home(PHONE);
		tap(sn(808000000002L));
		assertEquals(PhoneAddDeviceActivity.class, app.top().getClass());
		assertEquals("808000000002", field("edit_adddevice_name"));
	}

	@Test
	public void longPressShowsOnlyTheMenuAndDeleteRemovesTheDevice() {
		home(PHONE);
		Activity home = app.top();
		assertTrue(row(sn(100800000002L)).performLongClick());
		app.follow();
		// The long press only opens the menu; no other screen comes to the top.
		assertEquals(home, app.top());
		tap(text(R.string.common_del_dev));
		tap(text(R.string.common_ok));
		assertFalse(texts().contains(sn(100800000002L)));
		// The account started with five devices, so one delete leaves four.
		assertEquals(4, CLib.UserLookup(user.UserHandle).num_dev);
	}

	@Test
	public void moreMenuOpensPasswordAboutWithDeclarationQuickSetupAndLogout() {
		Activity home = home(PHONE);
		// Each entry pairs a more-menu item with the screen it must open; the About screen also
		// opens the declaration and is left with a second back.
		Object[][] items = { { R.string.phone_more_modpwd, PhoneChangePwdActivity.class },
				{ R.string.sys_settings_about, AppAboutActivity.class }, { R.string.quik_configer, QuikConfigerOne.class } };
		for (Object[] item : items) {
			app.click("Button_custom_title_more");
			tap(text((Integer) item[0]));
			assertEquals(item[1], app.top().getClass());
			if (item[1] == AppAboutActivity.class) {
				tap(text(R.string.phone_declare_title));
				assertEquals(PhoneAppDeclareActivity.class, app.top().getClass());
				app.click("Button_custom_title_back");
			}
			app.click("Button_custom_title_back");
		}
		app.click("Button_custom_title_more");
		tap(text(R.string.phone_more_exit));
		assertEquals(SwitchAccountActivity.class, app.top().getClass());
		assertEquals(PHONE, app.top().getIntent().getStringExtra("username"));
		// Logout finishes the home, opens the account switch with the phone number, and leaves
		// CLib's user list empty.
		assertTrue(home.isFinishing());
		assertTrue(CLib.UserList.isEmpty());
	}

	@Test
	public void slaveListOpensTheIrTransmittersEquipmentAndItsPage() {
		home(PHONE);
		tap(sn(100800000001L));
		app.click("Button_custom_title_more");
		tap(text(R.string.my_device));
		Activity slaves = app.top();
		assertEquals(SlaveListActivity.class, slaves.getClass());
		assertTrue(texts().containsAll(Arrays.asList("Desk plug", "IR transmitter", "Spare IR transmitter")));
		tap("IR transmitter");
		assertEquals(IRReporterListActivity.class, app.top().getClass());
		// Opening a transmitter from the slave list finishes the list.
		assertTrue(slaves.isFinishing());
		tap("Bedroom heater");
		assertEquals(AppliAirHeaterActivity.class, app.top().getClass());
		app.click("Button_custom_title_back");
		app.click("Button_custom_title_back");

		app.click("Button_custom_title_more");
		tap(text(R.string.my_device));
		tap("Spare IR transmitter");
		assertTrue(texts().contains(text(R.string.info_no_ir_equipment)));

		// The device deleted elsewhere: its equipment rows go with it.
		app.click("Button_custom_title_back");
		app.click("Button_custom_title_more");
		tap(text(R.string.my_device));
		tap("IR transmitter");
		// Deleting the device through CLib, outside the UI, must clear the open transmitter's
		// equipment rows.
		CLib.ClUserDelDev(CLib.DevLookup(100800000001L).handle);
		app.idle(0);
		assertTrue(texts().contains(text(R.string.info_no_ir_equipment)) && !texts().contains("Bedroom heater"));
	}

	@Test
	public void bannerShowsTheWeatherOfTheUsersPlaceOnEvent30() {
		home(PHONE);
		((ViewGroup) app.view("LinearLayout_page_equipment_list_envinfo")).removeAllViews();
		app.event(30, user.UserHandle, 0);
		assertTrue(texts().containsAll(Arrays.asList(text(R.string.env_info_city) + ": Shenzhen", text(R.string.env_info_weather) + ": Sunny")));
	}
}
