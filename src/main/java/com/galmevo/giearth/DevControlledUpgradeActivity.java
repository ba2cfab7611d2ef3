/*
 * Shows the pending firmware upgrade of one device as a single text block on the plain page
 * layout. onCreate takes the device handle from the extras, looks up the device through CLib and
 * its upgrade state through dUpgradeInfo, then writes five lines: the device name, the current
 * version, the new version, the release date and the description.
 */
package com.galmevo.giearth;

import android.os.Bundle;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.DevStateInfo;

/**
 * The pending firmware upgrade of device "dev_upgrade_handle", as DevUpgradeInfo keeps it: the
 * current and the new version, its date and what it changes.
 */
public class DevControlledUpgradeActivity extends BaseActivity {

	@ViewInject(R.id.txt_plain_page_target)
	TextView txt_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_plain);
		setTitle(getString(R.string.dev_firmware_upgrade));
		Bundle Extras = getIntent().getExtras();
		// A missing bundle or key gives handle 0, and CLib.DevLookup returns null for 0. The page
		// then falls through to the unknown-device text.
		int dev_handle = Extras == null ? 0 : Extras.getInt("dev_upgrade_handle", 0);
		DevInfo dev = CLib.DevLookup(dev_handle);
		DevStateInfo info = dUpgradeInfo.getUpgradeDevInfo(dev_handle);
		// Both lookups must succeed. If either is null, only the unknown-device message is shown,
		// and the details below, which read both objects, are skipped.
		if (dev == null || info == null) {
			txt_info.setText(getString(R.string.upgrade_unknown_dev));
			return;
		}
		txt_info.setText(getString(R.string.sys_dev_nickname) + dev.getShowNickorName() + "\n"
				+ getString(R.string.version_num, info.soft_version) + "\n"
				+ getString(R.string.lowerversion, info.new_version) + "\n"
				+ getString(R.string.release_date, info.release_date) + "\n"
				+ getString(R.string.lowerversion_desp) + " " + info.release_desc);
	}
}
