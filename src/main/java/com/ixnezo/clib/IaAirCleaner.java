package com.ixnezo.clib;

import android.content.Context;

import com.galmevo.giearth.R;

/**
 * State of an air cleaner reached over UDP (DevInfo.aircleaner, sub_type 19).
 */
public class IaAirCleaner {
	public boolean onoff;
	public int pm25;
	public int power;		//当前功率 W
	public int timer;		//定时分钟数，0 表示无定时
	public int temp;		//0.1℃
	public int rh;			//湿度 %
	public int speed;		//风速 1 低, 2 中, 3 高, 4 最高
	public int work_mode;		//1 自动, 2 手动, 3 睡眠
	public boolean ultra;		//紫外线
	public boolean anion;		//负离子

	/**
	 * Text of the fan speed; an unknown speed gives the placeholder text.
	 */
	public String getSpeedDesp(Context cont) {
		String desp;
		switch (speed) {
		case 1:
			desp = cont.getString(R.string.appli_low);
			break;
		case 2:
			desp = cont.getString(R.string.appli_mid);
			break;
		case 3:
			desp = cont.getString(R.string.appli_hi);
			break;
		case 4:
			desp = cont.getString(R.string.appli_hiest);
			break;
		default:
			desp = cont.getString(R.string.appli_aircleaner_center_desp_defualt);
			break;
		}
		return desp;
	}

	/**
	 * Text of the work mode, the same texts as the mode dialog; an unknown mode gives the
	 * placeholder text.
	 */
	public String getModeDesp(Context cont) {
		String desp;
		switch (work_mode) {
		case 1:
			desp = cont.getString(R.string.appli_mode_auto);
			break;
		case 2:
			desp = cont.getString(R.string.appli_mode_manual);
			break;
		case 3:
			desp = cont.getString(R.string.appli_mode_sleep);
			break;
		default:
			desp = cont.getString(R.string.appli_aircleaner_center_desp_defualt);
			break;
		}
		return desp;
	}
}
