package com.ixnezo.clib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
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
		// smart plug (line "plug"): relay, load current (0.1 A), voltage, energy (Wh), period start
		boolean plug_on;
		int plug_current, plug_voltage = 220, plug_energy, plug_section_begin, plug_section_energy;
		String soft_version;
		String wifi_ssid, wifi_password;	// waits for this network (line "wifi")
		CodeMatchState match;	// the last code match
		int match_run;		// counts code matches started and stopped
		boolean matching;	// a code match runs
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
	public static int ClSlaveReboot(int handle) { return RS_NOT_SUPPORT; }
	public static int ClSlaveBind(int slaveHandle, String pwd) { return RS_NOT_SUPPORT; }
	public static void ClSlaveUnbind(int slaveHandle) {}
	public static void ClSlaveModifyName(int objHandle, String name) {}
	public static int ClAppliancesChangeArea(int objHandle, int areaHandle) { return RS_NOT_SUPPORT; }
	/** The device's firmware version (world line "plug"); null when the world gives none. */
	public static synchronized SlaveStatInfo clLookupSlaveStatInfo(int devHandle) {
		SessionDev sd = smartPlugDev(devHandle);
		if (sd == null || sd.dev.soft_version == null) {
			return null;
		}
		SlaveStatInfo info = new SlaveStatInfo();
		info.slaveHandle = sd.obj_handles[0];
		info.sn = sd.sn;
		info.softVersion = sd.dev.soft_version;
		return info;
	}
	public static EnvMonitorInfo ClEnvMonitorGetInfo(int devHandle) { return null; }
	// plug
	/** Starts reading the plug: its state is there at once (event 401). */
	public static synchronized void ClPlugQueryStart(int slaveHandle, int p2, int p3) {
		if (smartPlugDev(slaveHandle) != null) {
			postEvent(PE_INFO_MODIFY, slaveHandle, 0);
		}
	}

	/** The plug's state; the current flows only while it is on. */
	public static synchronized PlugInfo ClPlugGetInfo(int slaveHandle, int tz) {
		SessionDev sd = smartPlugDev(slaveHandle);
		if (sd == null) {
			return null;
		}
		WorldDev w = sd.dev;
		PlugInfo info = new PlugInfo();
		info.is_on = w.plug_on;
		info.current = w.plug_on ? w.plug_current : 0;
		info.voltage = w.plug_voltage;
		info.electric_total = w.plug_energy;
		info.section_begin_time = w.plug_section_begin;
		info.electric_section = w.plug_section_begin == 0 ? 0 : w.plug_energy - w.plug_section_energy;
		info.timer = new PlugTimer[0];
		return info;
	}

	public static synchronized int ClPlugTurnOn(int slaveHandle, boolean on) {
		SessionDev sd = smartPlugDev(slaveHandle);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		if (!sd.dev.online) {
			return RS_NOT_LOGIN;
		}
		sd.dev.plug_on = on;
		postEvent(PE_INFO_MODIFY, slaveHandle, 0);
		return RS_OK;
	}

	/** Begins a new statistics period now. */
	public static synchronized int ClPlugClearElectricStat(int slaveHandle) {
		SessionDev sd = smartPlugDev(slaveHandle);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		if (!sd.dev.online) {
			return RS_NOT_LOGIN;
		}
		sd.dev.plug_section_begin = (int) (System.currentTimeMillis() / 1000);
		sd.dev.plug_section_energy = sd.dev.plug_energy;
		postEvent(PE_INFO_MODIFY, slaveHandle, 0);
		return RS_OK;
	}
	// air plug
	public static int ClSaAirCtrlPower(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirCtrlMode(int h, byte mode) { return RS_NOT_SUPPORT; }
	public static int ClSaAirCtrlTemp(int h, byte temp) { return RS_NOT_SUPPORT; }
	public static int ClSaAirCtrlWind(int h, byte wind) { return RS_NOT_SUPPORT; }
	public static int ClSaAirCtrlWindDirect(int h, byte dir) { return RS_NOT_SUPPORT; }
	public static int ClSaAirCtrlLedPower(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetPeakTime(int h, short begin, short len) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetValleyTime(int h, short begin, short len) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetPeakPrice(int h, int price) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetValleyPrice(int h, int price) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetNormalPrice(int h, int price) { return RS_NOT_SUPPORT; }
	/** Adds (id 0) or replaces a timer of the air plug: 1203 and 4, or 1250. */
	public static synchronized int ClSaAirModifyTimer(int h, AirPlugTimerDetail t) {
		SessionDev sd = airPlugDev(h);
		if (sd == null || t == null) {
			return RS_NOT_FOUND;
		}
		AirPlugTimerDetail[] old = sd.dev.air.timers;
		int idx = old.length, max_id = 0;
		for (int i = 0; i < old.length; i++) {
			max_id = Math.max(max_id, old[i].id);
			if (t.id != 0 && old[i].id == t.id) idx = i;
		}
		if (!sd.dev.online || (t.id != 0 && idx == old.length) || (t.id == 0 && max_id >= 0xFF)) {
			postEvent(AirPlug.SAE_MODIFY_TIMER_FAILED, h, 0);
			return RS_OK;
		}
		AirPlugTimerDetail[] timers = new AirPlugTimerDetail[Math.max(old.length, idx + 1)];
		for (int i = 0; i < old.length; i++) timers[i] = copyTimer(old[i]);
		timers[idx] = copyTimer(t);
		if (t.id == 0) timers[idx].id = max_id + 1;
		sd.dev.air.timers = timers;
		postEvent(AirPlug.SAE_MODIFY_TIMER_OK, h, 0);
		postEvent(4, h, 0);	// device info modified
		return RS_OK;
	}

	/** Deletes the air plug's timer with this id: 1207 and 4, or 1255. */
	public static synchronized int ClSaAirDeleteTimer(int h, byte id) {
		SessionDev sd = airPlugDev(h);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		List<AirPlugTimerDetail> timers = new ArrayList<AirPlugTimerDetail>();
		for (AirPlugTimerDetail t : sd.dev.air.timers) {
			if (t.id != (id & 0xFF)) timers.add(t);
		}
		if (!sd.dev.online || timers.size() == sd.dev.air.timers.length) {
			postEvent(AirPlug.SAE_DEL_TIMER_FAILED, h, 0);
			return RS_OK;
		}
		sd.dev.air.timers = timers.toArray(new AirPlugTimerDetail[timers.size()]);
		postEvent(AirPlug.SAE_DEL_TIMER_OK, h, 0);
		postEvent(4, h, 0);	// device info modified
		return RS_OK;
	}
	public static int ClSaAirSetSmartPowerON(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartPowerOFF(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartSleep(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartOnDetail(int h, AirPlugSmartOn i) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartPowerOFFDetail(int h, AirPlugSmartOff i) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartSleepDetail(int h, AirPlugSmartSleep i) { return RS_NOT_SUPPORT; }
	public static int ClRefreshAirPlugTimer(int h) { return RS_NOT_SUPPORT; }
	/**
	 * Starts matching the air plug to its air conditioner: a second later 1209 (ready), then 1210
	 * (code received), then a step every MATCH_STEP_MS (1211) and 1213, after which the plug counts
	 * as matched. An offline plug is not reached: 1259 with error 0x10. While a match runs, another
	 * start fails (1257, error 2).
	 */
	public static synchronized int ClStartCodeMatch(int h, boolean matchAll, int timeoutSec) {
		SessionDev sd = airPlugDev(h);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		final WorldDev w = sd.dev;
		if (w.matching) {
			w.match.error = ERR_CM_PROCESS_MATCHING;
			postEvent(AirPlug.SAE_CODE_MATCH_START_FAILED, h, 0);
			return RS_OK;
		}
		final int handle = h;
		final int run = ++w.match_run;
		w.matching = true;
		w.match = new CodeMatchState();
		w.match.max_step = MATCH_STEPS;
		for (int i = 1; i <= MATCH_STEPS + 3; i++) {
			final int step = i;
			later(step <= 2 ? 1000L * step : 2000L + MATCH_STEP_MS * (step - 2), new Runnable() {
				public void run() {
					matchStep(w, handle, run, step);
				}
			});
		}
		return RS_OK;
	}

	public static synchronized int ClStopCodeMatch(int h) {
		SessionDev sd = airPlugDev(h);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		sd.dev.match_run++;
		postEvent(sd.dev.matching ? AirPlug.SAE_CODE_MATCH_STOP_OK : AirPlug.SAE_CODE_MATCH_STOP_FAILED, h, 0);
		sd.dev.matching = false;
		return RS_OK;
	}

	public static synchronized CodeMatchState ClGetCodeMatchState(int h) {
		SessionDev sd = airPlugDev(h);
		if (sd == null || sd.dev.match == null) {
			return null;
		}
		CodeMatchState st = new CodeMatchState();
		st.cur_step = sd.dev.match.cur_step;
		st.max_step = sd.dev.match.max_step;
		st.error = sd.dev.match.error;
		return st;
	}
	// smart config
	/**
	 * Sends the network name and password: a few seconds later, while it is still sent, each
	 * device of the world waiting for that network joins it (online, on the LAN) and event 901
	 * follows.
	 */
	public static synchronized int ClStartSmartConfig(final String ssid, final String pwd) {
		final int run = ++config_run;
		config_sending = true;
		later(CONFIG_JOIN_MS, new Runnable() {
			public void run() {
				configJoin(run, ssid, pwd);
			}
		});
		return RS_OK;
	}

	public static int ClStartSmartMboardcastConfig(String ssid, String pwd) {
		return ClStartSmartConfig(ssid, pwd);
	}

	public static synchronized void ClStopSmartConfig() {
		config_sending = false;
	}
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
			d.airPlug = w.air;
			d.airPlug.handle = d.handle;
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

	// ---- smart plug, smart config, code match, air plug timers

	// the events of the air plug are AirPlug.SAE_*
	static final int PE_INFO_MODIFY = 401;	// the plug's state changed
	static final int ERR_CM_PROCESS_MATCHING = 2;
	static final int ERR_CM_TO_DEV_TIME_OUT = 0x10;
	static final int MATCH_STEPS = 8;
	static final long MATCH_STEP_MS = 3000;
	static final long CONFIG_JOIN_MS = 3000;

	private static boolean config_sending;
	private static int config_run;

	/** The smart plug (sub_type 8) whose device or host slave has this handle. */
	private static SessionDev smartPlugDev(int handle) {
		SessionDev sd = loggedInDev(handle);
		return sd != null && sd.dev.sub_type == Slave.IJ_008 ? sd : null;
	}

	/** The air plug whose device has this handle. */
	private static SessionDev airPlugDev(int handle) {
		SessionDev sd = loggedInDev(handle);
		return sd != null && sd.handle == handle && sd.dev.air != null ? sd : null;
	}

	/** The device, of a user logged in, whose handle or host slave's handle this is. */
	private static SessionDev loggedInDev(int handle) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				if (s.is_login && sd.dev != null && (sd.handle == handle || sd.obj_handles[0] == handle)) {
					return sd;
				}
			}
		}
		return null;
	}

	private static AirPlugTimerDetail copyTimer(AirPlugTimerDetail t) {
		AirPlugTimerDetail c = new AirPlugTimerDetail();
		c.id = t.id;
		c.week = t.week;
		c.hour = t.hour;
		c.minute = t.minute;
		c.onoff = t.onoff;
		c.enable = t.enable;
		return c;
	}

	/** Runs r on the thread of CLib.handler after ms. */
	private static void later(long ms, Runnable r) {
		Handler h = CLib.handler;
		if (h != null) {
			h.postDelayed(r, ms);
		}
	}

	/** Step 1: ready (or not reached), 2: code received, then the steps, then the result. */
	private static synchronized void matchStep(WorldDev w, int h, int run, int step) {
		if (run != w.match_run) {
			return;
		}
		if (!w.online) {
			w.match.error = ERR_CM_TO_DEV_TIME_OUT;
			w.match_run++;
			w.matching = false;
			postEvent(AirPlug.SAE_CODE_MATCH_FAILED, h, 0);
		} else if (step == 1) {
			postEvent(AirPlug.SAE_CODE_MATCH_DEV_READY_OK, h, 0);
		} else if (step == 2) {
			postEvent(AirPlug.SAE_CODE_MATCH_DEV_RECV_CODE, h, 0);
		} else if (step <= MATCH_STEPS + 2) {
			w.match.cur_step = step - 2;
			postEvent(AirPlug.SAE_CODE_MATCH_STAT_MODIFY, h, 0);
		} else {
			w.matched = true;
			w.matching = false;
			postEvent(AirPlug.SAE_CODE_MATCH_OK, h, 0);
		}
	}

	/** The devices waiting for this network join it, when the config is still being sent. */
	private static synchronized void configJoin(int run, String ssid, String pwd) {
		if (run != config_run || !config_sending) {
			return;
		}
		boolean joined = false;
		for (WorldDev w : devices.values()) {
			if (w.wifi_ssid != null && w.wifi_ssid.equals(ssid) && w.wifi_password.equals(pwd)) {
				w.wifi_ssid = null;
				w.online = true;
				w.lan_mode = DevInfo.DR_MODE_INDPD;
				joined = true;
			}
		}
		if (joined && probing) {
			postEvent(LE_PROBE_LIST_MODIFY, 0, 0);
		}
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
					}
					devices.put(w.sn, w);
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
				} else if (f[0].equals("plug")) {
					// plug DEVICE_SN on|off CURRENT VOLTAGE ENERGY [VERSION]
					String[] t = line.split("\\s+");
					WorldDev w = devices.get(Long.parseLong(t[1]));
					w.plug_on = t[2].equals("on");
					w.plug_current = Integer.parseInt(t[3]);
					w.plug_voltage = Integer.parseInt(t[4]);
					w.plug_energy = Integer.parseInt(t[5]);
					w.soft_version = t.length > 6 ? t[6] : null;
				} else if (f[0].equals("wifi")) {
					// wifi DEVICE_SN SSID PASSWORD
					String[] t = line.split("\\s+");
					WorldDev w = devices.get(Long.parseLong(t[1]));
					w.wifi_ssid = t[2];
					w.wifi_password = t.length > 3 ? t[3] : "";
				} else if (f[0].equals("timer")) {
					// timer DEVICE_SN HH:MM WEEK on|off [disabled]
					String[] t = line.split("\\s+");
					AirPlug air = devices.get(Long.parseLong(t[1])).air;
					AirPlugTimerDetail d = new AirPlugTimerDetail();
					d.id = air.timers.length + 1;
					d.hour = Integer.parseInt(t[2].split(":")[0]);
					d.minute = Integer.parseInt(t[2].split(":")[1]);
					d.week = Integer.parseInt(t[3]);
					d.onoff = t[4].equals("on");
					d.enable = t.length < 6 || !t[5].equals("disabled");
					air.timers = Arrays.copyOf(air.timers, d.id);
					air.timers[d.id - 1] = d;
				}
			}
			in.close();
		} catch (IOException e) {
			System.err.println("CLibNative: cannot read world file " + path + ": " + e);
		}
	}
}
