/*
 * Lets the user add a smart-plug timer (action 1) or edit one (action 2), setting a start time,
 * the weekdays it repeats on and whether it turns the plug on or off. initDev checks the extras
 * and finds the device, and when editing it also finds the timer by id. initViewData and initView
 * then show the starting values. Two dialogs rewrite the time and weekday text views, and the save
 * button has getInfo parse those texts back into an AirPlugTimerDetail that is sent with
 * SaAirModifyTimer. The text views are the only record of the user's choices, so their format must
 * stay parseable by getInfo and TimeUtils.
 */
package com.galmevo.giearth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.AirPlugTimerDetail;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;

import java.util.Calendar;

public class SmartSocketAddTimerActivity extends BaseActivity {
	@ViewInject( R.id.btn_sceneedit_save )
	private Button butOk;
	@ViewInject( R.id.cb_add_socket_timer_action )
	private CheckBox cbAction;
	@ViewInject( R.id.text_timer_desp3 )
	private TextView text_timer_startTime;
	@ViewInject( R.id.text_timer_desp4 )
	private TextView text_timer_week;
	private String pickedStartTime;
	private AlertDialog selfdialog;//时间选择器的对话框
	
	private AirPlug airPlug;
	private AirPlugTimerDetail[] airPlugTimerDetails;
	/**
	 * Built by getInfo from the current texts, and only when a start time is present.
	 */
	private AirPlugTimerDetail timer;

