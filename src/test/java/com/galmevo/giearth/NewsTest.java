/*
 * Robolectric tests of alarm logs, device messages, the in-app web page and the firmware upgrade
 * marker, run on the world named by the clib.world property. Each test starts with the app
 * launched. Most tests then log in, so the app fetches alarms and messages from the world, and
 * then open screens by intent through the driver. Stored results are checked through the
 * SQLiteHelper singleton and Config, and shown results through the screen's texts joined one per
 * line. Tests can then assert that a badge directly follows its label, as in "Messages\n2".
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarms, device messages and firmware upgrades, on the world src/test/resources/news_world.txt. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Serials of three devices in this world; PLAIN_PLUG is the plug that has no messages and no
	 * firmware upgrade.
	 */
	static final long CAMERA = 100300000002L, PLUG = 100800000001L, PLAIN_PLUG = 100800000002L;
	private AppDriver app;
	private final SQLiteHelper db = SQLiteHelper.getInstance();

	@Before
	public void setUp() {
		System.setProperty("clib.world", "src/test/resources/news_world.txt");
		app = new AppDriver();
		// Each test starts with the app launched but not logged in, so a test can seed stored
		// state before login.
		app.launch();
	}

	@After
	public void tearDown() {
		app.close();
		System.clearProperty("clib.world");
	}

	private void login() {
		app.login(AppTest.PHONE, AppTest.PASSWORD);
	}

	/** The visible texts under v, one a line. */
	private static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		// Every non-empty text ends with a newline, so a substring such as "2\nDoor camera" proves
		// the count directly precedes the name.
		String s = v instanceof TextView && ((TextView) v).length() > 0 ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/**
	 * Exact-match pre-order search that, unlike texts, also finds invisible views; returns null
	 * when there is no match.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private String screen() {
		return texts(app.top().getWindow().getDecorView());
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the device screen of the plug with this serial and its more menu; returns the menu's texts. */
	private String plugMenu(long sn) {
		DevInfo dev = CLib.DevLookup(sn);
		// The screen needs the device handle, the handle of the device's first object and the
		// device name.
		app.open(new Intent(app.app, PlugInforActivity.class).putExtra("dev_handle", dev.handle)
				.putExtra("handle", dev.objs[0].handle).putExtra("name", dev.name));
		app.click("Button_custom_title_more");
		return texts(dialog().getWindow().getDecorView());
	}

	/** Clicks the row of the open dialog, or of the top screen's list, that shows the text. */
	private void tap(String text) {
		// The open dialog is searched first. The top screen is searched when no dialog is showing
		// or the text is not in the dialog.
		View v = dialog() != null && dialog().isShowing() ? withText(dialog().getWindow().getDecorView(), text) : null;
		if (v == null) v = withText(app.top().getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
		if (v.hasOnClickListeners()) v.performClick();
		else ((ListView) v.getParent()).performItemClick(v, ((ListView) v.getParent()).getPositionForView(v), 0);
		app.follow();
	}

	private void hold(String text) {
		// Calls the list's long-click listener directly for the row holding the text, so the text
		// must sit inside a ListView row.
		View v = withText(app.top().getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		ListView list = (ListView) v.getParent();
		list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0);
		app.idle(100);
	}

	private String moreButtonImage() {
		// Gives the resource name the more button's background was created from, so a test can
		// tell the marked icon from the plain one.
		int res = shadowOf(app.view("Button_custom_title_more").getBackground()).getCreatedFromResId();
		return app.app.getResources().getResourceEntryName(res);
	}

	@Test
	public void alarmsAfterLoginComeFromTheLastStoredUuidOnAndRaiseTheUnreadCount() {
		// With the last stored alarm UUID set to 1, login fetches only the later alarm, adds one
		// unread log and advances the stored maximum to 2.
		Config.getInstance(app.app).setLogsMaxUUID(CAMERA, 1);
		login();
		List<AlarmMsg> logs = db.get_logs(app.app, CAMERA);
		assertEquals(1, logs.size());
		assertEquals(2, logs.get(0).alarm_uuid);
		assertEquals(1, CLib.DevLookup(CAMERA).unreadLogs);
		assertEquals(2, Config.getInstance(app.app).getLogsMaxUUID(CAMERA));
	}

	@Test
	public void alarmInTheBackgroundIsStoredAndNotifiedAndItsNotificationOpensTheLogs() throws Exception {
		login();
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.app.getPackageName(), Process.myPid(), null);
		// Marking the app's process as cached makes it look backgrounded, so arriving alarms are
		// also posted as a notification.
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
		// Idles 700 s of clock time so the alarms the world sends later arrive.
		app.idle(700 * 1000);
		assertEquals(4, db.get_logs(app.app, CAMERA).size());
		assertEquals(4, CLib.DevLookup(CAMERA).unreadLogs);
		// The notification is looked up by id 123, and its content intent opens the camera's alarm
		// list.
		Notification n = shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
		assertEquals("2 unread alarms", "" + n.extras.get(Notification.EXTRA_TITLE));
		assertEquals("Window opened", "" + n.extras.get(Notification.EXTRA_TEXT));

		n.contentIntent.send();
		app.follow();
		assertEquals(AlarmLogDevListActivity.class, app.top().getClass());
		assertEquals(CLib.DevLookup(CAMERA).handle, app.top().getIntent().getIntExtra("handle", 0));
		assertTrue(screen().contains("2 unread alarms"));
	}

	@Test
	public void alarmLogsByDeviceThenNewestFirstReadAndDeletable() {
		login();
		app.open(new Intent(app.app, AlarmLogDevListActivity.class).putExtra("handle", CLib.DevLookup(CAMERA).handle));
		// The device list shows the unread count just before the device name.
		assertTrue(screen().contains("2\nDoor camera"));
		tap("Door camera");
		assertEquals(AlarmLogDetailListActivity.class, app.top().getClass());
		String logs = screen();
		// Details are newest first, and opening them marks every log read, both in the database
		// and on the device.
		assertTrue(logs, logs.indexOf("Door opened") < logs.indexOf("Motion at the door"));
		assertEquals(0, db.get_unread_logs(app.app, CAMERA));
		assertEquals(0, CLib.DevLookup(CAMERA).unreadLogs);

		hold("Door opened");
		tap(app.app.getString(R.string.delete_alarm_log));
		// Deleting from the long-press menu removes the log from storage and from the list.
		assertEquals(1, db.get_logs(app.app, CAMERA).size());
		assertFalse(screen().contains("Door opened"));

		app.open(new Intent(app.app, AlarmLogDetailListActivity.class).putExtra("handle", CLib.DevLookup(PLUG).handle));
		// A device with no alarms shows the empty-log text.
		assertTrue(screen().contains(app.app.getString(R.string.alarm_null_msg)));
	}

	@Test
	public void messagesNewerThanTheStoredOnesComeAfterLoginAndTheMenuItemWithItsBadgeOpensThem() {
		// Cmt serial 5001 was read up to report 7: only its report 8 and all of 5002 come.
		db.createCmtReprtIdTable(app.app, "" + PLUG);
		db.insertCmtReportId(app.app, 7, "5001", "" + PLUG);
		login();
		assertEquals(2, db.getCmtMsgSize(app.app, "" + PLUG));

		String menu = plugMenu(PLUG);
		// The menu's Messages entry carries the unread count as its badge.
		assertTrue(menu, menu.contains("Messages\n2"));
		tap("Messages");
		assertEquals(MyNoticeActivity.class, app.top().getClass());
		assertTrue(screen().contains("Welcome"));
		assertFalse(screen().contains("Power tip"));

		// one read: the plug's screen, shown again, counts one on its menu's badge
		tap("Offers");
		// The first finish closes the web page that Offers opened, and the second closes the
		// message list, which leaves the plug screen on top.
		app.top().finish();
		app.top().finish();
		app.idle(10);
		((PlugInforActivity) app.top()).onStart();
		app.click("Button_custom_title_more");
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Messages\n1"));
	}

	@Test
	public void messagesOpenByFormatAreThenReadAndDeleted() {
		login();
		app.open(new Intent(app.app, MyNoticeActivity.class).putExtra("dev_handle", CLib.DevLookup(PLUG).handle));
		tap("Power tip");
		// A text message opens in a dialog, while a link message opens the web page with its url
		// as an extra.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Turn the plug off when you leave."));
		tap("Offers");
		assertEquals(WebPageActivity.class, app.top().getClass());
		assertEquals("https://example.com/offers", app.top().getIntent().getStringExtra("url"));
		app.top().finish();
		app.idle(10);
		// One message is still unread after the two that were opened.
		assertEquals(1, db.getMsgNumOfNotRead(app.app, "" + PLUG));

		hold("Offers");
		tap(app.app.getString(R.string.delete_this_msg));
		// "Delete this" removes one message; "delete all" empties the device's list and confirms
		// with a toast.
		assertEquals(2, db.getCmtMsgSize(app.app, "" + PLUG));
		hold("Welcome");
		tap(app.app.getString(R.string.delete_all));
		assertEquals(app.app.getString(R.string.all_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getCmtMsgSize(app.app, "" + PLUG));
	}

	@Test
	public void deviceWithoutMessagesClosesTheMessageScreen() {
		login();
		Activity notices = app.open(new Intent(app.app, MyNoticeActivity.class).putExtra("dev_handle", CLib.DevLookup(PLAIN_PLUG).handle));
		// Without messages, the screen finishes itself at once and says why in a toast.
		assertTrue(notices.isFinishing());
		assertEquals(app.app.getString(R.string.no_cmt_message), ShadowToast.getTextOfLatestToast());
		// An intent carrying only a username, with no device handle, also finishes the screen.
		notices = app.open(new Intent(app.app, MyNoticeActivity.class).putExtra("username", AppTest.PHONE));
		assertTrue(notices.isFinishing());
	}

	@Test
	public void webPageLoadsItsUrlTakesThePageTitleAndGoesBackInItsHistory() {
		Activity page = app.open(new Intent(app.app, WebPageActivity.class).putExtra("url", "https://example.com/a").putExtra("title", "Offers"));
		WebView web = (WebView) app.view("web_page");
		assertEquals("https://example.com/a", web.getUrl());
		// The title comes first from the intent extra, then from the page's own title once the
		// chrome client reports it.
		assertEquals("Offers", page.getTitle());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page A");
		assertEquals("Page A", page.getTitle());

		// The history is built by hand around the link to the second page, so the back key has an
		// entry to return to.
		shadowOf(web).pushEntryToHistory("https://example.com/a");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/b");
		shadowOf(web).pushEntryToHistory("https://example.com/b");
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/b");
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("https://example.com/a", web.getUrl());
		// Back returns to the previous page in the history instead of closing the screen.
		assertFalse(page.isFinishing());

		// An empty url closes the page with an error toast.
		page = app.open(new Intent(app.app, WebPageActivity.class).putExtra("url", ""));
		assertTrue(page.isFinishing());
		assertEquals(app.app.getString(R.string.error_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firmwareUpgradeShowsInTheMenuOfItsDeviceOnly() {
		login();
		String menu = plugMenu(PLUG);
		// A device with a pending upgrade marks both its menu entry and its more button.
		assertTrue(menu, menu.contains("Firmware upgrade\nNew"));
		assertEquals("com_access_more_new", moreButtonImage());
		tap("Firmware upgrade");
		assertEquals(DevControlledUpgradeActivity.class, app.top().getClass());
		assertTrue(screen().contains("Current version: 1.0.2\nNew version 1.1.0 is available"));

		menu = plugMenu(PLAIN_PLUG);
		assertFalse(menu, menu.contains("Firmware upgrade"));
		assertEquals("com_access_more", moreButtonImage());
		// The plug without an upgrade has no state info at all, and its menu has no upgrade entry.
		assertNull(CLib.ClGetDevStateInfo(CLib.DevLookup(PLAIN_PLUG).objs[0].handle));

		// a new menu shows the marker again; a lost login (event 2) drops the pending upgrade
		assertTrue(plugMenu(PLUG).contains("Firmware upgrade\nNew"));
		app.event(2, CLib.UserList.get(0).UserHandle, 0);
		assertFalse(plugMenu(PLUG).contains("Firmware upgrade"));
	}
}
