package com.ixnezo.clib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
		List<HealthMemberInfo> members = new ArrayList<HealthMemberInfo>();	// health: the family (flag belter)
		List<HealthMeasureData> measures = new ArrayList<HealthMeasureData>();	// health: their measurements
		HealthMeasureData[] measure_result;	// what the last ClMeasureQuery found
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
	public static SlaveStatInfo clLookupSlaveStatInfo(int devHandle) { return null; }
	public static EnvMonitorInfo ClEnvMonitorGetInfo(int devHandle) { return null; }
	// plug
	public static void ClPlugQueryStart(int slaveHandle, int p2, int p3) {}
	public static PlugInfo ClPlugGetInfo(int slaveHandle, int tz) { return null; }
	public static int ClPlugTurnOn(int slaveHandle, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClPlugClearElectricStat(int slaveHandle) { return RS_NOT_SUPPORT; }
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
	public static int ClSaAirModifyTimer(int h, AirPlugTimerDetail t) { return RS_NOT_SUPPORT; }
	public static int ClSaAirDeleteTimer(int h, byte id) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartPowerON(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartPowerOFF(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartSleep(int h, boolean on) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartOnDetail(int h, AirPlugSmartOn i) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartPowerOFFDetail(int h, AirPlugSmartOff i) { return RS_NOT_SUPPORT; }
	public static int ClSaAirSetSmartSleepDetail(int h, AirPlugSmartSleep i) { return RS_NOT_SUPPORT; }
	public static int ClRefreshAirPlugTimer(int h) { return RS_NOT_SUPPORT; }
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
	// health (modelled in the health section below)
	/** Asks a health device for its family members: event 1101. */
	public static synchronized void ClFamilyListQuery(int dev) {
		if (healthDev(dev) != null) {
			postEvent(HE_FAMILY_LIST_OK, dev, 0);
		}
	}

	/** Copies of the device's family members; null for a device without health support. */
	public static synchronized HealthMemberInfo[] ClFamilyListGet(int dev) {
		WorldDev w = healthDev(dev);
		if (w == null) {
			return null;
		}
		HealthMemberInfo[] list = new HealthMemberInfo[w.members.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = copyMember(w.members.get(i));
		}
		return list;
	}

	/** Adds (action 1), edits (2) or deletes (3) a family member: event 1103, or 1104 when refused. */
	public static synchronized void ClMemberConfig(int dev, HealthMemberInfo m) {
		WorldDev w = healthDev(dev);
		postEvent(w != null && memberConfig(w, m) ? HE_MEMBER_CONFIG_OK : HE_MEMBER_CONFIG_FAILED, dev, 0);
	}

	/**
	 * Finds the member's measurements of type q.hdt (0: all types) from the day of q.begin_time
	 * to the end of the day of q.end_time (0: no bound), newest first: event 1105, or 1106 when
	 * there are none.
	 */
	public static synchronized void ClMeasureQuery(int dev, HealthMeasureQuery q) {
		WorldDev w = healthDev(dev);
		List<HealthMeasureData> found = new ArrayList<HealthMeasureData>();
		if (w != null) {
			for (HealthMeasureData d : w.measures) {
				if (d.fm_id == q.fm_id && (q.hdt == 0 || d.hdt == q.hdt)
						&& (q.begin_time == 0 || d.mtime >= q.begin_time)
						&& (q.end_time == 0 || d.mtime < q.end_time + 24 * 3600)) {
					found.add(copyMeasure(d));
				}
			}
			Collections.sort(found, new Comparator<HealthMeasureData>() {
				public int compare(HealthMeasureData a, HealthMeasureData b) {
					return Integer.compare(b.mtime, a.mtime);
				}
			});
			w.measure_result = found.toArray(new HealthMeasureData[found.size()]);
		}
		postEvent(found.isEmpty() ? HE_MEASURE_QUERY_FAILED : HE_MEASURE_QUERY_OK, dev, 0);
	}

	/** What the last ClMeasureQuery of the device found. */
	public static synchronized HealthMeasureData[] ClMeasureListGet(int dev) {
		WorldDev w = healthDev(dev);
		return w == null ? null : w.measure_result;
	}

	/** Deletes one measurement: event 1107, or 1108 when there is no such record. */
	public static synchronized void ClMeasureDelete(int dev, int mtime, int fmId, int hdt, int measureCnt) {
		WorldDev w = healthDev(dev);
		HealthMeasureData found = null;
		for (int i = 0; w != null && i < w.measures.size(); i++) {
			HealthMeasureData d = w.measures.get(i);
			if (d.mtime == mtime && d.fm_id == fmId && d.hdt == hdt && d.measure_cnt == measureCnt) {
				found = d;
			}
		}
		if (found != null) {
			w.measures.remove(found);
		}
		postEvent(found != null ? HE_MEASURE_DELETE_OK : HE_MEASURE_DELETE_FAILED, dev, 0);
	}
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

	// ---------------------------------------------------------------- health

	static final int HE_FAMILY_LIST_OK = 1101;
	static final int HE_MEMBER_CONFIG_OK = 1103;
	static final int HE_MEMBER_CONFIG_FAILED = 1104;
	static final int HE_MEASURE_QUERY_OK = 1105;
	static final int HE_MEASURE_QUERY_FAILED = 1106;
	static final int HE_MEASURE_DELETE_OK = 1107;
	static final int HE_MEASURE_DELETE_FAILED = 1108;

	/** The world's device of a logged-in device handle when it is online and has health support, else null. */
	private static WorldDev healthDev(int handle) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				if (sd.handle == handle && s.is_login && sd.dev != null && sd.dev.online && sd.dev.belter) {
					return sd.dev;
				}
			}
		}
		return null;
	}

	/**
	 * Carries out m.action on the device's family; false when the member to edit or delete is
	 * unknown, or when an added member finds the list full.
	 */
	private static boolean memberConfig(WorldDev w, HealthMemberInfo m) {
		HealthMemberInfo old = null;
		int last_id = 0;
		for (HealthMemberInfo o : w.members) {
			if (o.id == m.id) {
				old = o;
			}
			last_id = Math.max(last_id, o.id);
		}
		HealthMemberInfo n = copyMember(m);
		if (m.action == 1 && w.members.size() < ClGetInfo().limit.max_belter_user) {
			n.id = last_id + 1;
			w.members.add(n);
		} else if (m.action == 2 && old != null) {
			w.members.set(w.members.indexOf(old), n);
		} else if (m.action == 3 && old != null) {
			w.members.remove(old);
			for (int i = w.measures.size() - 1; i >= 0; i--) {
				if (w.measures.get(i).fm_id == old.id) {
					w.measures.remove(i);
				}
			}
			return true;
		} else {
			return false;
		}
		// One member measures next.
		for (HealthMemberInfo o : w.members) {
			if (o != n && n.is_current == 1) {
				o.is_current = 0;
			}
		}
		return true;
	}

	private static HealthMemberInfo copyMember(HealthMemberInfo m) {
		HealthMemberInfo c = new HealthMemberInfo();
		c.id = m.id;
		c.name = m.name;
		c.sex = m.sex;
		c.height = m.height;
		c.weight = m.weight;
		c.bd_year = m.bd_year;
		c.bd_month = m.bd_month;
		c.is_current = m.is_current;
		return c;
	}

	private static HealthMeasureData copyMeasure(HealthMeasureData d) {
		HealthMeasureData c = new HealthMeasureData();
		c.mtime = d.mtime;
		c.fm_id = d.fm_id;
		c.hdt = d.hdt;
		c.measure_cnt = d.measure_cnt;
		c.weight = d.weight;
		c.fat = d.fat;
		c.water = d.water;
		c.muscle = d.muscle;
		c.visual_fat = d.visual_fat;
		c.pressure_high = d.pressure_high;
		c.pressure_low = d.pressure_low;
		c.plus = d.plus;
		c.temperature = d.temperature;
		c.blood_sugar = d.blood_sugar;
		c.blood_oxygen = d.blood_oxygen;
		c.step = d.step.clone();
		c.calorie = d.calorie.clone();
		c.oxygen_step = d.oxygen_step.clone();
		c.oxygen_calorie = d.oxygen_calorie.clone();
		return c;
	}

	/** A world file's measurement: its values (natural units) are kept in tenths, as the device gives them. */
	private static HealthMeasureData worldMeasure(String[] t) throws ParseException {
		HealthMeasureData d = new HealthMeasureData();
		d.fm_id = Integer.parseInt(t[2]);
		d.hdt = Integer.parseInt(t[3]);
		d.mtime = (int) (new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(t[4] + " " + t[5]).getTime() / 1000);
		int[] v = new int[t.length - 6];
		for (int i = 0; i < v.length; i++) {
			v[i] = Math.round(Float.parseFloat(t[i + 6]) * 10);
		}
		if (d.hdt == 1) {
			d.weight = v[0];
		} else if (d.hdt == 2) {
			d.fat = v[0];
			d.water = v[1];
			d.muscle = v[2];
			d.visual_fat = v[3];
		} else if (d.hdt == 3) {
			d.pressure_high = v[0];
			d.pressure_low = v[1];
			d.plus = v[2];
		} else if (d.hdt == 4) {
			// groups of four, one day each, the first for the day before mtime
			int days = v.length / 4;
			d.step = new int[days];
			d.calorie = new int[days];
			d.oxygen_step = new int[days];
			d.oxygen_calorie = new int[days];
			for (int i = 0; i < days; i++) {
				d.step[i] = v[4 * i];
				d.calorie[i] = v[4 * i + 1];
				d.oxygen_step[i] = v[4 * i + 2];
				d.oxygen_calorie[i] = v[4 * i + 3];
			}
		} else if (d.hdt == 5) {
			d.blood_sugar = v[0];
		} else if (d.hdt == 6) {
			d.blood_oxygen = v[0];
		} else if (d.hdt == 7) {
			d.temperature = v[0];
		}
		return d;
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
				} else if (f[0].equals("member")) {
					// member DEVICE_SN ID SEX(m/f) YEAR-MONTH HEIGHT WEIGHT FLAGS NAME
					String[] t = line.split("\\s+", 9);
					HealthMemberInfo m = new HealthMemberInfo();
					m.id = Integer.parseInt(t[2]);
					m.sex = t[3].equals("m") ? 0 : 1;
					m.bd_year = Integer.parseInt(t[4].split("-")[0]);
					m.bd_month = Integer.parseInt(t[4].split("-")[1]);
					m.height = Integer.parseInt(t[5]);
					m.weight = Math.round(Float.parseFloat(t[6]) * 10);
					m.is_current = t[7].equals("next") ? 1 : 0;
					m.name = t[8];
					devices.get(Long.parseLong(t[1])).members.add(m);
				} else if (f[0].equals("measure")) {
					// measure DEVICE_SN MEMBER_ID TYPE YYYY-MM-DD HH:MM VALUE...
					String[] t = line.split("\\s+");
					WorldDev w = devices.get(Long.parseLong(t[1]));
					HealthMeasureData d = worldMeasure(t);
					d.measure_cnt = w.measures.size() + 1;
					w.measures.add(d);
				}
			}
			in.close();
		} catch (IOException | ParseException e) {
			System.err.println("CLibNative: cannot read world file " + path + ": " + e);
		}
	}
}
