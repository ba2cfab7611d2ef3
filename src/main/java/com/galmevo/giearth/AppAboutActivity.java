package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * About page; "handle" is the device, slave or phone user it was opened from, "phone_num" the phone account. Plain screen (see PlainPageActivity),
 * with an entry that opens the declaration (PhoneAppDeclareActivity).
 */
public class AppAboutActivity extends PlainPageActivity {

	@Override
	protected int getTitleRes() {
		return R.string.sys_settings_about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View declare = getLayout(R.layout.app_about_declare);
		((ViewGroup) txt_target.getParent()).addView(declare);
		declare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AppAboutActivity.this, PhoneAppDeclareActivity.class));
			}
		});
	}
}
