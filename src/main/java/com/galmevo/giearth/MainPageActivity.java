package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;

/**
 * Main page of a device (gateway and other types without a page of their own); "handle" is the device. Plain screen (see PlainPageActivity).
 * A device with health support gets a title button that opens its family's health (HealthActivity).
 */
public class MainPageActivity extends PlainPageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final DevInfo dev = getIntent().getExtras() == null ? null : CLib.DevLookup(getIntent().getExtras().getInt("handle"));
		if (dev != null && dev.has_belter) {
			addTitleButton(R.drawable.health_man, new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(MainPageActivity.this, HealthActivity.class).putExtra("handle", dev.handle));
				}
			});
		}
	}

	@Override
	protected int getTitleRes() {
		return R.string.main_page_title;
	}
}
