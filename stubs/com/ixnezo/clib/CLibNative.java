package com.ixnezo.clib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN of the native device library (the binding that CLib extends). It plays the cloud and
 * the devices: a simulated world kept in memory, read by ClInit from the text file that the system
 * property "clib.world" names (default stubs/world.txt; its format is described at its top).
 * Nothing is written to disk. A call answers at once like the library (0 = sent) and the outcome
 * arrives later as a Message to CLib.handler whose data holds the ints "event", "obj_handle" and
 * "err_no". Calls it does not model yet answer RS_NOT_SUPPORT (int) or null (objects).
 */
public class CLibNative {
	// Return codes of the calls (0 = request accepted); CLib.showRSErro shows their texts.
	static final int RS_OK = 0;
	static final int RS_NOT_INIT = -2;
	static final int RS_NOT_SUPPORT = -3;
	static final int RS_NOT_LOGIN = -4;
	static final int RS_NOT_FOUND = -5;
	static final int RS_INVALID_LICENSE = -6;

	// Events (the numbers the screens' CallbackHandlers switch on)
	static final int UE_LOGIN_OK = 3;
	static final int UE_LOGIN_FAILED = 11;
	static final int LE_PROBE_LIST_MODIFY = 901;

	// UserInfo/DevInfo.last_err codes (DevInfo.getDevLoginDesp, PhoneAddDeviceActivity.showErrorDialog)
	static final int LERR_BAD_SN = 1;
	static final int LERR_BAD_PASSWORD = 3;
	static final int LERR_BAD_PHONE = 4;
	static final int LERR_DEV_OFFLINE = 13;

	/** A device of the world. */
	private static class WorldDev {
		long sn;
		String password;
		int sub_type;
		String name;
		boolean online, ir, a9, ycyt, belter;
		int lan_mode = -1;	// -1: not on the LAN, else DevInfo.DR_MODE_*
		AirPlug air;		// sub_type 16: the plug's state, which ClUserGetInfo reports as DevInfo.airPlug
		boolean matched;	// an air plug matched to its air conditioner (flag "matched"; a code match sets it)
		List<WorldSlave> slaves = new ArrayList<WorldSlave>();
	}

	/** A slave a device of the world holds besides its own host slave. */
	private static class WorldSlave {
		long sn;
		int dev_type;
		String name;
		boolean online, ir;
	}

	/** A phone-number account of the cloud. */
	private static class Account {
		String password;
		List<Long> sns = new ArrayList<Long>();
	}

	/** One device as a logged-in user sees it, with the handles of this login. */
	private static class SessionDev {
		long sn;
		WorldDev dev;		// null when the serial is not in the world
		int handle;
		int[] obj_handles;	// [0] host slave, then dev.slaves
	}

	/** A user of the library: one ClUserLogin. */
	private static class Session {
		int handle;
		String username, password;
		boolean is_phone_user, is_login;
		int last_err;
		List<SessionDev> devs = new ArrayList<SessionDev>();
	}

	private static boolean inited;
	private static String files_dir;
	private static boolean probing;
	private static int next_handle = 0x10001;
	private static Map<String, Account> accounts = new HashMap<String, Account>();
	private static Map<Long, WorldDev> devices = new LinkedHashMap<Long, WorldDev>();
	private static Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();

	// ---------------------------------------------------------------- library

	public static synchronized void ClInit(int tz, int p2, byte[] uuid, String p4, String dir, int p6) {
		files_dir = dir;
		accounts.clear();
		devices.clear();
		sessions.clear();
		probing = false;
		loadWorld(System.getProperty("clib.world", "stubs/world.txt"));
		inited = true;
	}

	public static CLibInfo ClGetInfo() {
		CLibInfo info = new CLibInfo();
		info.limit.max_mod_name_len = 16;
		info.limit.max_user_passwd_len = 16;
		info.limit.max_equipment = 32;
		info.limit.max_scene = 16;
		info.limit.max_record_timer = 8;
		info.limit.max_belter_user = 8;
		info.limit.max_belter_user_name_len = 16;
		info.limit.max_belter_user_age = 99;
		info.limit.min_belter_user_age = 10;
		info.limit.min_belter_user_height = 100;
		info.limit.max_belter_user_weight = 150;
		info.limit.min_belter_user_weight = 20;
		return info;
	}

