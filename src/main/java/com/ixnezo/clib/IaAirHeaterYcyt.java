package com.ixnezo.clib;

import android.content.Context;

import com.galmevo.giearth.R;

/**
 * State of the YCYT oil heater (DevInfo.airHeaterYcyt, sub_type 50).
 */
public class IaAirHeaterYcyt {
	public boolean onoff;
	public int cur_temp;		//当前温度 ℃
	public int set_temp;		//设定温度 1..35℃，恒温模式下有效
	public int time_on;		//开机时: 多少分钟后关机
	public int time_off;		//关机时: 多少分钟后开机
	public int mode;		//1 舒适, 2 速热, 3 睡眠, 4 节能, 5 恒温
	public int gear;		//2 低, 3 中, 4 高

	/**
	 * Text of the mode, the same texts as the mode dialog; other values give the no-mode text.
	 */
	public String getModeDesp(Context cont) {
		String desp;
		switch (mode) {
		case 1:
			desp = cont.getString(R.string.appli_airheater_mode_comfot);
			break;
		case 2:
			desp = cont.getString(R.string.appli_airheater_mode_fasthot);
			break;
		case 3:
			desp = cont.getString(R.string.appli_airheater_mode_sleep);
			break;
		case 4:
			desp = cont.getString(R.string.appli_airheater_mode_save);
			break;
		case 5:
			desp = cont.getString(R.string.appli_airheater_mode_temper);
			break;
		default:
			desp = cont.getString(R.string.appli_airheater_mode_no);
			break;
		}
		return desp;
	}

	/**
	 * Image of the mode; other values give the plain heater image.
	 */
	public int getModeImg() {
		int image;
		switch (mode) {
		case 1:
			image = R.drawable.appli_air_heater_comfort;
			break;
		case 2:
			image = R.drawable.appli_air_heater_quick;
			break;
		case 3:
			image = R.drawable.appli_air_heater_sleep;
			break;
		case 4:
			image = R.drawable.appli_air_heater_save;
			break;
		case 5:
			image = R.drawable.appli_air_heater_temper;
			break;
		default:
			image = R.drawable.appli_heater;
			break;
		}
		return image;
	}

	/**
	 * Text of the gear, the same texts as the gear dialog; an unknown gear gives the placeholder
	 * text.
	 */
	public String getGearDesp(Context cont) {
		String desp;
		switch (gear) {
		case 2:
			desp = cont.getString(R.string.appli_low);
			break;
		case 3:
			desp = cont.getString(R.string.appli_mid);
			break;
		case 4:
			desp = cont.getString(R.string.appli_hi);
			break;
		default:
			desp = cont.getString(R.string.appli_aircleaner_center_desp_defualt);
			break;
		}
		return desp;
	}
}
