package com.ixnezo.clib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galmevo.giearth.AppliAirCleanerActivity;
import com.galmevo.giearth.AppliAirHeaterActivity;
import com.galmevo.giearth.AppliBathHeaterAUPUActivity;
import com.galmevo.giearth.AppliEletricFanActivity;
import com.galmevo.giearth.R;

/**
 * An appliance a device controls (DevInfo.objs[idx_equipment, +num_equipment)). The types 50..53
 * are the appliances driven through an IR slave (infr_slave_handle), numbered as Slave.IJ_*.
 */
public class Equipment extends Obj {
	public int dev_type;
	public int infr_slave_handle;	//发送红外的从设备句柄

	/**
	 * Image of an equipment type; types without an image of their own get the unknown-device
	 * image.
	 */
	public static int getEqImg(int dev_type) {
		int image;
		switch (dev_type) {
		case Slave.IJ_AIRHEATER:
			image = R.drawable.dev_ia_heater;
			break;
		case Slave.IJ_AIRCLEANER:
			image = R.drawable.dev_ia_aircleaner;
			break;
		case Slave.IJ_ELECTRICFAN:
			image = R.drawable.dev_ia_fan;
			break;
		case Slave.IJ_BATHHEATER_AUPU:
			image = R.drawable.dev_ia_bathheater;
			break;
		default:
			image = R.drawable.device_unknown;
			break;
		}
		return image;
	}

	/**
	 * Opens the control screen of eq's type for the device dev_handle, as the device list does
	 * for these types; other types open nothing. ctx need not be an Activity, so the screen is
	 * started as a new task.
	 */
	public void onClickEquipment(int dev_handle, Equipment eq, Context ctx) {
		Class<?> page;
		switch (eq.dev_type) {
		case Slave.IJ_AIRHEATER:
			page = AppliAirHeaterActivity.class;
			break;
		case Slave.IJ_AIRCLEANER:
			page = AppliAirCleanerActivity.class;
			break;
		case Slave.IJ_ELECTRICFAN:
			page = AppliEletricFanActivity.class;
			break;
		case Slave.IJ_BATHHEATER_AUPU:
			page = AppliBathHeaterAUPUActivity.class;
			break;
		default:
			return;
		}
		Intent intent = new Intent(ctx, page);
		Bundle extras = new Bundle();
		extras.putInt("handle", dev_handle);
		intent.putExtras(extras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
