/*
 * Opens SmartConfigActivity from the given activity, passing the config page type and the device
 * sub-type filter as int extras under the keys configType and subtype. The target must read the
 * extras by those same names.
 */
package com.ixnezo.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmevo.giearth.SmartConfigActivity;

/**
 * UI辅助工具类，用于Android中的一些UI逻辑。
 */
public class UIHelper {
	/**
	 * 以Bundle方式为SmartConfigActivity传入参数
	 * @param activity Activity上下文对象
	 * @param configType 控制界面类型
	 * @param filterDevSubType 设备子类型, 取值请参考{@link com.ixnezo.clib.Slave#IJ_001 Slave.IJ_xxx}。
	 */
	public static void showSmartConfigControlPage(Activity activity, int configType, int filterDevSubType) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("configType", configType);
		b.putInt("subtype", filterDevSubType);
		intent.putExtras(b);
		intent.setClass(activity, SmartConfigActivity.class);
		activity.startActivity(intent);
	}
}
