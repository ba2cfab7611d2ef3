package com.galmevo.giearth;

/**
 * Password change of a phone account; "handle" is the phone user. Plain screen (see PlainPageActivity).
 */
public class PhoneChangePwdActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.phone_more_modpwd;
	}
}
