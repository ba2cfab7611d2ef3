/*
 * Collects a phone number and, once onClickNext accepts it, hands it to the login screen as the
 * "username" extra. This screen does no login of its own.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.view.AlertToast;

/**
 * Phone-number field; "next" opens PhoneLoginActivity with that number as its "username".
 */
public class PhoneInputNumActivity extends BaseActivity {

	@ViewInject(R.id.edit_phone_input_num)
	EditText edt_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_input_num);
		setTitle(getString(R.string.phone_input_num_title));
	}

	@OnClick(R.id.btn_phone_input_next)
	public void onClickNext(View v) {
		// Spaces are stripped before any check, so "12 34 56" is validated and passed on as
		// "123456".
		String phone = edt_phone.getText().toString().replaceAll(" ", "");
		// Empty input gets its own prompt before the format check. Only a number that
		// MyUtils.isPhoneNumber accepts opens the login screen.
		if (phone.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_phone_input_num));
		} else if (!MyUtils.isPhoneNumber(phone)) {
			AlertToast.showAlert(this, getString(R.string.sys_dev_err_phone));
		} else {
			Intent intent = new Intent(this, PhoneLoginActivity.class);
			intent.putExtra("username", phone);
			startActivity(intent);
		}
	}
}
