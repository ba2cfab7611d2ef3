/*
 * Opens every activity the app's manifest declares under Robolectric, once for each extras Bundle
 * listed for it, and gathers every failure before asserting. The test launches the app through
 * AppDriver and logs in; callers then builds the Bundles from the returned user's handle and from
 * device handles looked up by serial. Each screen gets an explicit Intent, runs through setup and
 * three seconds of main-looper time, and is then torn down. The started-activity queue is drained
 * between runs, and where() reduces each exception to the app frame that threw it.
 */
package com.galmevo.giearth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen of the manifest opens (create, start, resume, then 3 s of its own work) with the extras
 * its callers give it, on the handles of the logged-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * One driver per test instance: it launches and logs in, provides the application context used
	 * for package info and the files dir, and is closed in tearDown.
	 */
	private final AppDriver app = new AppDriver();

	/**
	 * Runs after every test, including a failed one, so the driver is always closed.
	 */
	@After
	public void tearDown() {
		app.close();
	}

	/**
	 * Takes alternating keys and values; keys must be Strings, and an odd count fails at kv[i +
	 * 1]. An empty call gives an empty Bundle.
	 */
	private static Bundle extras(Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			// The branch order matters: ArrayList is Serializable, so it must be tested before the
			// putSerializable fallback, and it is stored as a String list unchecked. The boxed
			// type picks the putter: 0 goes through putInt but 100300000002L through putLong, and
			// a HashMap falls through to putSerializable.
			if (v instanceof Integer) b.putInt(k, (Integer) v);
			else if (v instanceof Long) b.putLong(k, (Long) v);
			else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
			else if (v instanceof String) b.putString(k, (String) v);
			else if (v instanceof ArrayList) b.putStringArrayList(k, (ArrayList<String>) v);
			else b.putSerializable(k, (Serializable) v);
		}
		return b;
	}

	/**
	 * Only the handle field of the lookup result is used.
	 */
	private static int dev(long sn) {
		return CLib.DevLookup(sn).handle;
	}

	/** The extras each screen's callers give it (notes/ui_infra.md §10 and the callers), one Bundle a caller kind. */
	private Map<String, List<Bundle>> callers(UserInfo phone) {
		// The account's own handle, given to screens that work on the whole account rather than on
		// one device.
		int user = phone.UserHandle;
		int airPlug = dev(808000000001L);
		int camera = dev(100300000002L);
		int irCamera = dev(100300000001L);
		int gateway = dev(100000000001L);
		// Kept whole because both the device's handle and its first object are passed on.
		DevInfo plug = CLib.DevLookup(100800000001L);
		Obj plugSlave = plug.objs[0];
		Obj cam = CLib.DevLookup(100300000002L).objs[0];
		int ir = dev(100100000001L);
		// Keys are the simple class names exactly as declared, odd spellings included; a key that
		// differs leaves the screen reported as "no extras listed".
		Map<String, List<Bundle>> m = new HashMap<>();
		m.put("SplashActivity", Arrays.asList(extras()));
		m.put("AirPlugControlActivity", Arrays.asList(extras("handle", airPlug, "ShowTitle", false)));
		m.put("AirPlugElectricActivity", Arrays.asList(extras("handle", airPlug, "ShowTitle", false)));
		m.put("AirPlugElectricDetailActivity", Arrays.asList(extras("handle", airPlug, "position", 0)));
		m.put("AirPlugIntellActivity", Arrays.asList(extras("handle", airPlug, "ShowTitle", false)));
		m.put("AirPlugListActivty", Arrays.asList(extras("handle", user)));
		m.put("AirPlugListOldActivty", Arrays.asList(extras("handle", user)));
		m.put("AirPlugTabActivity", Arrays.asList(extras("handle", airPlug)));
		m.put("AlarmLogDetailListActivity", Arrays.asList(extras("handle", camera)));
		m.put("AlarmLogDevListActivity", Arrays.asList(extras("handle", camera, "unread_logs", 0)));
		// Two Bundles mean the screen is opened twice, once per caller kind.
		m.put("AppAboutActivity", Arrays.asList(extras("handle", camera), extras("handle", user, "phone_num", AppTest.PHONE)));
		m.put("AppliAirCleanerActivity", Arrays.asList(extras("handle", dev(105100000001L))));
		m.put("AppliAirConditionActivity", Arrays.asList(extras("handle", dev(104800000001L))));
		m.put("AppliAirHeaterActivity", Arrays.asList(extras("handle", dev(105000000002L))));
		m.put("AppliAirHeaterOilYcytActivity", Arrays.asList(extras("handle", dev(105000000001L))));
		m.put("AppliBathHeaterAUPUActivity", Arrays.asList(extras("handle", dev(105300000001L))));
		m.put("AppliChiffoActivity", Arrays.asList(extras("handle", dev(104900000001L))));
		m.put("AppliEletricFanActivity", Arrays.asList(extras("handle", dev(105200000001L))));
		m.put("AppliUDPAirCleanerActivity", Arrays.asList(extras("handle", dev(101900000001L))));
		m.put("AppliWaterHeaterActivity", Arrays.asList(extras("handle", dev(104900000002L))));
		m.put("BindPhoneApplytActivity", Arrays.asList(extras("handle", camera, "login_type", DevInfo.LT_UNBIND, "is_login", true, "is_phone", true)));
		m.put("BindPhoneTabActivity", Arrays.asList(extras("handle", camera)));
		m.put("BindPhoneTipActivity", Arrays.asList(extras("handle", camera, "login_type", DevInfo.LT_UNBIND)));
		// The screen receives the class to forward to as a name string.
		m.put("BridgeActivity", Arrays.asList(extras("handle", user, "class", PhoneSlaveListActivity.class.getName())));
		m.put("CameraListActivity", Arrays.asList(extras("handle", camera, "isHostCamera", true)));
		m.put("CaptureActivity", Arrays.asList(extras()));
		m.put("DevControlledUpgradeActivity", Arrays.asList(extras("dev_upgrade_handle", camera)));
		m.put("DevInfoActivity", Arrays.asList(extras("slave_handle", cam.handle, "slave_sn", cam.sn, "slave_name", cam.name, "slave_type", 3)));
		m.put("EquipSupportListActivity", Arrays.asList(extras("slave_has_ir", true, "handle", irCamera)));
		m.put("EquipmentListActivity", Arrays.asList(extras("handle", irCamera, "ShowTitle", false, "isHostCamera", true)));
		m.put("HealthActivity", Arrays.asList(extras("handle", gateway)));
		m.put("HealthMeasurCharActivity", Arrays.asList(extras("id", 1, "handle", gateway, "name", "Ann", "height", 170, "age", 30, "sex", false)));
		m.put("HealthMeasurDataActivity", Arrays.asList(extras("handle", gateway, "id", 1, "height", 170, "type", 0, "sex", false,
				"age", 30, "name", "Ann-weight", "metermap", new HashMap<Integer, Object>())));
		m.put("HealthMemberAddActivity", Arrays.asList(extras("action", 1, "handle", gateway)));
		m.put("IRReporterListActivity", Arrays.asList(extras("handle", ir, "slave_handle", CLib.DevLookup(100100000001L).objs[0].handle, "name", "IR remote")));
		m.put("IRTabActivity", Arrays.asList(extras("handle", ir)));
		m.put("MainPageActivity", Arrays.asList(extras("handle", gateway)));
		// CmtMsgManager's caller; CLibService's "username" caller (sendFansboxNotification) is never called.
		m.put("MyNoticeActivity", Arrays.asList(extras("dev_handle", gateway)));
		m.put("PhoneAddDeviceActivity", Arrays.asList(extras("handle", user), extras("handle", user, "scansn", "100300000002")));
		m.put("PhoneAppDeclareActivity", Arrays.asList(extras()));
		m.put("PhoneChangePwdActivity", Arrays.asList(extras("handle", user)));
		m.put("PhoneInputNumActivity", Arrays.asList(extras("isRegister", true)));
		m.put("PhoneLoginActivity", Arrays.asList(extras()));
		m.put("PhoneSlaveListActivity", Arrays.asList(extras("handle", user)));
		m.put("PlugAddTimerActivity", Arrays.asList(extras("slave_handle", plugSlave.handle, "action", 1)));
		m.put("PlugInforActivity", Arrays.asList(extras("dev_handle", plug.handle, "handle", plugSlave.handle, "name", plugSlave.name)));
		m.put("PlugTimerListActivity", Arrays.asList(extras("handle", plugSlave.handle)));
		// The two caller kinds differ in key and in type: an int handle of 0 in one, a long serial
		// in the other.
		m.put("QuikConfigerOne", Arrays.asList(extras("dev_handle", 0), extras("dev_sn", 100300000002L)));
		m.put("SceneEditActivity", Arrays.asList(extras("handle", irCamera, "scene_action", 1)));
		m.put("SceneListActivity", Arrays.asList(extras("handle", irCamera, "ShowTitle", false, "isHostCamera", true)));
		m.put("ShareDeviceListActivity", Arrays.asList(extras("data", new ArrayList<>(Arrays.asList(AppTest.PHONE)), "title", "Shared")));
		m.put("SlaveListActivity", Arrays.asList(extras("handle", plug.handle)));
		m.put("SmartConfigActivity", Arrays.asList(extras("configType", 1, "subtype", 19)));
		m.put("SmartSocketAddTimerActivity", Arrays.asList(extras("handle", airPlug, "action", 1)));
		m.put("SmartSocketConfigerOneActivity", Arrays.asList(extras()));
		m.put("SmartSocketConfigerTwoActivity", Arrays.asList(extras("dev_type", 0, "user_handle", 0)));
		m.put("SmartSocketEditInfoActivity", Arrays.asList(extras("dev_handle", airPlug, "isLongChangematch", true)));
		m.put("SmartSocketMatchActivity", Arrays.asList(extras("isCloudMatch", false, "dev_handle", airPlug, "dev_nickname", "Bedroom air plug",
				"is_new_config_dev", false, "isPhoneUser", true)));
		m.put("SmartSocketTimerListActivity", Arrays.asList(extras("handle", airPlug)));
		m.put("SwitchAccountActivity", Arrays.asList(extras("handle", user, "username", AppTest.PHONE),
				extras("username", AppTest.PHONE, "password", AppTest.PASSWORD)));
		m.put("SystemManageActivity", Arrays.asList(extras("handle", camera)));
		m.put("SystemSettingsActivity", Arrays.asList(extras("handle", camera)));
		m.put("Video003YTabActivity", Arrays.asList(extras("handle", irCamera)));
		m.put("VideoActivity", Arrays.asList(extras("handle", cam.handle)));
		m.put("VideoAddTimerActivity", Arrays.asList(extras("slave_handle", cam.handle, "num", 0, "action", 1),
				extras("slave_handle", cam.handle, "action", 2, "id", 1, "location_time", 0, "name", "Night", "enable", true,
						"startTime", "8:0", "last", "01:00", "despWeek", "Mon", "is_once", false)));
		m.put("VideoTFActivity", Arrays.asList(extras("handle", cam.handle)));
		m.put("VideoTimerListActivity", Arrays.asList(extras("handle", cam.handle)));
		// The page is a file under the app's files dir, so it is built from the running
		// application, not fixed.
		m.put("WebPageActivity", Arrays.asList(extras("url", "file://" + app.app.getFilesDir() + "/notice.html", "title", "Notice")));
		return m;
	}

	@Test
	public void everyScreenOpensWithTheExtrasItsCallersGive() throws Exception {
		// Launch must come before login; callers is built afterwards because it reads the
		// logged-in user's handle.
		app.launch();
		Map<String, List<Bundle>> callers = callers(app.login(AppTest.PHONE, AppTest.PASSWORD));
		// Collecting failures instead of asserting at once lets one run report every broken
		// screen.
		List<String> failures = new ArrayList<>();
		// GET_ACTIVITIES fills activities with the manifest's declarations; each name is fully
		// qualified.
		ActivityInfo[] screens = app.app.getPackageManager()
				.getPackageInfo(app.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo screen : screens) {
			// Keeps the text after the last dot, so "com.galmevo.giearth.SplashActivity" becomes
			// "SplashActivity". A name without a dot stays whole, since lastIndexOf gives -1.
			String name = screen.name.substring(screen.name.lastIndexOf('.') + 1);
			// A declared screen with no listed extras counts as a failure rather than being
			// skipped.
			if (!callers.containsKey(name)) {
				failures.add(name + ": no extras listed");
				continue;
			}
			for (Bundle b : callers.get(name)) {
				// An explicit Intent naming the declared class, carrying this caller's extras.
				Intent intent = new Intent().setClassName(app.app, screen.name).putExtras(b);
				@SuppressWarnings("unchecked")
				ActivityController<? extends Activity> c = Robolectric
						.buildActivity((Class<? extends Activity>) Class.forName(screen.name), intent);
				try {
					// setup drives create, start, postCreate, resume and visible. Idling the main
					// looper then advances three seconds and runs the messages posted in that
					// time, such as delayed events. Throwable is caught so that Errors are
					// recorded with the Exceptions.
					c.setup();
					ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
				} catch (Throwable t) {
					failures.add(name + " " + b + ": " + where(t));
				}
				// Teardown has its own try and runs even after a failed setup; its errors are
				// ignored. Draining getNextStartedActivity afterwards keeps Intents started by
				// this screen out of the next run.
				try {
					c.pause().stop().destroy();
				} catch (Throwable t) {
					// only opening counts here
				}
				while (shadowOf(app.app).getNextStartedActivity() != null) ;
			}
		}
		// Passes only when failures is empty; the message gives the number of declared screens and
		// each failure on its own line.
		assertTrue(screens.length + " screens; failed:\n" + String.join("\n", failures), failures.isEmpty());
	}

	/** The exception and the app's frame it came from. */
	private static String where(Throwable t) {
		while (t.getCause() != null) t = t.getCause();
		// The loop above first reduces t to its innermost cause. This one returns the first frame
		// in a com.galmevo or com.ixnezo class, so the report reads "exception at app frame"
		// rather than pointing into the framework.
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().startsWith("com.galmevo") || e.getClassName().startsWith("com.ixnezo"))
				return t + " at " + e;
		// When no frame lies in those packages, only the exception text is returned.
		return t.toString();
	}
}
