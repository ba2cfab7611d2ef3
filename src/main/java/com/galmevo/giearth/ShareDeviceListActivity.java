package com.galmevo.giearth;

/**
 * Accounts a device is shared with: "title" is the device, "data" the accounts. Plain screen (see PlainPageActivity).
 */
public class ShareDeviceListActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.share_device;
	}
}
