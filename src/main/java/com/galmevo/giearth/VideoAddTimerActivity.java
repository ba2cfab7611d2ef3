/*
 * Builds one VrtItem from the form, sends it with ClVideoRecTimerModify and closes the screen on
 * success. onCreate picks the mode from "action": edit (2) fills the fields from the extras, and
 * anything else fills defaults through Timer.setDefault. The bundle is kept in a field because
 * onClickSave reads the edit-only values from it again. The repeat days live as text in text_week,
 * which TimeUtils converts to and from booleans and into the week value on save.
 */
package com.galmevo.giearth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.VrtItem;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.view.AlertToast;

/**
 * Adds (action 1) or edits (action 2) a recording timer of the camera "slave_handle": name, start
 * "H:MM", duration "HH:MM" and repeat days; saved with ClVideoRecTimerModify. VideoTimerListActivity
 * opens it with "num" (the timers it has) to add, or with the timer's fields to edit.
 */
public class VideoAddTimerActivity extends BaseActivity {
	@ViewInject(R.id.edit_video_timer_name)
	private EditText text_name;
	@ViewInject(R.id.edit_video_timer_start)
	private EditText text_start;
	@ViewInject(R.id.edit_video_timer_last)
	private EditText text_last;
	@ViewInject(R.id.text_timer_desp4)
	private TextView text_week;

	private int slave_handle;
	private int action;
	/**
	 * The intent extras. They are replaced by an empty Bundle when absent, so every later get
	 * returns its default instead of failing on null.
	 */
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_add_timer);
		bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		slave_handle = bundle.getInt("slave_handle");
		action = bundle.getInt("action");
		// Any action other than 2, including a missing one that reads as 0, is handled as an add.
		if (action == 2) {
			setTitle(getString(R.string.edit_timer_title));
			text_name.setText(bundle.getString("name"));
			text_start.setText(bundle.getString("startTime"));
			text_last.setText(bundle.getString("last"));
			text_week.setText(bundle.getString("despWeek"));
		} else {
			setTitle(getString(R.string.plug_time_add));
			// setDefault gets one more than "num", the count the list passed in. Three timers give
			// 4, and a missing "num" gives 1.
			Timer.setDefault(this, text_name, text_start, text_last, text_week, bundle.getInt("num") + 1);
		}
	}

	public void onClickSelectDays(View v) {
		// The checked array is decoded from the current text, and the dialog toggles its entries
		// in order from Monday to Sunday. Changes reach text_week only when OK is pressed, so
		// Cancel leaves the days as they were.
		final boolean[] isChecked = TimeUtils.weekStrToBoolean(text_week.getText().toString(), getBaseContext());
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.timer_desp_repeat))
				.setMultiChoiceItems(new String[] { getString(R.string.timer_week_mon2),
						getString(R.string.timer_week_tues2), getString(R.string.timer_week_wed2),
						getString(R.string.timer_week_thur2), getString(R.string.timer_week_fri2),
						getString(R.string.timer_week_sat2), getString(R.string.timer_week_sun2) }, isChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean checked) {
								isChecked[which] = checked;
							}
						})
				.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						text_week.setText(TimeUtils.weekBooleanToStr(isChecked, getBaseContext()));
					}
				})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();
	}

	@OnClick(R.id.btn_sceneedit_save)
	public void onClickSave(View v) {
		VrtItem item = new VrtItem();
		try {
			// A start of "7:05" gives hour 7 and minute 5. A duration of "01:30" gives 1*60+30 =
			// 90 minutes.
			String[] start = text_start.getText().toString().trim().split(":");
			String[] last = text_last.getText().toString().trim().split(":");
			item.hour = Integer.parseInt(start[0]);
			item.minute = Integer.parseInt(start[1]);
			item.last = Integer.parseInt(last[0]) * 60 + Integer.parseInt(last[1]);
		} catch (RuntimeException e) {
			AlertToast.showAlert(this, getString(R.string.error_param));
			return;
		}
		item.name = text_name.getText().toString().trim();
		item.week = TimeUtils.getWeekInt(text_week.getText().toString(), getBaseContext());
		// A new timer is always enabled; an edit keeps the "enable" extra, which defaults to true.
		item.enable = action != 2 || bundle.getBoolean("enable", true);
		// Only an edit carries the existing id, the once flag and the location time. An add leaves
		// these at VrtItem's own defaults.
		if (action == 2) {
			item.id = bundle.getInt("id");
			item.is_once = bundle.getBoolean("is_once");
			item.location_time = bundle.getInt("location_time");
		}
		// Sent with the zone from Timer.getZone. A return of 0 closes the screen; any other code
		// keeps it open with a generic failure message.
		if (CLib.ClVideoRecTimerModify(slave_handle, item, Timer.getZone()) == 0) {
			finish();
		} else {
			AlertToast.showAlert(this, getString(R.string.common_fail));
		}
	}
}
