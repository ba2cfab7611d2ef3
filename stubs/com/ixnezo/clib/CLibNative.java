package com.ixnezo.clib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
	static final int UE_INFO_MODIFY = 4;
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
		List<WorldAlarm> alarms = new ArrayList<WorldAlarm>();	// alarms it raises (world lines "alarm")
		List<NotifyMsg> msgs = new ArrayList<NotifyMsg>();	// messages it holds (world lines "message")
		DevStateInfo firmware;	// a newer firmware for it (world line "firmware"), else null
		Object appliance;	// sub_type 19, 53, 50 (ycyt): its IaAirCleaner, IaBathHeaterAupu, IaAirHeaterYcyt
		String nickname;	// set by ClUserModifyNickname
		EnvMonitorInfo env;	// weather of the device's place (line "weather")
		List<Equipment> equipment = new ArrayList<Equipment>();	// IR equipment (lines "equipment"); infr_slave_handle = index of the IR slave in slaves
		List<HealthMemberInfo> members = new ArrayList<HealthMemberInfo>();	// health: the family (flag belter)
		List<HealthMeasureData> measures = new ArrayList<HealthMeasureData>();	// health: their measurements
		HealthMeasureData[] measure_result;	// what the last ClMeasureQuery found
		// smart plug (line "plug"): relay, load current (0.1 A), voltage, energy (Wh), period start
		boolean plug_on;
		int plug_current, plug_voltage = 220, plug_energy, plug_section_begin, plug_section_energy;
		AirPlugTimerDetail[] plug_timers = new AirPlugTimerDetail[0];	// its timers (line "timer")
		String soft_version;
		String wifi_ssid, wifi_password;	// waits for this network (line "wifi")
		CodeMatchState match;	// the last code match
		int match_run;		// counts code matches started and stopped
		boolean matching;	// a code match runs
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
		String password;	// the password the account logs into the device with; null: the device's own
		int[] eq_handles;	// handles of dev.equipment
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

	public static synchronized void ClInit(int tz, int oemVersion, byte[] uuid, String p4, String dir, int appType) {
		files_dir = dir;
		accounts.clear();
		devices.clear();
		cams.clear();
		playback = null;
		sessions.clear();
		probing = false;
		newest = null;
		accountPwds.clear();
		loadWorld(System.getProperty("clib.world", "stubs/world.txt"));
		schedulePushAlarms();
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
			if (w.lan_mode >= 0 && findSessionDev(w.sn) == null) {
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

	/**
	 * Alarms of the device from uuid nextId on are wanted: those already raised are announced at
	 * once with event 502 (log modified); later ones come as pushes (503, then 502).
	 */
	public static synchronized void ClUserSetNotifyExpect(int handle, long sn, int nextId) {
		SessionDev sd = findSessionDev(handle);
		if (sd == null || sd.dev == null) {
			return;
		}
		alarmExpect.put(handle, nextId);
		for (WorldAlarm a : sd.dev.alarms) {
			if (a.raised && a.uuid >= nextId) {
				postEvent(AE_ALARM_LOG_MODIFY, handle, 0);
				return;
			}
		}
	}
	/**
	 * Adds the device with this serial and password to the (phone) user's account at once; then
	 * event 4. Refused: a serial not in the world (RS_NOT_FOUND), one already added (RS_EXIST), a
	 * wrong password (RS_BAD_PASSWORD).
	 */
	public static synchronized OperResult ClUserAddDev(int userHandle, String sn, String pwd) {
		OperResult r = new OperResult();
		Session s = sessions.get(userHandle);
		long n = -1;
		try {
			n = Long.parseLong(sn);
		} catch (NumberFormatException e) {
		}
		WorldDev w = devices.get(n);
		if (s == null || !s.is_login) {
			r.ret = RS_NOT_LOGIN;
		} else if (w == null) {
			r.ret = RS_NOT_FOUND;
		} else if (sessionDevOf(s, n) != null) {
			r.ret = RS_EXIST;
		} else if (!w.password.equals(pwd)) {
			r.ret = RS_BAD_PASSWORD;
		} else {
			SessionDev sd = sessionDev(n);
			s.devs.add(sd);
			Account a = accounts.get(s.username);
			if (a != null) {
				a.sns.add(n);
			}
			r.out_data_type = 1;
			r.int_out = sd.handle;
			postEventLater(UE_INFO_MODIFY, s.handle, 1000);
		}
		return r;
	}

	/** Removes the device from its user (and the account), then event 4. */
	public static synchronized void ClUserDelDev(int devHandle) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				if (sd.handle == devHandle) {
					s.devs.remove(sd);
					Account a = accounts.get(s.username);
					if (a != null) {
						a.sns.remove(sd.sn);
					}
					postEvent(UE_INFO_MODIFY, s.handle, 0);
					return;
				}
			}
		}
	}

	/** Logs into the device with a new password: event 5 when it is right, else 6; then event 4. */
	public static synchronized void ClUserModifyLogin(int devHandle, String pwd, int p3) {
		SessionDev sd = findSessionDev(devHandle);
		if (sd == null) {
			return;
		}
		sd.password = pwd;
		for (Session s : sessions.values()) {
			if (s.devs.contains(sd)) {
				accountPwds.put(s.username + " " + sd.sn, pwd);
			}
		}
		postEvent(sd.dev != null && sd.dev.password.equals(pwd) ? UE_MODIFY_PWD_OK : UE_MODIFY_PWD_FAILED, devHandle, 0);
		postEvent(UE_INFO_MODIFY, devHandle, 0);
	}

	/**
	 * Sets the nickname of a logged-in, online device: an air plug answers 1214 (1260 refused),
	 * other devices 7 (8 refused); a change is followed by event 4.
	 */
	public static synchronized void ClUserModifyNickname(int devHandle, String nick) {
		SessionDev sd = findSessionDev(devHandle);
		boolean air = sd != null && sd.dev != null && sd.dev.sub_type == Slave.IJ_808;
		if (sd == null || sd.dev == null || !sd.dev.online || devLoginErr(sd) != 0) {
			postEvent(air ? SAE_SET_NICK_NAME_FAILED : UE_MODIFY_NICKNAME_FAILED, devHandle, 0);
			return;
		}
		sd.dev.nickname = nick;
		postEvent(air ? SAE_SET_NICK_NAME_OK : UE_MODIFY_NICKNAME_OK, devHandle, 0);
		postEvent(UE_INFO_MODIFY, devHandle, 0);
	}

	// ---------------------------------------------------------------- devices
	// device / slave
	public static synchronized int ClSlaveReboot(int handle) { return reboot(handle); }
	/**
	 * Weather of the place of the device with this handle; for a user handle, of the first of its
	 * devices whose place the world knows. null when it is not known.
	 */
	public static synchronized EnvMonitorInfo ClEnvMonitorGetInfo(int devHandle) {
		Session s = sessions.get(devHandle);
		List<SessionDev> devs = s != null ? s.devs : new ArrayList<SessionDev>();
		if (s == null && findSessionDev(devHandle) != null) {
			devs.add(findSessionDev(devHandle));
		}
		for (SessionDev sd : devs) {
			if (sd.dev != null && sd.dev.env != null) {
				EnvMonitorInfo e = sd.dev.env;
				EnvMonitorInfo info = new EnvMonitorInfo();
				info.sn = sd.sn;
				info.city = e.city;
				info.weather = e.weather;
				info.temperature = e.temperature;
				info.humidity = e.humidity;
				info.get_weather_done = true;
				return info;
			}
		}
		return null;
	}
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
	public static synchronized int ClSlaveBind(int slaveHandle, String pwd) { return slaveBind(slaveHandle, pwd); }
	public static synchronized void ClSlaveUnbind(int slaveHandle) { slaveUnbind(slaveHandle); }
	public static synchronized void ClSlaveModifyName(int objHandle, String name) { slaveModifyName(objHandle, name); }
	public static synchronized int ClAppliancesChangeArea(int objHandle, int areaHandle) { return changeArea(objHandle, areaHandle); }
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
		info.timer = new PlugTimer[w.plug_timers.length];
		for (int i = 0; i < info.timer.length; i++) {
			AirPlugTimerDetail t = w.plug_timers[i];
			info.timer[i] = new PlugTimer();
			info.timer[i].id = t.id;
			info.timer[i].enable = t.enable;
			info.timer[i].week = t.week;
			info.timer[i].hour = t.hour;
			info.timer[i].minute = t.minute;
		}
		int[] next = nextTimers(w.plug_timers);
		info.next_on = next[0] >= 0 && (next[1] < 0 || next[0] <= next[1]);
		info.next_minute = Math.max(info.next_on ? next[0] : next[1], next[2]) - next[2];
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
	/** Adds (id 0) or replaces a timer of the air plug, and works out the next ones: 1203 and 4, or 1250. */
	public static synchronized int ClSaAirModifyTimer(int h, AirPlugTimerDetail t) {
		SessionDev sd = airDev(h);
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
		airNext(sd.dev.air);
		postEvent(AirPlug.SAE_MODIFY_TIMER_OK, h, 0);
		postEvent(UE_INFO_MODIFY, h, 0);
		return RS_OK;
	}

	/** Deletes the air plug's timer with this id: 1207 and 4, or 1255. */
	public static synchronized int ClSaAirDeleteTimer(int h, byte id) {
		SessionDev sd = airDev(h);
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
		airNext(sd.dev.air);
		postEvent(AirPlug.SAE_DEL_TIMER_OK, h, 0);
		postEvent(UE_INFO_MODIFY, h, 0);
		return RS_OK;
	}
	/**
	 * Starts matching the air plug to its air conditioner: a second later 1209 (ready), then 1210
	 * (code received), then a step every MATCH_STEP_MS (1211) and 1213, after which the plug counts
	 * as matched. An offline plug is not reached: 1259 with error 0x10. While a match runs, another
	 * start fails (1257, error 2).
	 */
	public static synchronized int ClStartCodeMatch(int h, boolean matchAll, int timeoutSec) {
		SessionDev sd = airDev(h);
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
		SessionDev sd = airDev(h);
		if (sd == null) {
			return RS_NOT_FOUND;
		}
		sd.dev.match_run++;
		postEvent(sd.dev.matching ? AirPlug.SAE_CODE_MATCH_STOP_OK : AirPlug.SAE_CODE_MATCH_STOP_FAILED, h, 0);
		sd.dev.matching = false;
		return RS_OK;
	}

	public static synchronized CodeMatchState ClGetCodeMatchState(int h) {
		SessionDev sd = airDev(h);
		if (sd == null || sd.dev.match == null) {
			return null;
		}
		CodeMatchState st = new CodeMatchState();
		st.cur_step = sd.dev.match.cur_step;
		st.max_step = sd.dev.match.max_step;
		st.error = sd.dev.match.error;
		return st;
	}
	// IA appliances: each changes the appliance's state in the world (see "appliances" below)
	public static synchronized void ClSetAirCleanerQueryAll(int h) {
		WorldDev w = applianceDev(h);
		if (w != null && w.online && applianceState(w) instanceof IaAirCleaner) {
			postEvent(UE_INFO_MODIFY, h, 0);
		}
	}
	public static synchronized int ClSetAirCleanerOnOff(int h, boolean on) {
		IaAirCleaner c = (IaAirCleaner) appliance(h, IaAirCleaner.class);
		if (c == null) return RS_NOT_FOUND;
		if (takes(h, true, 1003, 1008)) c.onoff = on;
		return RS_OK;
	}
	public static synchronized int ClSetAirCleanerTimer(int h, int minutes) {
		IaAirCleaner c = (IaAirCleaner) appliance(h, IaAirCleaner.class);
		if (c == null) return RS_NOT_FOUND;
		if (takes(h, minutes >= 0 && minutes <= 24 * 60, 1005, 1010)) c.timer = minutes;
		return RS_OK;
	}
	public static synchronized int ClSetAirCleanerSpeed(int h, int speed) {
		IaAirCleaner c = (IaAirCleaner) appliance(h, IaAirCleaner.class);
		if (c == null) return RS_NOT_FOUND;
		if (takes(h, speed >= 1 && speed <= 4, 1004, 1009)) c.speed = speed;
		return RS_OK;
	}
	public static synchronized int ClSetAirCleanerUltra(int h, boolean on) {
		IaAirCleaner c = (IaAirCleaner) appliance(h, IaAirCleaner.class);
		if (c == null) return RS_NOT_FOUND;
		if (takes(h, true, 1006, 1011)) c.ultra = on;
		return RS_OK;
	}
	public static synchronized int ClSetAirCleanerAnion(int h, boolean on) {
		IaAirCleaner c = (IaAirCleaner) appliance(h, IaAirCleaner.class);
		if (c == null) return RS_NOT_FOUND;
		if (takes(h, true, 1007, 1012)) c.anion = on;
		return RS_OK;
	}
	public static synchronized int ClSetAirCleanerMode(int h, int mode) {
		IaAirCleaner c = (IaAirCleaner) appliance(h, IaAirCleaner.class);
		if (c == null) return RS_NOT_FOUND;
		if (takes(h, mode >= 1 && mode <= 3, 1082, 1083)) c.work_mode = mode;
		return RS_OK;
	}
	public static synchronized int ClSetIaAirHeaterYcytOnoff(int h, boolean on) {
		IaAirHeaterYcyt y = (IaAirHeaterYcyt) appliance(h, IaAirHeaterYcyt.class);
		if (y == null) return RS_NOT_FOUND;
		if (takes(h, true, 1060, 1066)) y.onoff = on;
		return RS_OK;
	}
	public static synchronized int ClSetIaAirHeaterYcytTemp(int h, int temp) {
		IaAirHeaterYcyt y = (IaAirHeaterYcyt) appliance(h, IaAirHeaterYcyt.class);
		if (y == null) return RS_NOT_FOUND;
		if (takes(h, temp >= 1 && temp <= 35, 1056, 1062)) y.set_temp = temp;
		return RS_OK;
	}
	public static synchronized int ClSetIaAirHeaterYcytMode(int h, int mode) {
		IaAirHeaterYcyt y = (IaAirHeaterYcyt) appliance(h, IaAirHeaterYcyt.class);
		if (y == null) return RS_NOT_FOUND;
		if (takes(h, mode >= 1 && mode <= 5, 1057, 1063)) y.mode = mode;
		return RS_OK;
	}
	public static synchronized int ClSetIaAirHeaterYcytGear(int h, int gear) {
		IaAirHeaterYcyt y = (IaAirHeaterYcyt) appliance(h, IaAirHeaterYcyt.class);
		if (y == null) return RS_NOT_FOUND;
		if (takes(h, gear >= 2 && gear <= 4, 1058, 1064)) y.gear = gear;
		return RS_OK;
	}
	/** The countdown to switching off, while the heater is on. */
	public static synchronized int ClSetIaAirHeaterYcytTimerOn(int h, int minutes) {
		IaAirHeaterYcyt y = (IaAirHeaterYcyt) appliance(h, IaAirHeaterYcyt.class);
		if (y == null) return RS_NOT_FOUND;
		if (takes(h, minutes >= 0 && minutes <= 15 * 60, 1059, 1065)) y.time_on = minutes;
		return RS_OK;
	}
	/** The countdown to switching on, while the heater is off. */
	public static synchronized int ClSetIaAirHeaterYcytTimer(int h, int minutes) {
		IaAirHeaterYcyt y = (IaAirHeaterYcyt) appliance(h, IaAirHeaterYcyt.class);
		if (y == null) return RS_NOT_FOUND;
		if (takes(h, minutes >= 0 && minutes <= 15 * 60, 1061, 1067)) y.time_off = minutes;
		return RS_OK;
	}
	/** Switching the bath heater off stops every function, the light and the timer included. */
	public static synchronized int ClSetIaBathHeaterWork(int h, boolean on) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, true, 1068, 1075)) {
			b.onoff = on;
			if (!on) {
				b.anion = b.light = b.ventilat = b.dry = false;
				b.wind = b.timer = 0;
			}
		}
		return RS_OK;
	}
	/** The light works whether the heater works or not. */
	public static synchronized int ClSetIaBathHeaterLight(int h, boolean on) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, true, 1069, 1076)) b.light = on;
		return RS_OK;
	}
	/** A function switched on sets the bath heater working (onoff); switching it off leaves it working. */
	public static synchronized int ClSetIaBathHeaterAnion(int h, boolean on) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, true, 1070, 1077)) b.onoff |= b.anion = on;
		return RS_OK;
	}
	public static synchronized int ClSetIaBathHeaterBreath(int h, boolean on) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, true, 1071, 1078)) b.onoff |= b.ventilat = on;
		return RS_OK;
	}
	public static synchronized int ClSetIaBathHeaterDry(int h, boolean on) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, true, 1072, 1079)) b.onoff |= b.dry = on;
		return RS_OK;
	}
	public static synchronized int ClSetIaBathHeaterTronic(int h, int wind) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, wind >= 0 && wind <= 2, 1073, 1080)) b.onoff |= (b.wind = wind) != 0;
		return RS_OK;
	}
	public static synchronized int ClSetIaBathHeaterTimer(int h, int minutes) {
		IaBathHeaterAupu b = (IaBathHeaterAupu) appliance(h, IaBathHeaterAupu.class);
		if (b == null) return RS_NOT_FOUND;
		if (takes(h, minutes >= 0 && minutes <= 60, 1074, 1081)) b.timer = minutes;
		return RS_OK;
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

	/** Deletes one measurement, or a day of steps: event 1107, or 1108 when there is no such record. */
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
		} else if (w != null && hdt == 4) {
			// a day of steps, as the app's step rows name it (its midnight): out of each of the member's step records
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			for (HealthMeasureData d : new ArrayList<HealthMeasureData>(w.measures)) {
				for (int n = 0; d.fm_id == fmId && d.hdt == 4 && n < d.step.length; n++) {
					if (day.format(new Date(stepDays(d, n + 1, n + 1).mtime * 1000L)).equals(day.format(new Date(mtime * 1000L)))) {
						int at = w.measures.indexOf(d);
						w.measures.remove(at);
						if (n + 1 < d.step.length) {
							w.measures.add(at, stepDays(d, n + 1, d.step.length));
						}
						if (n > 0) {
							w.measures.add(at, stepDays(d, 0, n));
						}
						found = d;
						break;
					}
				}
			}
		}
		postEvent(found != null ? HE_MEASURE_DELETE_OK : HE_MEASURE_DELETE_FAILED, dev, 0);
	}
	// notify / alarm / cmt
	/** The raised alarms the app has not had yet (from the expected uuid on); null when none. */
	public static synchronized AlarmMsgList ClGetAlarmMsg(int handle) {
		SessionDev sd = findSessionDev(handle);
		Integer next = alarmExpect.get(handle);
		if (sd == null || sd.dev == null || next == null) {
			return null;
		}
		List<AlarmMsg> list = new ArrayList<AlarmMsg>();
		for (WorldAlarm a : sd.dev.alarms) {
			if (a.raised && a.uuid >= next) {
				AlarmMsg m = new AlarmMsg();
				m.alarm_uuid = a.uuid;
				m.alarm_time = a.time;
				m.alarm_name = sd.dev.name;
				m.alarm_msg = a.text;
				m.dev_sn = sd.sn;
				list.add(m);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		alarmExpect.put(handle, list.get(list.size() - 1).alarm_uuid + 1);
		AlarmMsgList out = new AlarmMsgList();
		out.dev_sn = sd.sn;
		out.msg = list.toArray(new AlarmMsg[list.size()]);
		return out;
	}

	public static NotifyMsg ClGetNotifyMsg(int userHandle) { return null; }
	/** Each cmt serial of the device with its newest report id: {cmt_sn, report_id}. */
	public static synchronized long[][] ClGetCmtsnAndReportidArray(int dev) {
		SessionDev sd = findSessionDev(dev);
		if (sd == null || sd.dev == null || sd.dev.msgs.isEmpty()) {
			return null;
		}
		Map<Long, Long> newest = new LinkedHashMap<Long, Long>();
		for (NotifyMsg m : sd.dev.msgs) {
			Long id = newest.get(m.sn);
			newest.put(m.sn, id == null ? m.report_id : Math.max(id, m.report_id));
		}
		long[][] out = new long[newest.size()][];
		int i = 0;
		for (Map.Entry<Long, Long> e : newest.entrySet()) {
			out[i++] = new long[] { e.getKey(), e.getValue() };
		}
		return out;
	}

	/** Finds the messages each item asks for (newer than report_id_begin); event 501 when there are any. */
	public static synchronized void ClCmtMsgQuery(int dev, CmtNotifyRequestItem[] items) {
		SessionDev sd = findSessionDev(dev);
		if (sd == null || sd.dev == null || items == null) {
			return;
		}
		List<NotifyMsg> found = new ArrayList<NotifyMsg>();
		for (CmtNotifyRequestItem item : items) {
			List<NotifyMsg> hits = new ArrayList<NotifyMsg>();
			for (NotifyMsg m : sd.dev.msgs) {
				if (m.sn == item.cmt_sn && m.report_id > item.report_id_begin
						&& (item.report_id_end == 0 || m.report_id <= item.report_id_end)) {
					hits.add(m);
				}
			}
			Collections.sort(hits, new Comparator<NotifyMsg>() {
				public int compare(NotifyMsg a, NotifyMsg b) {
					return Long.compare(a.report_id, b.report_id);
				}
			});
			if (item.is_descending != 0) {
				Collections.reverse(hits);
			}
			for (int i = 0; i < hits.size() && i < item.query_cnt; i++) {
				NotifyMsg m = hits.get(i);
				m.msg_time = (int) (System.currentTimeMillis() / 1000);
				found.add(m);
			}
		}
		if (!found.isEmpty()) {
			List<NotifyMsg> pending = cmtFound.get(dev);
			if (pending == null) {
				cmtFound.put(dev, found);
			} else {
				pending.addAll(found);
			}
			postEvent(CE_CMT_MSGS, dev, 0);
		}
	}

	/** The messages found by the queries and not fetched yet; null when none. */
	public static synchronized NotifyMsg[] ClGetCmtMsgArray(int dev) {
		List<NotifyMsg> pending = cmtFound.remove(dev);
		return pending == null ? null : pending.toArray(new NotifyMsg[pending.size()]);
	}

	// upgrade
	/** Checks each device of the user (or the one device) for a newer firmware: event 34 for each found. */
	public static synchronized void ClDevUpgradeCheck(int handle, int language) {
		Session s = sessions.get(handle);
		List<SessionDev> devs = new ArrayList<SessionDev>();
		if (s != null) {
			devs.addAll(s.devs);
		} else if (findSessionDev(handle) != null) {
			devs.add(findSessionDev(handle));
		}
		for (SessionDev sd : devs) {
			if (sd.dev != null && sd.dev.firmware != null && sd.obj_handles.length > 0) {
				postEvent(UE_DEV_UPGRADE_STATE, sd.obj_handles[0], 0);
			}
		}
	}

	/** The newer firmware of the device holding this object; null when there is none. */
	public static synchronized DevStateInfo ClGetDevStateInfo(int objHandle) {
		SessionDev sd = sessionDevByObject(objHandle);
		if (sd == null || sd.dev == null || sd.dev.firmware == null) {
			return null;
		}
		DevStateInfo fw = sd.dev.firmware, out = new DevStateInfo();
		out.soft_version = fw.soft_version;
		out.upgrade_version = fw.upgrade_version;
		out.new_version = fw.new_version;
		out.release_date = fw.release_date;
		out.release_desc = fw.release_desc;
		out.can_update = fw.can_update;
		return out;
	}

	/** The newest app version the world names (line "version"), or null. */
	public static synchronized SoftNewestVersionInfo ClUpdateGetNewestVersion() {
		return newest;
	}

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
						s.devs.get(s.devs.size() - 1).password = accountPwds.get(s.username + " " + sn);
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
			postCmtSummaries(s);
			if (ClEnvMonitorGetInfo(s.handle) != null) {
				postEvent(UE_ENV_MODIFY, s.handle, 0);
			}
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
		if (!s.is_login || w == null || devLoginErr(sd) != 0) {
			d.password = s.password;
			d.last_err = s.is_login ? devLoginErr(sd) : s.last_err;
			if (s.is_login && w != null) {
				d.sub_type = w.sub_type;	// the cloud knows the type of a device it could not log into
			}
			return d;
		}
		d.password = w.password;
		d.name = w.name;
		d.nickname = w.nickname;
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
		addEquipment(sd, d);

		if (w.air != null) {
			d.airPlug = airCopy(w.air, d.handle);
		} else if (w.sub_type == Slave.IJ_813) {
			d.aircleaner = (IaAirCleaner) applianceCopy(applianceState(w));
		} else if (w.sub_type == Slave.IJ_WATERHEATER && w.a9) {
			d.waterHeaterA9 = new IaWaterHeaterA9();
		} else if (w.sub_type == Slave.IJ_AIRHEATER && w.ycyt) {
			d.airHeaterYcyt = (IaAirHeaterYcyt) applianceCopy(applianceState(w));
		} else if (w.sub_type == Slave.IJ_BATHHEATER_AUPU) {
			d.bathHeaterAupu = (IaBathHeaterAupu) applianceCopy(applianceState(w));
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

	// ---------------------------------------------------------------- alarms, device messages, firmware

	static final int UE_DEV_UPGRADE_STATE = 34;
	static final int CE_CMT_MSGS = 501;
	static final int AE_ALARM_LOG_MODIFY = 502;
	static final int AE_ALARM_PUSH = 503;
	static final int CE_CMT_SUMMARY = 504;

	/** An alarm a device raises: already raised (time given), or a push S seconds after the start. */
	private static class WorldAlarm {
		int uuid, time, delay;
		String text;
		boolean raised;
	}

	/** By device handle: the next alarm uuid the app wants, and the queried messages not yet fetched. */
	private static Map<Integer, Integer> alarmExpect = new HashMap<Integer, Integer>();
	private static Map<Integer, List<NotifyMsg>> cmtFound = new HashMap<Integer, List<NotifyMsg>>();

	/** The device holding the object (its host slave or a slave) with this handle. */
	private static SessionDev sessionDevByObject(int objHandle) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				for (int h : sd.obj_handles) {
					if (h == objHandle) {
						return sd;
					}
				}
			}
		}
		return null;
	}

	/** Raises each push alarm when its time comes; devices expecting it get 503 and 502. */
	private static void schedulePushAlarms() {
		long start = SystemClock.uptimeMillis();
		final int now = (int) (System.currentTimeMillis() / 1000);
		Handler main = new Handler(Looper.getMainLooper());
		for (final WorldDev w : devices.values()) {
			for (final WorldAlarm a : w.alarms) {
				if (a.raised) {
					continue;
				}
				main.postAtTime(new Runnable() {
					public void run() {
						synchronized (CLibNative.class) {
							a.raised = true;
							a.time = now + a.delay;
							for (Session s : sessions.values()) {
								for (SessionDev sd : s.devs) {
									Integer next = alarmExpect.get(sd.handle);
									if (sd.dev == w && next != null && a.uuid >= next) {
										postEvent(AE_ALARM_PUSH, sd.handle, 0);
										postEvent(AE_ALARM_LOG_MODIFY, sd.handle, 0);
									}
								}
							}
						}
					}
				}, start + a.delay * 1000L);
			}
		}
	}

	/** After a login: event 504 for each device that holds messages. */
	private static void postCmtSummaries(Session s) {
		for (SessionDev sd : s.devs) {
			if (sd.dev != null && !sd.dev.msgs.isEmpty()) {
				postEvent(CE_CMT_SUMMARY, sd.handle, 0);
			}
		}
	}

	// ---------------------------------------------------------------- appliances

	/** The world's device behind a device handle of a logged-in user; null for any other handle. */
	private static WorldDev applianceDev(int devHandle) {
		SessionDev sd = loggedInDev(devHandle);
		return sd != null && sd.handle == devHandle ? sd.dev : null;
	}

	/**
	 * The appliance state a device of the world keeps (made on first use): sub_type 19 an
	 * IaAirCleaner, 53 an IaBathHeaterAupu, 50 with the flag ycyt an IaAirHeaterYcyt; else null.
	 */
	private static Object applianceState(WorldDev w) {
		if (w.appliance == null) {
			if (w.sub_type == Slave.IJ_813) w.appliance = new IaAirCleaner();
			else if (w.sub_type == Slave.IJ_BATHHEATER_AUPU) w.appliance = new IaBathHeaterAupu();
			else if (w.sub_type == Slave.IJ_AIRHEATER && w.ycyt) w.appliance = new IaAirHeaterYcyt();
		}
		return w.appliance;
	}

	/** The state of the appliance of this kind behind a device handle, or null. */
	private static Object appliance(int devHandle, Class<?> kind) {
		WorldDev w = applianceDev(devHandle);
		Object state = w == null ? null : applianceState(w);
		return kind.isInstance(state) ? state : null;
	}

	/**
	 * Answers an appliance command: an online device takes a valid value (the ok event, then 4,
	 * its information modified); an offline one, or a value out of range, gets the fail event.
	 */
	private static boolean takes(int devHandle, boolean valid, int ok, int fail) {
		boolean taken = valid && applianceDev(devHandle).online;
		postEvent(taken ? ok : fail, devHandle, 0);
		if (taken) {
			postEvent(UE_INFO_MODIFY, devHandle, 0);
		}
		return taken;
	}

	/** What a user gets of an appliance's state: a copy, as the library fills a fresh object. */
	private static Object applianceCopy(Object state) {
		if (state == null) {
			return null;
		}
		try {
			Object copy = state.getClass().getConstructor().newInstance();
			for (Field f : state.getClass().getFields()) {
				f.set(copy, f.get(state));
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets the fields named FIELD=VALUE (int or true/false) of a device's appliance state. */
	private static void applianceSet(WorldDev w, String[] fieldValues) {
		Object state = applianceState(w);
		try {
			for (String fv : fieldValues) {
				String[] kv = fv.split("=", 2);
				Field f = state.getClass().getField(kv[0]);
				f.set(state, f.getType() == boolean.class ? (Object) Boolean.valueOf(kv[1]) : (Object) Integer.valueOf(kv[1]));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("appliance " + w.sn + ": " + e);
		}
	}

	// ---- phone account: adding, deleting, logging into devices; IR equipment; weather

	static final int RS_BAD_PASSWORD = -7;
	static final int RS_EXIST = -8;
	static final int UE_MODIFY_PWD_OK = 5;
	static final int UE_MODIFY_PWD_FAILED = 6;
	static final int UE_MODIFY_NICKNAME_OK = 7;
	static final int UE_MODIFY_NICKNAME_FAILED = 8;
	static final int UE_ENV_MODIFY = 30;
	static final int SAE_SET_NICK_NAME_OK = 1214;
	static final int SAE_SET_NICK_NAME_FAILED = 1260;

	private static SoftNewestVersionInfo newest;
	private static Map<String, String> accountPwds = new HashMap<String, String>();	// "PHONE SN" -> password

	/** Posts the event after ms: the outcome of work the library does in the background (logging into an added device). */
	private static void postEventLater(final int event, final int obj_handle, long ms) {
		if (CLib.handler != null) {
			CLib.handler.postDelayed(new Runnable() {
				public void run() {
					postEvent(event, obj_handle, 0);
				}
			}, ms);
		}
	}

	/** Why the account cannot log into this device: 0, or a wrong serial or password. */
	private static int devLoginErr(SessionDev sd) {
		if (sd.dev == null) {
			return LERR_BAD_SN;
		}
		return sd.password == null || sd.password.equals(sd.dev.password) ? 0 : LERR_BAD_PASSWORD;
	}

	private static SessionDev sessionDevOf(Session s, long sn) {
		for (SessionDev sd : s.devs) {
			if (sd.sn == sn) {
				return sd;
			}
		}
		return null;
	}

	/**
	 * The session device with this handle (a device user's handle: that user's device), or (a serial)
	 * the one any user has added.
	 */
	private static SessionDev findSessionDev(long handleOrSn) {
		for (Session s : sessions.values()) {
			for (SessionDev sd : s.devs) {
				if (sd.handle == handleOrSn || sd.sn == handleOrSn || (s.handle == handleOrSn && !s.is_phone_user)) {
					return sd;
				}
			}
		}
		return null;
	}

	/** Appends the device's IR equipment to d.objs, bound to the handles of its IR slaves. */
	private static void addEquipment(SessionDev sd, DevInfo d) {
		List<Equipment> eqs = sd.dev.equipment;
		if (eqs.isEmpty()) {
			return;
		}
		if (sd.eq_handles == null) {
			sd.eq_handles = new int[eqs.size()];
			for (int i = 0; i < eqs.size(); i++) {
				sd.eq_handles[i] = next_handle++;
			}
		}
		Obj[] objs = new Obj[d.num_objs + eqs.size()];
		System.arraycopy(d.objs, 0, objs, 0, d.num_objs);
		for (int i = 0; i < eqs.size(); i++) {
			Equipment eq = new Equipment();
			eq.handle = sd.eq_handles[i];
			eq.name = eqs.get(i).name;
			eq.dev_type = eqs.get(i).dev_type;
			eq.infr_slave_handle = sd.obj_handles[1 + eqs.get(i).infr_slave_handle];
			eq.status = d.is_online ? 2 : 3;
			objs[d.num_objs + i] = eq;
		}
		d.idx_equipment = d.num_objs;
		d.num_equipment = eqs.size();
		d.objs = objs;
		d.num_objs = objs.length;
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
		SessionDev sd = loggedInDev(handle);
		return sd != null && sd.handle == handle && sd.dev.online && sd.dev.belter ? sd.dev : null;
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

	/** Step days from..to-1 of a step record as a record of their own, dated from days before it. */
	private static HealthMeasureData stepDays(HealthMeasureData d, int from, int to) {
		HealthMeasureData r = copyMeasure(d);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(d.mtime * 1000L);
		c.add(Calendar.DATE, -from);
		r.mtime = (int) (c.getTimeInMillis() / 1000);
		r.step = Arrays.copyOfRange(d.step, from, to);
		r.calorie = Arrays.copyOfRange(d.calorie, from, to);
		r.oxygen_step = Arrays.copyOfRange(d.oxygen_step, from, to);
		r.oxygen_calorie = Arrays.copyOfRange(d.oxygen_calorie, from, to);
		return r;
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

	// ---------------------------------------------------------------- air plug and reboot

	static final int RS_ERROR = -1;		// the device refused the request (it is offline)
	static final int AIR_MAX_PRICE = 2000;	// highest price an air plug takes, in hundredths
	static final long REBOOT_MS = 30000;	// a rebooted device is offline this long

	/** The device of a logged-in user with this device handle, when it is an air plug. */
	private static SessionDev airDev(int h) {
		SessionDev sd = loggedInDev(h);
		return sd != null && sd.handle == h && sd.dev.air != null ? sd : null;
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
	 * The next on and off timer of the enabled timers (week: bit 0 Sunday .. bit 6 Saturday, 0
	 * once): {on, off, now}, each in minutes from today's midnight; -1: none.
	 */
	private static int[] nextTimers(AirPlugTimerDetail[] timers) {
		Calendar c = Calendar.getInstance();
		int today = c.get(Calendar.DAY_OF_WEEK) - 1;
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		int[] next = { -1, -1, now };
		for (AirPlugTimerDetail t : timers) {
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
		return next;
	}

	/**
	 * Works out the next on and off timer of the air plug: on_effect / off_effect, and next_*_day
	 * (days from today), _hour, _min. Returns whether any of them changed.
	 */
	private static boolean airNext(AirPlug a) {
		int[] next = nextTimers(a.timers);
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
					postEvent(UE_INFO_MODIFY, s.handle, 0);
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

	// ---------------------------------------------------------------- cameras
	// Camera slaves (bound or not, in areas), their recording timers and the recordings on their
	// TF cards, kept by camera serial. Playback sends one frame a second (event 202, the world's
	// picture files in turn) with a second of sound (event 203, a tone).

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
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_WEEK) - 1;
		int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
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
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(last[0] * 1000L);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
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
		}, c, SystemClock.uptimeMillis() + 1000);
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
	private static void loadCamera(String[] t, File dir) throws ParseException {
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
							airPut(a, p[0], p[0].startsWith("month_") ? n : (Object) n[0]);
						}
					}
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
				} else if (f[0].equals("alarm")) {
					// alarm SN UUID TIME TEXT (TIME: epoch seconds, or +S: raised S seconds after the start)
					WorldAlarm a = new WorldAlarm();
					String[] t = line.split("\\s+", 5);
					a.uuid = Integer.parseInt(t[2]);
					a.delay = t[3].startsWith("+") ? Integer.parseInt(t[3].substring(1)) : -1;
					a.time = a.delay < 0 ? Integer.parseInt(t[3]) : 0;
					a.raised = a.delay < 0;
					a.text = t[4];
					devices.get(Long.parseLong(t[1])).alarms.add(a);
				} else if (f[0].equals("message")) {
					// message SN CMT_SN REPORT_ID TYPE FORMAT TITLE | DETAILS
					String[] t = line.split("\\s+", 7);
					String[] text = t[6].split("\\s*\\|\\s*", 2);
					NotifyMsg m = new NotifyMsg();
					m.sn = Long.parseLong(t[2]);
					m.report_id = Long.parseLong(t[3]);
					m.msg_type = Integer.parseInt(t[4]);
					m.msg_format = Integer.parseInt(t[5]);
					m.msg = text[0];
					m.url = text.length > 1 ? text[1] : "";
					devices.get(Long.parseLong(t[1])).msgs.add(m);
				} else if (f[0].equals("firmware")) {
					// firmware SN VERSION NEW_VERSION DATE DESCRIPTION
					String[] t = line.split("\\s+", 6);
					DevStateInfo fw = new DevStateInfo();
					fw.soft_version = t[2];
					fw.new_version = fw.upgrade_version = t[3];
					fw.release_date = t[4];
					fw.release_desc = t.length > 5 ? t[5] : "";
					fw.can_update = true;
					devices.get(Long.parseLong(t[1])).firmware = fw;
				} else if (f[0].equals("appliance")) {
					// appliance SN FIELD=VALUE...
					String[] t = line.split("\\s+");
					applianceSet(devices.get(Long.parseLong(t[1])), Arrays.copyOfRange(t, 2, t.length));
				} else if (f[0].equals("equipment")) {
					// equipment DEVICE_SN IR_SLAVE_SN DEV_TYPE NAME
					String[] t = line.split("\\s+", 5);
					WorldDev w = devices.get(Long.parseLong(t[1]));
					Equipment eq = new Equipment();
					eq.infr_slave_handle = -1;	// the device itself, unless its slave is named
					eq.dev_type = Integer.parseInt(t[3]);
					eq.name = t[4];
					for (int i = 0; i < w.slaves.size(); i++) {
						if (w.slaves.get(i).sn == Long.parseLong(t[2])) {
							eq.infr_slave_handle = i;
						}
					}
					w.equipment.add(eq);
				} else if (f[0].equals("weather")) {
					// weather SN CITY TEMPERATURE HUMIDITY WEATHER
					String[] t = line.split("\\s+", 6);
					EnvMonitorInfo e = new EnvMonitorInfo();
					e.city = t[2];
					e.temperature = Integer.parseInt(t[3]);
					e.humidity = Integer.parseInt(t[4]);
					e.weather = t[5];
					devices.get(Long.parseLong(t[1])).env = e;
				} else if (f[0].equals("devpwd")) {
					// devpwd PHONE SN PASSWORD
					accountPwds.put(f[1] + " " + f[2], f[3]);
				} else if (f[0].equals("version")) {
					// version VERSION TEXT
					newest = new SoftNewestVersionInfo();
					newest.android_newest_version = Float.parseFloat(f[1]);
					newest.desc_android_ch = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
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
					WorldDev w = devices.get(Long.parseLong(t[1]));
					AirPlugTimerDetail[] timers = w.air != null ? w.air.timers : w.plug_timers;
					AirPlugTimerDetail d = new AirPlugTimerDetail();
					d.id = timers.length + 1;
					d.hour = Integer.parseInt(t[2].split(":")[0]);
					d.minute = Integer.parseInt(t[2].split(":")[1]);
					d.week = Integer.parseInt(t[3]);
					d.onoff = t[4].equals("on");
					d.enable = t.length < 6 || !t[5].equals("disabled");
					timers = Arrays.copyOf(timers, d.id);
					timers[d.id - 1] = d;
					if (w.air != null) {
						w.air.timers = timers;
					} else {
						w.plug_timers = timers;
					}
				} else if (f[0].equals("area")) {
					// area DEVICE_SN NUMBER NAME
					String[] t = line.split("\\s+", 4);
					devices.get(Long.parseLong(t[1])).areas.add(new String[] { t[2], t[3] });
				} else if (f[0].equals("record") || f[0].equals("frames") || f[0].equals("vrt")) {
					loadCamera(f[0].equals("frames") ? line.split("\\s+") : f, new File(path).getAbsoluteFile().getParentFile());
				}
			}
			in.close();
		} catch (IOException | ParseException e) {
			System.err.println("CLibNative: cannot read world file " + path + ": " + e);
		}
	}
}
