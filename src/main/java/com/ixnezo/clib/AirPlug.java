/*
 * Holds the last known state of one air plug (mode, temperature, wind, power, room temperature,
 * tariff periods and prices, monthly usage, timers and smart-control settings) and sends control
 * requests to CLib using the handle field. Each control method passes handle and its arguments to
 * one CLib call and returns that call's int unchanged. The mode, temperature, wind, wind-direction
 * and power controls play a sound first. Two helpers build money values and time-range strings
 * from the stored fields, and a static login method registers or re-logs a device user.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.PlayVoiceUtil;
import com.galmevo.giearth.R;

public class AirPlug {

	/**
	 * Event codes lie in 1200 to 1299: success codes are SAE_BEGIN plus 1 to 15, and failure codes
	 * are SAE_BEGIN plus 50 to 61.
	 */
	public static final short SAE_BEGIN = 1200;
	public static final short SAE_INFO_MODIFY = (SAE_BEGIN + 1);
	public static final short SAE_MODIFY_TIMER_OK = (SAE_BEGIN + 3);
	public static final short SAE_MODIFY_PRICE_OK = (SAE_BEGIN + 4);
	public static final short SAE_MODIFY_PERIOD_OK = (SAE_BEGIN + 5);
	public static final short SAE_CTRL_LED_OK = (SAE_BEGIN + 6);
	public static final short SAE_DEL_TIMER_OK = (SAE_BEGIN + 7);
	public static final short SAE_SMART_CTRL_OK = (SAE_BEGIN + 8);
	public static final short SAE_CODE_MATCH_DEV_READY_OK = (SAE_BEGIN + 9);
	public static final short SAE_CODE_MATCH_DEV_RECV_CODE = (SAE_BEGIN + 10);
	public static final short SAE_CODE_MATCH_STAT_MODIFY = (SAE_BEGIN + 11);
	public static final short SAE_CODE_MATCH_STOP_OK = (SAE_BEGIN + 12);
	public static final short SAE_CODE_MATCH_OK = (SAE_BEGIN + 13);
	public static final short SAE_SET_NICK_NAME_OK = (SAE_BEGIN + 14);
	public static final short SAE_DEV_POWER_NOTIFY = (SAE_BEGIN + 15);
	/**
	 * Declared out of order, but its value 1202 fills the gap between SAE_INFO_MODIFY (1201) and
	 * SAE_MODIFY_TIMER_OK (1203).
	 */
	public static final short SAE_AIR_CTRL_OK = (SAE_BEGIN + 2);
	public static final short SAE_END = 1299;

	public static final short SAE_MODIFY_TIMER_FAILED = (SAE_BEGIN + 50);
	public static final short SAE_AIR_CTRL_FAILED = (SAE_BEGIN + 51);
	public static final short SAE_MODIFY_PRICE_FAILED = (SAE_BEGIN + 52);
	public static final short SAE_MODIFY_PERIOD_FAILED = (SAE_BEGIN + 53);
	public static final short SAE_CTRL_LED_FAILED = (SAE_BEGIN + 54);
	public static final short SAE_DEL_TIMER_FAILED = (SAE_BEGIN + 55);
	public static final short SAE_SMART_CTRL_FAILED = (SAE_BEGIN + 56);
	public static final short SAE_CODE_MATCH_START_FAILED = (SAE_BEGIN + 57);
	public static final short SAE_CODE_MATCH_STOP_FAILED = (SAE_BEGIN + 58);
	public static final short SAE_CODE_MATCH_FAILED = (SAE_BEGIN + 59);
	public static final short SAE_SET_NICK_NAME_FAILED = (SAE_BEGIN + 60);
	public static final short SAE_AIR_CTRL_NOT_MATCH = (SAE_BEGIN + 61);
	
	public final static byte CL_AC_MODE_AUTO = 0;
	public final static byte CL_AC_MODE_COLD = 1;
	public final static byte CL_AC_MODE_AREFACTION = 2;
	public final static byte CL_AC_MODE_WIND = 3;
	public final static byte CL_AC_MODE_HOT = 4;
	
	public final static byte CL_AC_DIR_AUTO = 0;//自动
	public final static byte CL_AC_DIR_1 = 1;
	public final static byte CL_AC_DIR_2 = 2;
	public final static byte CL_AC_DIR_3 = 3;
	
	public final static byte CL_AC_WIND_AUTO = 0;//自动
	public final static byte CL_AC_WIND_HIGH = 1;//高
	public final static byte CL_AC_WIND_MIDD = 2;//中
	public final static byte CL_AC_WIND_LOW = 3;//低
	
	/**
	 * Bounds of 16 to 30 degrees; SaAirCtrlTemp does not check its argument against them.
	 */
	public final static byte AIRPLUG_TEMPER_MAX = 30;//最大支持温度
	public final static byte AIRPLUG_TEMPER_LOW = 16;//最小支持温度
	
	
	/**
	 * Selector shared by getElecValueByMonth and get_price.
	 */
	public final static byte ELECTRIC_TOTAL = 0;//总用电量
	public final static byte ELECTRIC_PEAK = 1;//峰时用电量
	public final static byte ELECTRIC_VALLEY = 2;//谷时用电量

	/**
	 * Passed to every CLib call that an instance method makes, so it must be set before any
	 * control method is used.
	 */
	public int handle;
	public int mode;
	public int temp;
	public int wind;
	public int wind_direct;
	public int cur_power;
	public int room_temp;
	public boolean onoff;
	public boolean air_led_on_off;
	
	
	/**
	 * These values count minutes from midnight; get_time_str turns 480 into 8:00.
	 */
	public int peak_begin_minute;//高峰时段开始时间
	public int peak_last_minute;//高峰时段持续时长
	public int valley_begin_minute;//低峰时段开始时间
	public int valley_last_minute;//低峰时段持续时长
	public int on_minute;//每天开机时间
	public int off_minute;//每天关机时间
	public int timer_count;
	/**
	 * Indexed by month; get_price drops the last two digits of each entry before pricing it.
	 */
	public int[] month_normal;
	public int[] month_peak;
	public int[] month_valley;
	public int peak_price;
	public int valley_price;
	public int flat_price;
	public int flat_begin_minute;
	public int flat_last_minute;
	public boolean on_effect;
	public boolean off_effect;
	public int next_on_day;
	public int next_on_hour;
	public int next_on_min;
	public int next_off_day;
	public int next_off_hour;
	public int next_off_min;
	public AirPlugTimerDetail[] timers;

	//智能控制
	public boolean smart_on_enable;
	public boolean smart_off_enable;
	public boolean smart_sleep_enable;
	public AirPlugSmartOn smart_on_info;
	public AirPlugSmartOff smart_off_info;
	public AirPlugSmartSleep smart_sleep_info;
	
	/**
	 * A month above 12 returns 0 without reading the arrays. Any type other than peak or valley,
	 * including ELECTRIC_TOTAL, reads month_normal.
	 */
	public int getElecValueByMonth(int type, int month)
	{
		if (month > 12) {
			return 0;
		}
		
		if (type == ELECTRIC_PEAK) {
			return month_peak[month];
		}
		if (type == ELECTRIC_VALLEY) {
			return month_valley[month];
		}
		return month_normal[month];
	}
	

	public int StartCodeMatch(boolean ismatch_all, int timeOut)
	{
		int ret = CLib.ClStartCodeMatch(this.handle, ismatch_all, timeOut);
		return ret;
	}
	
	public int StopCodeMatch()
	{
		return CLib.ClStopCodeMatch(this.handle);
	}
	
	public CodeMatchState GetCodeMatchState()
	{
    	return CLib.ClGetCodeMatchState(this.handle);
	}
	
	/**
	 * The on or off sound plays before the command is sent, so it is heard even when the call
	 * fails. The handle is printed in hex and user info is dumped before sending.
	 */
	public int SaAirCtrlPower(Context context, boolean onoff)
	{
		if (onoff)
			PlayVoiceUtil.PlayVoice(context, 100, R.raw.air_power_on);
		else
			PlayVoiceUtil.PlayVoice(context, 100, R.raw.air_power_off);
		System.out.println("---airplug----handle: "+Integer.toHexString(this.handle));
		CLib.dumpAllUserInfo();
		int ret = CLib.ClSaAirCtrlPower(this.handle, onoff);
		return ret;
	}
	/**
	 * The mode, temperature, wind and direction controls play air_opt and forward the byte
	 * unchecked.
	 */
	public int SaAirCtrlMode(Context context,byte mode)
	{
		PlayVoiceUtil.PlayVoice(context, 100, R.raw.air_opt);
		int ret =  CLib.ClSaAirCtrlMode(this.handle, mode);
		return ret;
	}

	public int SaAirCtrlTemp(Context context,byte temp)
	{
		PlayVoiceUtil.PlayVoice(context, 100, R.raw.air_opt);
		int ret = CLib.ClSaAirCtrlTemp(this.handle, temp);
		return ret;
	}
	public int SaAirCtrlWind(Context context,byte wind)
	{
		PlayVoiceUtil.PlayVoice(context, 100, R.raw.air_opt);
		int ret = CLib.ClSaAirCtrlWind(this.handle, wind);
		return ret;
	}
	public int SaAirCtrlWindDirect(Context context,byte wind_direct)
	{
		PlayVoiceUtil.PlayVoice(context, 100, R.raw.air_opt);
		int ret = CLib.ClSaAirCtrlWindDirect(handle, wind_direct);
		return ret;
	}
	
	/**
	 * The LED, tariff, timer and smart-control setters below play no sound.
	 */
	public int SaAirCtrlLedPower(boolean onoff)
	{
		int ret = CLib.ClSaAirCtrlLedPower(handle, onoff);
		return ret;
	}
	
	public int SaAirSetPeakTime(short beginTime, short peak_lastTime)
	{
		int ret = CLib.ClSaAirSetPeakTime(handle, beginTime, peak_lastTime);
		return ret;
	}

	public int SaAirSetValleyTime(short beginTime, short valley_lastTime)
	{
		int ret = CLib.ClSaAirSetValleyTime(handle, beginTime, valley_lastTime);
		return ret;
	}

	public int SaAirSetPeakPrice(int price)
	{
		int ret = CLib.ClSaAirSetPeakPrice(handle, price);
		return ret;
	}
	public int SaAirSetValleyPrice(int price)
	{
		int ret = CLib.ClSaAirSetValleyPrice(handle, price);
		return ret;
	}
	public int SaAirSetNormalPrice(int price)
	{
		int ret = CLib.ClSaAirSetNormalPrice(handle, price);
		return ret;
	}
	
	public int SaAirModifyTimer(AirPlugTimerDetail ptimer)
	{
		int ret = CLib.ClSaAirModifyTimer(handle, ptimer);
		return ret;
	}
	
	public int SaAirDeleteTimer(byte timerID)
	{
		int ret = CLib.ClSaAirDeleteTimer(handle, timerID);
		return ret;
	}

	public int SaAirSetSmartPowerON(boolean onoff)
	{
		int ret = CLib.ClSaAirSetSmartPowerON(handle, onoff);
		return ret;
	}

	public int SaAirSetSmartPowerOFF(boolean onoff)
	{
		int ret = CLib.ClSaAirSetSmartPowerOFF(handle, onoff);
		return ret;
	}
	
	public int SaAirSetSmartSleep(boolean onoff)
	{
		int ret = CLib.ClSaAirSetSmartSleep(handle, onoff);
		return ret;
	}

	public int SaAirSetSmartPowerONDetail(AirPlugSmartOn info)
	{
		int ret = CLib.ClSaAirSetSmartOnDetail(handle, info);
		return ret;
	}
	
	public int SaAirSetSmartPowerOFFDetail(AirPlugSmartOff info)
	{
		int ret = CLib.ClSaAirSetSmartPowerOFFDetail(handle, info);
		return ret;
	}
	
	public int SaAirSetSmartSleepDetail(AirPlugSmartSleep info)
	{
		int ret = CLib.ClSaAirSetSmartSleepDetail(handle, info);
		return ret;
	}
	
	public int RefreshAirPlugTimer()
	{
		int ret = CLib.ClRefreshAirPlugTimer(handle);
		return ret;
	}

	/**
	 * A month outside month_peak's bounds returns 0. Integer division truncates at each step. For
	 * example, peak usage 1234 gives 12, and peak_price 55 gives 55*12/10 = 66. With no valley
	 * usage, ELECTRIC_TOTAL yields 66/100 = 0.66. An unknown query_type returns 0.
	 */
	public float get_price(int month, int query_type)
	{
		float price = 0;
		if (month < 0 || month >= month_peak.length)
			return 0;
		int peak_num = month_peak[month]/100;
		int valley_num = month_valley[month]/100;
		int peak_money = peak_price * peak_num / 10;
		int valley_money = valley_price * valley_num / 10;
		if (query_type == ELECTRIC_TOTAL) {//查询总电量
			price = peak_money + valley_money;
		}else if (query_type == ELECTRIC_PEAK) {
			price = peak_money;
		}else if (query_type == ELECTRIC_VALLEY) {
			price = valley_money;
		}
		// Divides in float, so cents survive even though the money values above are ints.
		price /= 100;
		return price;
	}

	/**
	 * For example, a begin of 1380 and a duration of 120 end at minute 1500. That is hour 25,
	 * wrapped to 1, so the result is "23:00~1:00". Minutes get a leading zero; hours do not.
	 */
	public String get_time_str(boolean peak)
	{
		int time_begin = peak_begin_minute;
		int time_last = peak_last_minute;
		if (!peak) {
			time_begin = valley_begin_minute;
			time_last = valley_last_minute;
		}
		int h_time_begin = time_begin/60;
		int m_time_begin = time_begin%60;
		int h_time_end = (time_begin + time_last)/60;
		int m_time_end = (time_begin + time_last)%60;
		
		String strm_begin = ""+m_time_begin;
		String strm_end = ""+m_time_end;
		
		// Subtracts 24 only once, which covers ends up to 47:59.
		if (h_time_end >=24) {
			h_time_end -= 24;
		}
		if (h_time_begin >=24) {
			h_time_begin -= 24;
		}
		if (m_time_begin < 10) {
			strm_begin = "0"+m_time_begin;
		}
		if (m_time_end < 10) {
			strm_end = "0"+m_time_end;
		}
		return h_time_begin +":"+ strm_begin + "~" + h_time_end +":"+ strm_end;
	}
	
	/**
	 * Reuses a user already known by serial number. Otherwise it logs in a new UserInfo and adds
	 * it only when the login returns 0. Nothing is returned, so callers cannot see whether the
	 * login failed.
	 */
	public static void AirPlugLogin(long dev_sn, String dev_sn_pwd,boolean sync)
	{
		UserInfo user = CLib.UserLookupBySn(dev_sn);
		int ret;
		System.out.println("---------user: "+user);
		if (user == null) {
			user = new UserInfo();
			ret = CLib.ClUserLogin(user, MyUtils.FormatSn(dev_sn), dev_sn_pwd, 1);
			System.out.println("---------ret: "+ret);
			if (ret == 0) {
				CLib.AddUser(user);
			}
		} else {
			if (sync) {
				// A relogin happens only on sync, and only when the first device exists and
				// reports offline.
				if (user.dev != null && user.dev[0] != null && !user.dev[0].is_online) {
					CLib.ClUserRelogin(user.UserHandle);
				}
			}
		}
	}
}
