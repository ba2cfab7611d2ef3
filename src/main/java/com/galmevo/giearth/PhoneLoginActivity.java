package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.view.AlertToast;

/**
 * Phone-number login. The fields may be prefilled from the "username" (a String, or a long serial)
 * and "password" extras. CLib.ClUserLogin starts the login; event 3 for that user saves it as the
 * current user and goes on through SplashActivity, which routes a logged-in user; event 11 shows
 * the reason in last_err and drops the user, so that a retry starts afresh.
 */
public class PhoneLoginActivity extends BaseActivity {

	@ViewInject(R.id.EditText_device_login_username)
	EditText edt_username;
	@ViewInject(R.id.EditText_device_login_pwd)
	EditText edt_password;

	/** Handle of the user whose login is pending; 0 means none. */
	private int login_handle = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_phone_login);
		setTitle(getString(R.string.phone_login_title));

		Bundle Extras = getIntent().getExtras();
		if (Extras != null) {
			if (Extras.get("username") != null) {
				edt_username.setText(String.valueOf(Extras.get("username")));
			}
			if (Extras.getString("password") != null) {
				edt_password.setText(Extras.getString("password"));
			}
		}
	}

	@OnClick(R.id.Button_device_login_login)
	public void onClickLogin(View v) {
		if (login_handle != 0) {
			AlertToast.showAlert(this, getString(R.string.handling));
			return;
		}
		String username = edt_username.getText().toString().replaceAll(" ", "");
		String password = edt_password.getText().toString().replaceAll(" ", "");
		if (username.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_phone_input_num));
		} else if (password.length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.info_phone_input_pwd));
		} else {
			UserInfo u = new UserInfo();
			int ret = CLib.ClUserLogin(u, username, password, 1);
			if (ret == 0) {
				CLib.AddUser(u);
				login_handle = u.UserHandle;
			} else {
				CLib.showRSErro(this, ret);
			}
		}
	}

	@Override
	protected void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		if (login_handle == 0 || obj_handle != login_handle) {
			return;
		}
		UserInfo user = CLib.UserLookup(obj_handle);
		switch (event) {
		case 3:
			login_handle = 0;
			SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());
			// Splash finds the saved user logged in and opens its first page.
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			break;
		case 11:
			login_handle = 0;
			showLoginErr(user.last_err);
			CLib.ClUserLogout(obj_handle);
			CLib.removeUserByUserHandle(obj_handle);
			break;
		default:
			break;
		}
	}

	/** The reason of a failed login, from UserInfo.last_err. */
	private void showLoginErr(int last_err) {
		int msg;
		switch (last_err) {
		case 3:
			msg = R.string.sys_dev_err_pwd;
			break;
		case 4:
			msg = R.string.sys_dev_err_phone;
			break;
		case 8:
			msg = R.string.sys_dev_net_err;
			break;
		case 9:
			msg = R.string.sys_dev_server_busy;
			break;
		default:
			msg = R.string.sys_login_err;
			break;
		}
		AlertToast.showAlert(this, getString(msg));
	}
}
