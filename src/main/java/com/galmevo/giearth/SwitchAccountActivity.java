package com.galmevo.giearth;

import android.os.Bundle;

/**
 * Account switch: the phone login, prefilled from the "username"/"password" extras.
 */
public class SwitchAccountActivity extends PhoneLoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.switch_account));
	}
}
