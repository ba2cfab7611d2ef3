package com.ixnezo.clib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
		boolean nohost;		// flag "nohost": the device holds no host slave of its own
		List<String[]> areas = new ArrayList<String[]>();	// area lines: {number, name}
		int area;		// flag "area=N": the area line N its host slave is in, 0 none
		boolean scene;		// flag "scene": DevInfo.has_scene (scenes can be added)
	}

	/** A slave a device of the world holds besides its own host slave. */
	private static class WorldSlave {
		long sn;
		int dev_type;
		String name;
		boolean online, ir;
		boolean unbound;	// flag "unbound": status 0 until ClSlaveBind gets its password
		String bind_pwd;	// flag "pwd=P"; default the device's password
		int bind_error;		// 1 after a wrong bind password (Slave.bind_error)
		int area;		// flag "area=N": the device's area line N, 0 none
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
		int[] area_handles;	// one per area line of the device, made on first use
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
		cams.clear();
		playback = null;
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
	public static synchronized int ClSlaveBind(int slaveHandle, String pwd) { return slaveBind(slaveHandle, pwd); }
	public static synchronized void ClSlaveUnbind(int slaveHandle) { slaveUnbind(slaveHandle); }
	public static synchronized void ClSlaveModifyName(int objHandle, String name) { slaveModifyName(objHandle, name); }
	public static synchronized int ClAppliancesChangeArea(int objHandle, int areaHandle) { return changeArea(objHandle, areaHandle); }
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
	public static synchronized VideoInfo ClVideoGetInfo(int cam, int tz) { return videoInfo(cam); }
	public static synchronized VideoStat ClVideoGetStat(int cam) { return videoStat(cam); }
	public static synchronized int ClVideoRecTimerTurn(int cam, boolean on) { return recTimerTurn(cam, on); }
	public static synchronized int ClVideoRecTimerModify(int cam, VrtItem item, int tz) { return recTimerModify(cam, item); }
	public static synchronized int ClVideoRecTimerDel(int cam, int id) { return recTimerDel(cam, id); }
	public static synchronized void ClQueryVtapList(int cam, int dayStartUtc) { queryVtapList(cam, dayStartUtc); }
	public static synchronized VtapInfo[] ClGetVtapListData(int cam) { return vtapList(cam); }
	public static synchronized void ClVtapStart(int cam, int startUtc, int p3) { vtapStart(cam, startUtc); }
	public static synchronized void ClVtapStop(int cam) { vtapStop(cam); }
	public static synchronized VtapPicture ClVtapGetPicture(int cam) { return vtapPicture(cam); }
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
		cameraInfo(sd, d);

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

	// ---------------------------------------------------------------- cameras
	// Camera slaves (bound or not, in areas), their recording timers and the recordings on their
	// TF cards, kept by camera serial. Playback sends one frame a second (event 202, the world's
	// picture files in turn) with a second of sound (event 203, a tone).

	static final int UE_INFO_MODIFY = 4;
	static final int UE_MODIFY_NAME_OK = 31;
	static final int UE_MODIFY_NAME_FAIL = 32;
	static final int VE_GET_PICTURE = 202;
	static final int VE_GET_SOUND = 203;
	static final int VE_REC_TIMER_TURN = 205;
	static final int VE_REC_TIMER_MODIFY = 207;
	static final int VE_VTAP_GET_LIST_OK = 254;
	static final int VE_VTAP_GET_LIST_FAILED = 255;
	public static final int SOUND_RATE = 8000;	// Hz of the 16-bit mono sound ClVtapGetSound hands over

	/** What a camera of the world records and plays. */
	private static class WorldCam {
		boolean record, tf, record_enable = true;
		List<int[]> records = new ArrayList<int[]>();	// {begin (UTC s), duration (s)}, in time order
		List<File> frames = new ArrayList<File>();
		List<VrtItem> timers = new ArrayList<VrtItem>();
		int next_timer_id = 1;
		List<int[]> list = new ArrayList<int[]>();	// the last ClQueryVtapList's answer
		int play_handle, play_time, play_end;	// play_handle 0: not playing
		byte[] sound = new byte[0];
	}

	/** One object of a logged-in user: the device, its host slave (ws null) or a further slave. */
	private static class Ref {
		Session s;
		SessionDev sd;
		WorldSlave ws;
	}

	private static Map<Long, WorldCam> cams = new HashMap<Long, WorldCam>();
	private static Handler playback;

	private static WorldCam cam(long sn) {
		WorldCam c = cams.get(sn);
		if (c == null) {
			c = new WorldCam();
			cams.put(sn, c);
		}
		return c;
	}

	private static Ref ref(int handle) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				for (int i = 0; i < sd.obj_handles.length; i++) {
					if (sd.obj_handles[i] == handle && s.is_login) {
						Ref r = new Ref();
						r.s = s;
						r.sd = sd;
						r.ws = i == 0 ? null : sd.dev.slaves.get(i - 1);
						return r;
					}
				}
			}
		}
		return null;
	}

	private static long sn(Ref r) {
		return r.ws == null ? r.sd.sn : r.ws.sn;
	}

	private static boolean online(Ref r) {
		return r.sd.dev.online && (r.ws == null || r.ws.online && !r.ws.unbound);
	}

	/** The online camera with this handle that records, else null. */
	private static WorldCam recorder(int handle) {
		Ref r = ref(handle);
		WorldCam c = r == null || !online(r) ? null : cams.get(sn(r));
		return c != null && c.record ? c : null;
	}

	/** Fills in the slaves' binding and areas, the areas and the cameras' recording of a device. */
	private static void cameraInfo(SessionDev sd, DevInfo d) {
		WorldDev w = sd.dev;
		for (int i = 0; i < d.num_objs; i++) {
			Slave sl = (Slave) d.objs[i];
			WorldSlave ws = i == 0 ? null : w.slaves.get(i - 1);
			WorldCam c = cams.get(sl.sn);
			sl.has_video_record = c != null && c.record;
			sl.is_master_dev = ws == null;
			if (ws != null && (ws.unbound || ws.bind_error != 0)) {
				sl.status = ws.bind_error != 0 ? 1 : 0;
				sl.bind_error = ws.bind_error;
			}
		}
		if (sd.area_handles == null) {
			sd.area_handles = new int[w.areas.size()];
			for (int i = 0; i < sd.area_handles.length; i++) {
				sd.area_handles[i] = next_handle++;
			}
		}
		d.has_area = !w.areas.isEmpty();
		d.has_scene = w.scene;
		d.areas = new Area[w.areas.size()];
		for (int a = 0; a < d.areas.length; a++) {
			Area area = new Area();
			area.area_handle = sd.area_handles[a];
			area.area_name = w.areas.get(a)[1];
			List<Integer> items = new ArrayList<Integer>();
			for (int i = 0; i < d.num_objs; i++) {
				if ((i == 0 ? w.area : w.slaves.get(i - 1).area) == Integer.parseInt(w.areas.get(a)[0])) {
					items.add(sd.obj_handles[i]);
					((Slave) d.objs[i]).area_handle = area.area_handle;
				}
			}
			area.item_count = items.size();
			area.items = new int[items.size()];
			for (int i = 0; i < area.items.length; i++) {
				area.items[i] = items.get(i);
			}
			d.areas[a] = area;
		}
		if (w.nohost) {
			Obj[] objs = new Obj[d.num_objs - 1];
			System.arraycopy(d.objs, 1, objs, 0, objs.length);
			d.objs = objs.length == 0 ? null : objs;	// a camera host that knows no camera yet
			d.num_objs = d.num_slave = objs.length;
		}
	}

	/** Binds a slave with its password: event 4 either way; a wrong one leaves bind_error 1. */
	private static int slaveBind(int handle, String pwd) {
		Ref r = ref(handle);
		if (r == null || r.ws == null) {
			return RS_NOT_FOUND;
		}
		String want = r.ws.bind_pwd != null ? r.ws.bind_pwd : r.sd.dev.password;
		r.ws.bind_error = want.equals(pwd) ? 0 : 1;
		r.ws.unbound = r.ws.bind_error != 0;
		postEvent(UE_INFO_MODIFY, r.s.handle, 0);
		return RS_OK;
	}

	private static void slaveUnbind(int handle) {
		Ref r = ref(handle);
		if (r != null && r.ws != null) {
			r.ws.unbound = true;
			r.ws.bind_error = 0;
			postEvent(UE_INFO_MODIFY, r.s.handle, 0);
		}
	}

	/** Renames an online slave (31, then 4) or fails (32). */
	private static void slaveModifyName(int handle, String name) {
		Ref r = ref(handle);
		if (r == null || !online(r)) {
			postEvent(UE_MODIFY_NAME_FAIL, handle, 0);
			return;
		}
		if (r.ws == null) {
			r.sd.dev.name = name;
		} else {
			r.ws.name = name;
		}
		postEvent(UE_MODIFY_NAME_OK, handle, 0);
		postEvent(UE_INFO_MODIFY, r.s.handle, 0);
	}

	private static int changeArea(int handle, int area_handle) {
		Ref r = ref(handle);
		if (r == null || r.sd.area_handles == null) {
			return RS_NOT_FOUND;
		}
		for (int a = 0; a < r.sd.area_handles.length; a++) {
			if (r.sd.area_handles[a] == area_handle) {
				if (r.ws == null) {
					r.sd.dev.area = Integer.parseInt(r.sd.dev.areas.get(a)[0]);
				} else {
					r.ws.area = Integer.parseInt(r.sd.dev.areas.get(a)[0]);
				}
				postEvent(UE_INFO_MODIFY, r.s.handle, 0);
				return RS_OK;
			}
		}
		return RS_NOT_FOUND;
	}

	/** Recording state; record_status 1 without a TF card, 4 while a timer records, else 3. */
	private static VideoInfo videoInfo(int handle) {
		WorldCam c = recorder(handle);
		if (c == null) {
			return null;
		}
		VideoInfo v = new VideoInfo();
		v.has_establish = c.play_handle != 0;
		v.record_enable = c.record_enable;
		v.record_status = !c.tf ? 1 : c.record_enable && recording(c) ? 4 : 3;
		v.timer = new VrtItem[c.timers.size()];
		for (int i = 0; i < v.timer.length; i++) {
			v.timer[i] = copy(c.timers.get(i), new VrtItem());
		}
		return v;
	}

	private static boolean recording(WorldCam c) {
		java.util.Calendar now = java.util.Calendar.getInstance();
		int day = now.get(java.util.Calendar.DAY_OF_WEEK) - 1;
		int min = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
		for (VrtItem t : c.timers) {
			int from = t.hour * 60 + t.minute;
			boolean today = t.is_once || (t.week & (1 << day)) != 0;
			if (t.enable && today && min >= from && min < from + t.last) {
				return true;
			}
		}
		return false;
	}

	private static VrtItem copy(VrtItem from, VrtItem to) {
		to.id = from.id;
		to.enable = from.enable;
		to.week = from.week;
		to.hour = from.hour;
		to.minute = from.minute;
		to.last = from.last;
		to.location_time = from.location_time;
		to.is_once = from.is_once;
		to.name = from.name;
		return to;
	}

	/** Stream statistics while playing: the frame's size, one frame a second, one viewer. */
	private static VideoStat videoStat(int handle) {
		WorldCam c = recorder(handle);
		byte[] pic = c == null || c.play_handle == 0 ? null : frame(c);
		if (pic == null) {
			return null;
		}
		VideoStat st = new VideoStat();
		st.fps = 1;
		st.bitrate = pic.length * 8;
		st.client_count = 1;
		if (pic.length > 24) {	// a PNG's IHDR holds its width and height
			st.width = (pic[16] & 0xff) << 24 | (pic[17] & 0xff) << 16 | (pic[18] & 0xff) << 8 | pic[19] & 0xff;
			st.height = (pic[20] & 0xff) << 24 | (pic[21] & 0xff) << 16 | (pic[22] & 0xff) << 8 | pic[23] & 0xff;
		}
		return st;
	}

	private static Handler playback() {
		if (playback == null) {
			playback = new Handler(Looper.getMainLooper());
		}
		return playback;
	}

	/** An event the camera sends once it has done what it was told: a moment after the call. */
	private static void cameraAnswers(final int event, final int handle) {
		playback().postDelayed(new Runnable() {
			public void run() {
				postEvent(event, handle, 0);
			}
		}, 300);
	}

	private static int recTimerTurn(int handle, boolean on) {
		WorldCam c = recorder(handle);
		if (c == null) {
			return RS_NOT_FOUND;
		}
		c.record_enable = on;
		cameraAnswers(VE_REC_TIMER_TURN, handle);
		return RS_OK;
	}

	/** Adds a timer (id 0) or changes the one with the item's id; event 207. */
	private static int recTimerModify(int handle, VrtItem item) {
		WorldCam c = recorder(handle);
		if (c == null || item == null) {
			return RS_NOT_FOUND;
		}
		VrtItem t = null;
		for (VrtItem old : c.timers) {
			if (old.id == item.id) {
				t = old;
			}
		}
		if (t == null) {
			if (item.id != 0) {
				return RS_NOT_FOUND;
			}
			t = new VrtItem();
			c.timers.add(t);
			item.id = c.next_timer_id++;
		}
		copy(item, t);
		cameraAnswers(VE_REC_TIMER_MODIFY, handle);
		return RS_OK;
	}

	private static int recTimerDel(int handle, int id) {
		WorldCam c = recorder(handle);
		if (c != null) {
			for (VrtItem t : c.timers) {
				if (t.id == id) {
					c.timers.remove(t);
					cameraAnswers(VE_REC_TIMER_MODIFY, handle);
					return RS_OK;
				}
			}
		}
		return RS_NOT_FOUND;
	}

	/** The recordings of a day (0: the latest day with any): event 254, or 255 without a card. */
	private static void queryVtapList(int handle, int day) {
		WorldCam c = recorder(handle);
		if (c == null || !c.tf) {
			postEvent(VE_VTAP_GET_LIST_FAILED, handle, 0);
			return;
		}
		if (day == 0 && !c.records.isEmpty()) {
			int[] last = c.records.get(c.records.size() - 1);
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTimeInMillis(last[0] * 1000L);
			cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
			cal.set(java.util.Calendar.MINUTE, 0);
			cal.set(java.util.Calendar.SECOND, 0);
			day = (int) (cal.getTimeInMillis() / 1000);
		}
		c.list.clear();
		for (int[] rec : c.records) {
			if (rec[0] < day + 86400 && rec[0] + rec[1] > day) {
				c.list.add(rec);
			}
		}
		postEvent(VE_VTAP_GET_LIST_OK, handle, 0);
	}

	private static VtapInfo[] vtapList(int handle) {
		WorldCam c = recorder(handle);
		if (c == null) {
			return null;
		}
		VtapInfo[] list = new VtapInfo[c.list.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = new VtapInfo();
			list[i].begin_time = c.list.get(i)[0];
			list[i].duration = c.list.get(i)[1];
		}
		return list;
	}

	/** Plays from the recording that holds the time, or the next one after it. */
	private static void vtapStart(int handle, int time) {
		WorldCam c = recorder(handle);
		if (c == null || !c.tf) {
			return;
		}
		for (int[] rec : c.records) {
			if (rec[0] + rec[1] > time) {
				c.play_handle = handle;
				c.play_time = Math.max(time, rec[0]);
				c.play_end = rec[0] + rec[1];
				playback().removeCallbacksAndMessages(c);
				tick(c);
				return;
			}
		}
		vtapStop(handle);
	}

	/** One second of playback: the frame, the sound, and the next second. */
	private static void tick(final WorldCam c) {
		postEvent(VE_GET_PICTURE, c.play_handle, 0);
		byte[] more = new byte[SOUND_RATE * 2];
		for (int i = 0; i < SOUND_RATE; i++) {
			short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / SOUND_RATE));
			more[2 * i] = (byte) v;
			more[2 * i + 1] = (byte) (v >> 8);
		}
		byte[] sound = new byte[Math.min(c.sound.length, SOUND_RATE * 4) + more.length];
		System.arraycopy(c.sound, c.sound.length - (sound.length - more.length), sound, 0, sound.length - more.length);
		System.arraycopy(more, 0, sound, sound.length - more.length, more.length);
		c.sound = sound;
		postEvent(VE_GET_SOUND, c.play_handle, 0);
		playback().postAtTime(new Runnable() {
			public void run() {
				synchronized (CLibNative.class) {
					if (c.play_handle == 0) {
						return;
					}
					if (++c.play_time >= c.play_end) {
						vtapStart(c.play_handle, c.play_time);
					} else {
						tick(c);
					}
				}
			}
		}, c, android.os.SystemClock.uptimeMillis() + 1000);
	}

	private static void vtapStop(int handle) {
		Ref r = ref(handle);
		WorldCam c = r == null ? null : cams.get(sn(r));
		if (c != null && c.play_handle == handle) {
			c.play_handle = 0;
			c.sound = new byte[0];
			playback().removeCallbacksAndMessages(c);
		}
	}

	private static byte[] frame(WorldCam c) {
		if (c.frames.isEmpty()) {
			return null;
		}
		File f = c.frames.get(Math.abs(c.play_time) % c.frames.size());
		byte[] data = new byte[(int) f.length()];
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				for (int off = 0, n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; off += n) {
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		return data;
	}

	private static VtapPicture vtapPicture(int handle) {
		WorldCam c = recorder(handle);
		if (c == null || c.play_handle != handle) {
			return null;
		}
		VtapPicture p = new VtapPicture();
		p.pic = frame(c);
		p.pic_time = c.play_time;
		return p;
	}

	/**
	 * The sound of a camera's playback since the last call: 16-bit little-endian mono PCM at
	 * SOUND_RATE; null when it is not playing. (AudioPlayer plays it.)
	 */
	public static synchronized byte[] ClVtapGetSound(int handle) {
		Ref r = ref(handle);
		WorldCam c = r == null ? null : cams.get(sn(r));
		if (c == null || c.play_handle != handle) {
			return null;
		}
		byte[] sound = c.sound;
		c.sound = new byte[0];
		return sound;
	}

	/** A camera line of the world file (record, frames, vrt); dir is the world file's folder. */
	private static void loadCamera(String[] t, File dir) throws java.text.ParseException {
		WorldCam c = cam(Long.parseLong(t[1]));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (t[0].equals("record")) {
			// record CAMERA_SN YYYY-MM-DD HH:MM MINUTES
			int begin = (int) (sdf.parse(t[2] + " " + t[3]).getTime() / 1000);
			c.records.add(new int[] { begin, Integer.parseInt(t[4]) * 60 });
		} else if (t[0].equals("frames")) {
			// frames CAMERA_SN FILE...
			for (int i = 2; i < t.length; i++) {
				File f = new File(t[i]);
				c.frames.add(f.isAbsolute() ? f : new File(dir, t[i]));
			}
		} else {
			// vrt CAMERA_SN HH:MM MINUTES WEEK NAME
			VrtItem v = new VrtItem();
			v.id = c.next_timer_id++;
			v.enable = true;
			v.hour = Integer.parseInt(t[2].split(":")[0]);
			v.minute = Integer.parseInt(t[2].split(":")[1]);
			v.last = Integer.parseInt(t[3]);
			v.week = Integer.parseInt(t[4]);
			v.name = t.length > 5 ? t[5] : "";
			c.timers.add(v);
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
						else if (flag.equals("nohost")) w.nohost = true;
						else if (flag.startsWith("area=")) w.area = Integer.parseInt(flag.substring(5));
						else if (flag.equals("scene")) w.scene = true;
						else if (flag.equals("record")) cam(w.sn).record = true;
						else if (flag.equals("tf")) cam(w.sn).tf = true;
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
						else if (flag.equals("unbound")) ws.unbound = true;
						else if (flag.startsWith("pwd=")) ws.bind_pwd = flag.substring(4);
						else if (flag.startsWith("area=")) ws.area = Integer.parseInt(flag.substring(5));
						else if (flag.equals("record")) cam(ws.sn).record = true;
						else if (flag.equals("tf")) cam(ws.sn).tf = true;
					}
					devices.get(Long.parseLong(f[1])).slaves.add(ws);
				} else if (f[0].equals("area")) {
					// area DEVICE_SN NUMBER NAME
					String[] t = line.split("\\s+", 4);
					devices.get(Long.parseLong(t[1])).areas.add(new String[] { t[2], t[3] });
				} else if (f[0].equals("record") || f[0].equals("frames") || f[0].equals("vrt")) {
					loadCamera(f[0].equals("frames") ? line.split("\\s+") : f, new File(path).getAbsoluteFile().getParentFile());
				}
			}
			in.close();
		} catch (IOException | java.text.ParseException e) {
			System.err.println("CLibNative: cannot read world file " + path + ": " + e);
		}
	}
}