	private int handle;
	private int action;
	private AirPlugTimerDetail timerDetail;
	/**
	 * Together with startTime and actionRepeat, this holds the values first shown on screen. In
	 * edit mode the save button compares the views against them to detect that nothing changed.
	 */
	private boolean cbState = true;
	private String startTime = "";
	private String actionRepeat = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_socket_add_timer);
		setTitle( getString( R.string.plug_time_add));

		// When initDev fails, errorData has already called finish, so no views or listeners are
		// set up.
		if(initDev())
		{
			initViewData();
			initView();
			setBtnOkClick();
		}
	}
	
	private boolean initDev()
	{
		boolean result = false;
		Bundle bundle = getIntent().getExtras();
		if( bundle == null )
		{
			errorData();
		}
		else
		{
			// Missing keys read as 0. Any action other than 2, including 0, passes without a timer
			// lookup.
			action = bundle.getInt("action");
			handle = bundle.getInt("handle");
			int id = bundle.getInt("id");
			DevInfo dev = CLib.DevLookup(handle);
			if( dev == null )
			{
				errorData();
			}
			else
			{
				airPlug = dev.airPlug;
				if(airPlug == null)
				{
					errorData();
				}
				else
				{
					if(action == 2)
					{
						airPlugTimerDetails = airPlug.timers;
						if( airPlugTimerDetails != null )
						{
							// Searches linearly for the timer whose id matches the extra. No
							// match, or no timer array at all, ends in errorData.
							for (int i = 0; i < airPlugTimerDetails.length; i++) {
								if (airPlugTimerDetails[i].id == id) {
									timerDetail = airPlugTimerDetails[i];
									break;
								}
							}
							if (timerDetail == null) {
								errorData();
							}else{
								result = true;
							}
						}else
						{
							errorData();
						}
					}else{
						result = true;
					}
				}
				
			}
		}
		return result;
	}
	
	private void initViewData() {
		if (action == 1) {
			Calendar c = Calendar.getInstance();
			// The time is not zero-padded, so 9:05 shows as "9:5". onClickStart and getInfo still
			// split it into 9 and 5.
			startTime = c.get(Calendar.HOUR_OF_DAY) + ":"
					+ c.get(Calendar.MINUTE);
			actionRepeat = getString(R.string.timer_week_every_day);
		} else if (action == 2) {
			cbState = timerDetail.onoff;
			startTime = timerDetail.hour + ":" + timerDetail.minute;
			actionRepeat = TimeUtils.getWeek(timerDetail.week,getBaseContext());
		} else {
			startTime = "error";
			actionRepeat = "error";
		}
	}

	private void initView() {
		cbAction.setChecked(cbState);
		text_timer_startTime.setText(startTime);
		text_timer_week.setText(actionRepeat);
		// A repeat text longer than 20 characters drops to size 13, and anything shorter uses 14.
		// The weekday dialog applies the same rule.
		if (actionRepeat.length() > 20) {
			text_timer_week.setTextSize(13);
		} else {
			text_timer_week.setTextSize(14);
		}
	}

	private void errorData() {
		AlertToast.showAlert(this, getString(R.string.error_param));
		// Called during onCreate, so the activity closes right after the toast.
		finish();
	}

	public void onClickStart(View v) {
		// 加载时间选择布局
		View view = ((LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.plug_time_layout, null);
		final WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_start));
		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		// The hours wheel covers 0 to 23 and wraps around, so an item's index equals its hour.
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		// 小时取值范围0-23
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);
		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		// 分钟
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		// The minutes wheel also wraps, and an item's index equals its minute. %02d only pads the
		// displayed label.
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);

		// 如果起始时间为空，默认为当前时间
		if (text_timer_startTime.getText().toString().equals("")) {
			Calendar c = Calendar.getInstance();
			int curHours = c.get(Calendar.HOUR_OF_DAY);
			int curMinutes = c.get(Calendar.MINUTE);
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		} else {
			// 设置默认
			String[] strStartTime = text_timer_startTime.getText().toString()
					.split(":");
			// Text without a colon, or with parts that are not numbers, throws. The exception is
			// swallowed and the wheels keep their initial positions.
			try {
				hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
				mins.setCurrentItem(Integer.parseInt(strStartTime[1]));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();
		selfdialog.setButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Each part gets a leading zero below 10, so hour 7 and minute 3 give
						// "07:03".
						String sStartHours;
						String sStartMinutes;

						// 格式化小时
						if (hours.getCurrentItems() < 10) {
							sStartHours = "0" + (hours.getCurrentItems());
						} else {
							sStartHours = "" + (hours.getCurrentItems());
						}

						// 格式化分钟
						if (mins.getCurrentItems() < 10) {
							sStartMinutes = "0" + (mins.getCurrentItems());
						} else {
							sStartMinutes = "" + (mins.getCurrentItems());
						}
						pickedStartTime = sStartHours + ":" + sStartMinutes;

						// Only the text view changes here. Nothing reaches the plug until the save
						// button is pressed.
						text_timer_startTime.setText(pickedStartTime);
					}
				});
		selfdialog.setButton2(getString(R.string.common_cancle),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leaves the start time text as it was.
						selfdialog.cancel();
					}
				});
		selfdialog.show();
	}

	public void onClickSelectDays(View v) {
		String week_str = text_timer_week.getText().toString();
		// 点击“重复”，弹出对话框自定义
		// 定义数组 复选框选择内容
		final boolean[] isChecked = TimeUtils.weekStrToBoolean(week_str,getBaseContext());
		// The seven flags, Monday to Sunday, come from the current repeat text. The dialog writes
		// each toggle into isChecked, which is why the empty listener is enough, and OK turns the
		// array back into text. Cancel leaves the text unchanged, and it is read again the next
		// time the dialog opens.
		new AlertDialog.Builder(this)
				.setIcon(null)
				.setTitle(getString(R.string.timer_desp_repeat))
				.setMultiChoiceItems(
						new String[] {
								getString(R.string.timer_week_mon2),
								getString(R.string.timer_week_tues2),
								getString(R.string.timer_week_wed2),
								getString(R.string.timer_week_thur2),
								getString(R.string.timer_week_fri2),
								getString(R.string.timer_week_sat2),
								getString(R.string.timer_week_sun2) },
						isChecked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isItermChecked) {
							}
						})
				.setPositiveButton(getString(R.string.common_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String despWeeks = TimeUtils.weekBooleanToStr(isChecked,getBaseContext());
								text_timer_week.setText(despWeeks);
								// 调整文本大小
								if(despWeeks.length() > 20 ){
									text_timer_week.setTextSize(13);
								}
								else{
									text_timer_week.setTextSize(14);
								}
							}
						})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();
	}

	private void setBtnOkClick() {
		butOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens unless checkLoginType passes for this device handle.
				if(DevInfo.checkLoginType(handle,SmartSocketAddTimerActivity.this,getBaseContext())){
					if(action ==1){
						getInfo();
						// In add mode a return of 0 closes the page. Any other value shows a
						// failure toast and keeps the page open.
						int ret = airPlug.SaAirModifyTimer(timer);
						if(ret==0){
							finish();
						}else{
							AlertToast.showAlert(SmartSocketAddTimerActivity.this, getString(R.string.common_fail));
						}
					}else if(action == 2){
						// If the time, the repeat text and the checkbox all match what was first
						// shown, a toast reports that the timer is unchanged and nothing is sent.
						// The page closes either way.
						if(text_timer_startTime.getText().toString().equals(startTime)&&text_timer_week.getText().toString().equals(actionRepeat)&&cbAction.isChecked()==cbState){
							AlertToast.showAlert(SmartSocketAddTimerActivity.this, getString(R.string.info_008_same_timer));
						}else{
							getInfo();
							// Copying id and enable from the timer being edited makes the request
							// change that timer, not create one with id 0.
							timer.id = timerDetail.id;
							timer.enable = timerDetail.enable;
							airPlug.SaAirModifyTimer(timer);
						}
						finish();
					}
				}
			}
		});
	}

	public void getInfo() {
		// Spaces are removed before the check, so a time made only of spaces counts as empty and
		// leaves timer unchanged.
		if (text_timer_startTime.getText().toString().replace(" ", "")
				.equals("")) {
			AlertToast.showAlert(this,
					getString(R.string.info_008_timer_no_start));
			return;
		}else {
			timer = new AirPlugTimerDetail();
			String[] startTimes = text_timer_startTime.getText().toString().split(":");
			int week;
			String week_str = text_timer_week.getText().toString();
			// A blank repeat text is replaced on screen by the no-day label and becomes week 0.
			if (week_str.replace(" ", "").equals("")) {
				text_timer_week.setText(getString(R.string.timer_week_no_day));
				week = 0;
			} else {
				week = TimeUtils.getWeekInt(week_str,getBaseContext());
			}

			// A part that fails to parse stops the assignments at that point, and the remaining
			// fields keep the new object's defaults. For example, "07:xx" sets id, enable, week
			// and hour, but not minute or onoff.
			try {
				int hour = Integer.parseInt(startTimes[0]);
				timer.id = 0;
				timer.enable = true;// 默认启动定时器
				timer.week = week;
				timer.hour = hour;
				timer.minute = Integer.parseInt(startTimes[1]);
				timer.onoff = cbAction.isChecked();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

}
