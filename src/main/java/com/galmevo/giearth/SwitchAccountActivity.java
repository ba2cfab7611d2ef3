package com.galmevo.giearth;

import android.os.Bundle;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;

/**
 * Account switch: the phone login, prefilled from the "username"/"password" extras. The user that the
 * "handle" extra names (a device screen's or list's exit) is logged out first.
 */
public class SwitchAccountActivity extends PhoneLoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.switch_account));
		UserInfo user = CLib.UserLookup(getIntent().getIntExtra("handle", 0));
		if (user != null) {
			CLib.ClUserLogout(user.UserHandle);
			CLib.removeUserByUserHandle(user.UserHandle);
		}
	}
}
