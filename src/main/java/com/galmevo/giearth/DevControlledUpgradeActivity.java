package com.galmevo.giearth;

/**
 * Firmware upgrade of a device; "dev_upgrade_handle" is the device. Plain screen (see PlainPageActivity).
 */
public class DevControlledUpgradeActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.dev_firmware_upgrade;
	}
}
