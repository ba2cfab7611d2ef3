package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the activity named by the "class" extra (a full class name) with the other extras, and
 * closes. ActivityManagement keeps it out of LastActivityName and finishOtherActivity.
 */
public class BridgeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle Extras = getIntent().getExtras();
		Intent intent = new Intent();
		intent.setClassName(this, Extras.getString("class"));
		Extras.remove("class");
		intent.putExtras(Extras);
		startActivity(intent);
		finish();
	}
}