	/** Probes the LAN: the world's devices marked "lan" answer, then event 901. */
	public static synchronized void ClStartProbeDevices() {
		probing = true;
		postEvent(LE_PROBE_LIST_MODIFY, 0, 0);
	}

	public static synchronized LanDevInfo[] ClGetProbeList() {
		if (!probing) {
			return null;
		}
		List<LanDevInfo> list = new ArrayList<LanDevInfo>();
		for (WorldDev w : devices.values()) {
			if (w.lan_mode >= 0) {
				LanDevInfo lan = new LanDevInfo();
				lan.dev_sn = w.sn;
				lan.dev_type = w.sub_type;
				lan.dev_run_mode = w.lan_mode;
				list.add(lan);
			}
		}
		return list.toArray(new LanDevInfo[list.size()]);
	}

	// ---------------------------------------------------------------- users

	/**
	 * Starts a login: by phone number for an account, by serial for a device. Fills UserHandle,
	 * username and password of out; the outcome is event 3 or 11 (last_err tells why).
	 */
	public static synchronized int ClUserLogin(UserInfo out, String username, String password, int p4) {
		if (!inited) {
			return RS_NOT_INIT;
		}
		Session s = new Session();
		s.handle = next_handle++;
		s.username = username;
		s.password = password;
		sessions.put(s.handle, s);
		out.UserHandle = s.handle;
		out.username = username;
		out.password = password;
		login(s);
		return RS_OK;
	}

	public static synchronized void ClUserRelogin(int userHandle) {
		Session s = sessions.get(userHandle);
		if (s != null) {
			login(s);
		}
	}

	public static synchronized void ClUserLogout(int userHandle) {
		sessions.remove(userHandle);
	}

	/** A fresh copy of the user as the library holds it; null for an unknown handle. */
	public static synchronized UserInfo ClUserGetInfo(int userHandle) {
		Session s = sessions.get(userHandle);
		if (s == null) {
			return null;
		}
		UserInfo u = new UserInfo();
		u.UserHandle = s.handle;
		u.username = s.username;
		u.password = s.password;
		u.is_login = s.is_login;
		u.is_phone_user = s.is_phone_user;
		u.last_err = s.last_err;
		u.num_dev = s.devs.size();
		u.dev = new DevInfo[u.num_dev];
		for (int i = 0; i < u.num_dev; i++) {
			u.dev[i] = devInfo(s, s.devs.get(i));
		}
		return u;
	}

	public static OperResult ClUserAddDev(int userHandle, String sn, String pwd) { return null; }
	public static void ClUserDelDev(int devHandle) {}
	public static void ClUserModifyLogin(int devHandle, String pwd, int p3) {}
	public static void ClUserModifyNickname(int devHandle, String nick) {}
	public static void ClUserSetNotifyExpect(int handle, long sn, int nextId) {}

	// ---------------------------------------------------------------- not modelled yet
	// device / slave
	public static synchronized int ClSlaveReboot(int handle) { return reboot(handle); }
	public static int ClSlaveBind(int slaveHandle, String pwd) { return RS_NOT_SUPPORT; }
	public static void ClSlaveUnbind(int slaveHandle) {}
	public static void ClSlaveModifyName(int objHandle, String name) {}
	public static int ClAppliancesChangeArea(int objHandle, int areaHandle) { return RS_NOT_SUPPORT; }
	public static SlaveStatInfo clLookupSlaveStatInfo(int devHandle) { return null; }
	public static EnvMonitorInfo ClEnvMonitorGetInfo(int devHandle) { return null; }
	// plug
	public static void ClPlugQueryStart(int slaveHandle, int p2, int p3) {}
	public static PlugInfo ClPlugGetInfo(int slaveHandle, int tz) { return null; }
	public static int ClPlugTurnOn(int slaveHandle, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClPlugClearElectricStat(int slaveHandle) { return RS_NOT_SUPPORT; }
	// air plug
	public static synchronized int ClSaAirCtrlPower(int h, boolean on) {
		return airSet(h, true, true, AirPlug.SAE_AIR_CTRL_OK, AirPlug.SAE_AIR_CTRL_FAILED, "onoff", on ? 1 : 0);
	}
	public static synchronized int ClSaAirCtrlMode(int h, byte mode) {
		return airSet(h, mode >= AirPlug.CL_AC_MODE_AUTO && mode <= AirPlug.CL_AC_MODE_HOT, true,
				AirPlug.SAE_AIR_CTRL_OK, AirPlug.SAE_AIR_CTRL_FAILED, "mode", (int) mode);
	}
	public static synchronized int ClSaAirCtrlTemp(int h, byte temp) {
		return airSet(h, temp >= AirPlug.AIRPLUG_TEMPER_LOW && temp <= AirPlug.AIRPLUG_TEMPER_MAX, true,
				AirPlug.SAE_AIR_CTRL_OK, AirPlug.SAE_AIR_CTRL_FAILED, "temp", (int) temp);
	}
	public static synchronized int ClSaAirCtrlWind(int h, byte wind) {
		return airSet(h, wind >= AirPlug.CL_AC_WIND_AUTO && wind <= AirPlug.CL_AC_WIND_LOW, true,
				AirPlug.SAE_AIR_CTRL_OK, AirPlug.SAE_AIR_CTRL_FAILED, "wind", (int) wind);
	}
	public static synchronized int ClSaAirCtrlWindDirect(int h, byte dir) {
		return airSet(h, dir >= AirPlug.CL_AC_DIR_AUTO && dir <= AirPlug.CL_AC_DIR_3, true,
				AirPlug.SAE_AIR_CTRL_OK, AirPlug.SAE_AIR_CTRL_FAILED, "wind_direct", (int) dir);
	}
	public static synchronized int ClSaAirCtrlLedPower(int h, boolean on) {
		return airSet(h, true, false, AirPlug.SAE_CTRL_LED_OK, AirPlug.SAE_CTRL_LED_FAILED, "air_led_on_off", on ? 1 : 0);
	}
	public static synchronized int ClSaAirSetPeakTime(int h, short begin, short len) {
		return airSet(h, begin >= 0 && begin < 1440 && len >= 0 && len <= 1440, false, AirPlug.SAE_MODIFY_PERIOD_OK,
				AirPlug.SAE_MODIFY_PERIOD_FAILED, "peak_begin_minute", (int) begin, "peak_last_minute", (int) len);
	}
	public static synchronized int ClSaAirSetValleyTime(int h, short begin, short len) {
		return airSet(h, begin >= 0 && begin < 1440 && len >= 0 && len <= 1440, false, AirPlug.SAE_MODIFY_PERIOD_OK,
				AirPlug.SAE_MODIFY_PERIOD_FAILED, "valley_begin_minute", (int) begin, "valley_last_minute", (int) len);
	}
	public static synchronized int ClSaAirSetPeakPrice(int h, int price) {
		return airSet(h, price >= 0 && price <= AIR_MAX_PRICE, false, AirPlug.SAE_MODIFY_PRICE_OK, AirPlug.SAE_MODIFY_PRICE_FAILED,
				"peak_price", price);
	}
	public static synchronized int ClSaAirSetValleyPrice(int h, int price) {
		return airSet(h, price >= 0 && price <= AIR_MAX_PRICE, false, AirPlug.SAE_MODIFY_PRICE_OK, AirPlug.SAE_MODIFY_PRICE_FAILED,
				"valley_price", price);
	}
	public static synchronized int ClSaAirSetNormalPrice(int h, int price) {
		return airSet(h, price >= 0 && price <= AIR_MAX_PRICE, false, AirPlug.SAE_MODIFY_PRICE_OK, AirPlug.SAE_MODIFY_PRICE_FAILED,
				"flat_price", price);
	}
	public static int ClSaAirModifyTimer(int h, AirPlugTimerDetail t) { return RS_NOT_SUPPORT; }
	public static int ClSaAirDeleteTimer(int h, byte id) { return RS_NOT_SUPPORT; }
	public static synchronized int ClSaAirSetSmartPowerON(int h, boolean on) {
		return airSet(h, true, false, AirPlug.SAE_SMART_CTRL_OK, AirPlug.SAE_SMART_CTRL_FAILED, "smart_on_enable", on ? 1 : 0);
	}
	public static synchronized int ClSaAirSetSmartPowerOFF(int h, boolean on) {
		return airSet(h, true, false, AirPlug.SAE_SMART_CTRL_OK, AirPlug.SAE_SMART_CTRL_FAILED, "smart_off_enable", on ? 1 : 0);
	}
	public static synchronized int ClSaAirSetSmartSleep(int h, boolean on) {
		return airSet(h, true, false, AirPlug.SAE_SMART_CTRL_OK, AirPlug.SAE_SMART_CTRL_FAILED, "smart_sleep_enable", on ? 1 : 0);
	}
	public static synchronized int ClSaAirSetSmartOnDetail(int h, AirPlugSmartOn i) {
		return airSet(h, i != null, false, AirPlug.SAE_SMART_CTRL_OK, AirPlug.SAE_SMART_CTRL_FAILED, "smart_on_info", i);
	}
	public static synchronized int ClSaAirSetSmartPowerOFFDetail(int h, AirPlugSmartOff i) {
		return airSet(h, i != null, false, AirPlug.SAE_SMART_CTRL_OK, AirPlug.SAE_SMART_CTRL_FAILED, "smart_off_info", i);
	}
	public static synchronized int ClSaAirSetSmartSleepDetail(int h, AirPlugSmartSleep i) {
		return airSet(h, i != null, false, AirPlug.SAE_SMART_CTRL_OK, AirPlug.SAE_SMART_CTRL_FAILED, "smart_sleep_info", i);
	}
	public static synchronized int ClRefreshAirPlugTimer(int h) {
		SessionDev sd = airDev(h);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		if (airNext(sd.dev.air)) {
			devModified(sd.dev);
		}
		return RS_OK;
	}
	public static int ClStartCodeMatch(int h, boolean matchAll, int timeoutSec) { return RS_NOT_SUPPORT; }
	public static int ClStopCodeMatch(int h) { return RS_NOT_SUPPORT; }
	public static CodeMatchState ClGetCodeMatchState(int h) { return null; }
	// smart config
	public static int ClStartSmartConfig(String ssid, String pwd) { return RS_NOT_SUPPORT; }
	public static int ClStartSmartMboardcastConfig(String ssid, String pwd) { return RS_NOT_SUPPORT; }
	public static void ClStopSmartConfig() {}
	// IA appliances
	public static void ClSetAirCleanerQueryAll(int h) {}
	public static int ClSetAirCleanerOnOff(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetAirCleanerTimer(int h, int minutes) { return RS_NOT_SUPPORT; }
	public static int ClSetAirCleanerSpeed(int h, int speed) { return RS_NOT_SUPPORT; }
	public static int ClSetAirCleanerUltra(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetAirCleanerAnion(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetAirCleanerMode(int h, int mode) { return RS_NOT_SUPPORT; }
	public static int ClSetIaAirHeaterYcytOnoff(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetIaAirHeaterYcytTemp(int h, int temp) { return RS_NOT_SUPPORT; }
	public static int ClSetIaAirHeaterYcytMode(int h, int mode) { return RS_NOT_SUPPORT; }
	public static int ClSetIaAirHeaterYcytGear(int h, int gear) { return RS_NOT_SUPPORT; }
	public static int ClSetIaAirHeaterYcytTimerOn(int h, int minutes) { return RS_NOT_SUPPORT; }
	public static int ClSetIaAirHeaterYcytTimer(int h, int minutes) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterWork(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterLight(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterAnion(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterBreath(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterDry(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterTronic(int h, int wind) { return RS_NOT_SUPPORT; }
	public static int ClSetIaBathHeaterTimer(int h, int minutes) { return RS_NOT_SUPPORT; }
	// video / vtap
	public static VideoInfo ClVideoGetInfo(int cam, int tz) { return null; }
	public static VideoStat ClVideoGetStat(int cam) { return null; }
	public static int ClVideoRecTimerTurn(int cam, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClVideoRecTimerModify(int cam, VrtItem item, int tz) { return RS_NOT_SUPPORT; }
	public static int ClVideoRecTimerDel(int cam, int id) { return RS_NOT_SUPPORT; }
	public static void ClQueryVtapList(int cam, int dayStartUtc) {}
	public static VtapInfo[] ClGetVtapListData(int cam) { return null; }
	public static void ClVtapStart(int cam, int startUtc, int p3) {}
	public static void ClVtapStop(int cam) {}
	public static VtapPicture ClVtapGetPicture(int cam) { return null; }
	// health
	public static void ClFamilyListQuery(int dev) {}
	public static HealthMemberInfo[] ClFamilyListGet(int dev) { return null; }
	public static void ClMemberConfig(int dev, HealthMemberInfo m) {}
	public static void ClMeasureQuery(int dev, HealthMeasureQuery q) {}
	public static HealthMeasureData[] ClMeasureListGet(int dev) { return null; }
	public static void ClMeasureDelete(int dev, int mtime, int fmId, int hdt, int measureCnt) {}
	// notify / alarm / cmt
	public static AlarmMsgList ClGetAlarmMsg(int handle) { return null; }
	public static NotifyMsg ClGetNotifyMsg(int userHandle) { return null; }
	public static NotifyMsg[] ClGetCmtMsgArray(int dev) { return null; }
	public static long[][] ClGetCmtsnAndReportidArray(int dev) { return null; }
	public static void ClCmtMsgQuery(int dev, CmtNotifyRequestItem[] items) {}
	// upgrade
	public static void ClDevUpgradeCheck(int handle, int language) {}
	public static DevStateInfo ClGetDevStateInfo(int objHandle) { return null; }
	public static SoftNewestVersionInfo ClUpdateGetNewestVersion() { return null; }

	// ---------------------------------------------------------------- the simulation

	/**
	 * Checks the login against the world and posts its outcome. An account logs in with its
	 * password and gets all its devices; a device logs in by serial with its password when it is
	 * online. An unknown name of 11 digits starting with 1 counts as a wrong phone number, any
	 * other as a wrong serial.
	 */
	private static void login(Session s) {
		Account a = accounts.get(s.username);
		s.is_login = false;
		if (a != null) {
			s.is_phone_user = true;
			if (a.password.equals(s.password)) {
				s.is_login = true;
				s.last_err = 0;
				if (s.devs.isEmpty()) {
					for (Long sn : a.sns) {
						s.devs.add(sessionDev(sn));
					}
				}
			} else {
				s.last_err = LERR_BAD_PASSWORD;
				s.devs.clear();
			}
		} else {
			s.is_phone_user = false;
			long sn = -1;
			try {
				sn = Long.parseLong(s.username);
			} catch (NumberFormatException e) {
			}
			WorldDev w = devices.get(sn);
			if (w == null && s.username != null && s.username.length() == 11 && s.username.startsWith("1")) {
				s.last_err = LERR_BAD_PHONE;
			} else {
				if (s.devs.isEmpty()) {
					s.devs.add(sessionDev(sn));
				}
				if (w == null) {
					s.last_err = LERR_BAD_SN;
				} else if (!w.password.equals(s.password)) {
					s.last_err = LERR_BAD_PASSWORD;
				} else if (!w.online) {
					s.last_err = LERR_DEV_OFFLINE;
				} else {
					s.is_login = true;
					s.last_err = 0;
				}
			}
		}
		if (s.is_login) {
			postEvent(UE_LOGIN_OK, s.handle, 0);
		} else {
			postEvent(UE_LOGIN_FAILED, s.handle, s.last_err);
		}
	}

	private static SessionDev sessionDev(long sn) {
		SessionDev sd = new SessionDev();
		sd.sn = sn;
		sd.dev = devices.get(sn);
		sd.handle = next_handle++;
		sd.obj_handles = new int[sd.dev == null ? 0 : 1 + sd.dev.slaves.size()];
		for (int i = 0; i < sd.obj_handles.length; i++) {
			sd.obj_handles[i] = next_handle++;
		}
		return sd;
	}

	/**
	 * The device as the user sees it. Before a login succeeds only its serial and last_err are
	 * known. objs holds the host slave (same serial as the device) and then the world's slaves.
	 */
	private static DevInfo devInfo(Session s, SessionDev sd) {
		DevInfo d = new DevInfo();
		d.handle = sd.handle;
		d.sn = sd.sn;
		WorldDev w = sd.dev;
		if (!s.is_login || w == null) {
			d.password = s.password;
			d.last_err = s.last_err;
			return d;
		}
		d.password = w.password;
		d.name = w.name;
		d.sub_type = w.sub_type;
		d.login_type = DevInfo.LT_NORMAL;
		d.is_login = true;
		d.is_online = w.online;
		d.net_type = w.online ? DevInfo.NT_SERVER : 0;
		d.has_ir = w.ir;
		d.has_belter = w.belter;

		d.num_objs = 1 + w.slaves.size();
		d.objs = new Obj[d.num_objs];
		d.objs[0] = slave(sd.obj_handles[0], w.sn, w.sub_type, w.name, w.online, w.ir);
		for (int i = 0; i < w.slaves.size(); i++) {
			WorldSlave ws = w.slaves.get(i);
			d.objs[i + 1] = slave(sd.obj_handles[i + 1], ws.sn, ws.dev_type, ws.name, w.online && ws.online, ws.ir);
		}
		d.idx_slave = 0;
		d.num_slave = d.num_objs;

		if (w.air != null) {
			d.airPlug = airCopy(w.air, d.handle);
		} else if (w.sub_type == Slave.IJ_813) {
			d.aircleaner = new IaAirCleaner();
		} else if (w.sub_type == Slave.IJ_WATERHEATER && w.a9) {
			d.waterHeaterA9 = new IaWaterHeaterA9();
		} else if (w.sub_type == Slave.IJ_AIRHEATER && w.ycyt) {
			d.airHeaterYcyt = new IaAirHeaterYcyt();
		} else if (w.sub_type == Slave.IJ_BATHHEATER_AUPU) {
			d.bathHeaterAupu = new IaBathHeaterAupu();
		}
		return d;
	}

	private static Slave slave(int handle, long sn, int dev_type, String name, boolean online, boolean ir) {
		Slave sl = new Slave();
		sl.handle = handle;
		sl.sn = sn;
		sl.name = name;
		sl.type = 1;
		sl.dev_type = dev_type;
		sl.status = online ? 2 : 3;
		sl.has_ir = ir;
		return sl;
	}

	/** Posts a library event to CLib.handler; nothing when no handler is installed. */
	private static void postEvent(int event, int obj_handle, int err_no) {
		Handler h = CLib.handler;
		if (h == null) {
			return;
		}
		Message msg = h.obtainMessage();
		msg.what = event;
		Bundle b = new Bundle();
		b.putInt("event", event);
		b.putInt("obj_handle", obj_handle);
		b.putInt("err_no", err_no);
		msg.setData(b);
		h.sendMessage(msg);
	}

	// ---------------------------------------------------------------- air plug and reboot

	static final int RS_ERROR = -1;		// the device refused the request (it is offline)
	static final int AIR_MAX_PRICE = 2000;	// highest price an air plug takes, in hundredths
	static final long REBOOT_MS = 30000;	// a rebooted device is offline this long

	/** The device of a logged-in user with this device handle, when it is an air plug. */
	private static SessionDev airDev(int h) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				if (s.is_login && sd.handle == h && sd.dev != null && sd.dev.air != null) {
					return sd;
				}
			}
		}
		return null;
	}

	/**
	 * A request to the air plug: it sets the named AirPlug fields (name, value, ...; booleans as
	 * 0/1) and answers ok. An offline plug or an invalid value gives failed; a control of the air
	 * conditioner (ctrl) by a plug not matched to it gives 1261. Then 4 to its users, whose copies
	 * show the plug's state again.
	 */
	private static int airSet(int h, boolean valid, boolean ctrl, int ok, int failed, Object... set) {
		SessionDev sd = airDev(h);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		if (!sd.dev.online || !valid) {
			postEvent(failed, h, 0);
		} else if (ctrl && !sd.dev.matched) {
			postEvent(AirPlug.SAE_AIR_CTRL_NOT_MATCH, h, 0);
		} else {
			for (int i = 0; i < set.length; i += 2) {
				airPut(sd.dev.air, (String) set[i], set[i + 1]);
			}
			postEvent(ok, h, 0);
		}
		devModified(sd.dev);
		return RS_OK;
	}

	/** Sets a public field of the object; an int gives a boolean field value != 0. */
	private static void airPut(Object o, String field, Object value) {
		try {
			Field f = o.getClass().getField(field);
			f.set(o, f.getType() == boolean.class ? (Object) ((Integer) value != 0) : value);
		} catch (Exception e) {
			throw new IllegalArgumentException(field + "=" + value, e);
		}
	}

	/** The user's copy of the plug's state: its fields, month arrays and timers copied. */
	private static AirPlug airCopy(AirPlug from, int handle) {
		airNext(from);
		AirPlug to = (AirPlug) copy(from, new AirPlug());
		to.handle = handle;
		to.timers = new AirPlugTimerDetail[from.timers.length];
		for (int i = 0; i < to.timers.length; i++) {
			to.timers[i] = (AirPlugTimerDetail) copy(from.timers[i], new AirPlugTimerDetail());
		}
		return to;
	}

	private static Object copy(Object from, Object to) {
		try {
			for (Field f : from.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					Object v = f.get(from);
					f.set(to, v instanceof int[] ? ((int[]) v).clone() : v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return to;
	}

	/**
	 * Works out the next on and off timer from the enabled timers (week: bit 0 Sunday .. bit 6
	 * Saturday, 0 once): on_effect / off_effect, and next_*_day (days from today), _hour, _min.
	 * Returns whether any of them changed.
	 */
	private static boolean airNext(AirPlug a) {
		Calendar c = Calendar.getInstance();
		int today = c.get(Calendar.DAY_OF_WEEK) - 1;
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int[] next = { -1, -1 };	// on, off: minutes from today's midnight
		for (AirPlugTimerDetail t : a.timers) {
			int at = t.hour * 60 + t.minute;
			for (int d = at > now ? 0 : 1; t.enable && d <= 7; d++) {
				if (t.week == 0 || (t.week >> ((today + d) % 7) & 1) != 0) {
					int k = t.onoff ? 0 : 1;
					if (next[k] < 0 || d * 1440 + at < next[k]) {
						next[k] = d * 1440 + at;
					}
					break;
				}
			}
		}
		String old = a.on_effect + " " + a.next_on_day + " " + a.next_on_hour + " " + a.next_on_min + " "
				+ a.off_effect + " " + a.next_off_day + " " + a.next_off_hour + " " + a.next_off_min;
		a.on_effect = next[0] >= 0;
		a.next_on_day = a.on_effect ? next[0] / 1440 : 0;
		a.next_on_hour = a.on_effect ? next[0] / 60 % 24 : 0;
		a.next_on_min = a.on_effect ? next[0] % 60 : 0;
		a.off_effect = next[1] >= 0;
		a.next_off_day = a.off_effect ? next[1] / 1440 : 0;
		a.next_off_hour = a.off_effect ? next[1] / 60 % 24 : 0;
		a.next_off_min = a.off_effect ? next[1] % 60 : 0;
		return !old.equals(a.on_effect + " " + a.next_on_day + " " + a.next_on_hour + " " + a.next_on_min + " "
				+ a.off_effect + " " + a.next_off_day + " " + a.next_off_hour + " " + a.next_off_min);
	}

	/** Event 4 to each logged-in user holding the device: its information changed. */
	private static void devModified(WorldDev w) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				if (s.is_login && sd.dev == w) {
					postEvent(4, s.handle, 0);
					break;
				}
			}
		}
	}

	/**
	 * Reboots a device (by its handle or its host slave's) or one of its slaves: it goes offline
	 * and is back after REBOOT_MS, each time with event 4. An offline one refuses.
	 */
	private static int reboot(int handle) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				// i = 0: the device handle, 1: its host slave, 2..: its further slaves
				for (int i = 0; s.is_login && sd.dev != null && i <= sd.obj_handles.length; i++) {
					if ((i == 0 ? sd.handle : sd.obj_handles[i - 1]) != handle) {
						continue;
					}
					final WorldDev w = sd.dev;
					final WorldSlave ws = i > 1 ? w.slaves.get(i - 2) : null;
					if (!w.online || (ws != null && !ws.online)) {
						return RS_ERROR;
					}
					if (CLib.handler != null) {
						setOnline(w, ws, false);
						CLib.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								synchronized (CLibNative.class) {
									setOnline(w, ws, true);
								}
							}
						}, REBOOT_MS);
					}
					return RS_OK;
				}
			}
		}
		return RS_NOT_FOUND;
	}

	private static void setOnline(WorldDev w, WorldSlave ws, boolean online) {
		if (ws != null) {
			ws.online = online;
		} else {
			w.online = online;
		}
		devModified(w);
	}

	/** Reads the world file (format at the top of stubs/world.txt). */
	private static void loadWorld(String path) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\s+", 6);
				if (f[0].equals("account")) {
					// account PHONE PASSWORD SN...
					String[] t = line.split("\\s+");
					Account a = new Account();
					a.password = t[2];
					for (int i = 3; i < t.length; i++) {
						a.sns.add(Long.parseLong(t[i]));
					}
					accounts.put(t[1], a);
				} else if (f[0].equals("device")) {
					// device SN PASSWORD SUB_TYPE FLAGS NAME
					WorldDev w = new WorldDev();
					w.sn = Long.parseLong(f[1]);
					w.password = f[2];
					w.sub_type = Integer.parseInt(f[3]);
					w.name = f[5];
					for (String flag : f[4].split(",")) {
						if (flag.equals("online")) w.online = true;
						else if (flag.equals("ir")) w.ir = true;
						else if (flag.equals("a9")) w.a9 = true;
						else if (flag.equals("ycyt")) w.ycyt = true;
						else if (flag.equals("belter")) w.belter = true;
						else if (flag.equals("matched")) w.matched = true;
						else if (flag.equals("lan")) w.lan_mode = DevInfo.DR_MODE_INDPD;
						else if (flag.startsWith("lan=")) w.lan_mode = Integer.parseInt(flag.substring(4));
					}
					if (w.sub_type == Slave.IJ_808) {
						w.air = new AirPlug();
						w.air.month_normal = new int[12];
						w.air.month_peak = new int[12];
						w.air.month_valley = new int[12];
						w.air.timers = new AirPlugTimerDetail[0];
						w.air.temp = 26;
					}
					devices.put(w.sn, w);
				} else if (f[0].equals("airplug")) {
					// airplug SN FIELD=VALUE... (AirPlug fields; booleans 0/1, month lists comma-separated)
					AirPlug a = devices.get(Long.parseLong(f[1])).air;
					for (String kv : line.split("\\s+")) {
						String[] p = kv.split("=", 2);
						if (p.length == 2) {
							String[] v = p[1].split(",");
							int[] n = new int[12];
							for (int i = 0; i < v.length; i++) {
								n[i] = Integer.parseInt(v[i]);
							}
							airPut(a, p[0], v.length > 1 ? n : (Object) n[0]);
						}
					}
				} else if (f[0].equals("airtimer")) {
					// airtimer SN ID WEEK HH:MM on|off
					AirPlug a = devices.get(Long.parseLong(f[1])).air;
					String[] t = line.split("\\s+");
					AirPlugTimerDetail timer = new AirPlugTimerDetail();
					timer.id = Integer.parseInt(t[2]);
					timer.week = Integer.parseInt(t[3]);
					timer.hour = Integer.parseInt(t[4].split(":")[0]);
					timer.minute = Integer.parseInt(t[4].split(":")[1]);
					timer.onoff = t[5].equals("on");
					timer.enable = true;
					a.timers = Arrays.copyOf(a.timers, a.timers.length + 1);
					a.timers[a.timers.length - 1] = timer;
				} else if (f[0].equals("slave")) {
					// slave DEVICE_SN SLAVE_SN DEV_TYPE FLAGS NAME
					WorldSlave ws = new WorldSlave();
					ws.sn = Long.parseLong(f[2]);
					ws.dev_type = Integer.parseInt(f[3]);
					ws.name = f[5];
					for (String flag : f[4].split(",")) {
						if (flag.equals("online")) ws.online = true;
						else if (flag.equals("ir")) ws.ir = true;
					}
					devices.get(Long.parseLong(f[1])).slaves.add(ws);
				}
			}
			in.close();
		} catch (IOException e) {
			System.err.println("CLibNative: cannot read world file " + path + ": " + e);
		}
	}
}
