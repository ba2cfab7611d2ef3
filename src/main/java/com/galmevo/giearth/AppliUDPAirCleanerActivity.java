/*
 * Shows and controls one networked air cleaner, found by the integer handle passed in the
 * launching intent's extras. Device state is read through CLib.DevLookup into dev and its
 * aircleaner object, and initData redraws the whole screen from it: working state, the PM2.5
 * number and dial needle, the temperature and humidity tiles, and the operation buttons. Button
 * presses send native CLib set calls and only report errors at once; the screen changes when
 * CallbackHandler gets event 4 and reruns refreshDev and initData, while the other events only
 * show result toasts. Between onStart and onStop a Timer asks the library for a full status query
 * every three seconds, and the needle fields carry the last angle from one redraw to the next.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.IaAirCleaner;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.PlayVoiceUtil;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppliUDPAirCleanerActivity extends BaseActivity {
	/**
	 * Native device handle from the intent's "handle" extra; it stays 0 when extras are absent,
	 * and every CLib lookup and set call in this class uses it.
	 */
	private int handle = 0;
	@ViewInject(R.id.txt_main_center_desp)
	TextView txt_center_desp;
	@ViewInject(R.id.txt_main_center_num)
	TextView txt_center_num;
	@ViewInject(R.id.txt_main_center_num_unit)
	TextView txt_center_num_unit;
	@ViewInject(R.id.txt_mode)
	TextView txt_mode;
	@ViewInject(R.id.butt_power_on)
	Button btn_on;
	@ViewInject(R.id.butt_power_off)
	Button btn_off;
	@ViewInject(R.id.txt_ultr)
	TextView txt_ultr;
	@ViewInject(R.id.txt_anion)
	TextView txt_anion;
	@ViewInject(R.id.txt_wind)
	TextView txt_wind;
	@ViewInject(R.id.txt_timer)
	TextView txt_timer;
	@ViewInject(R.id.txt_small_left)
	TextView txt_small_left_num;
	@ViewInject(R.id.txt_small_left_desp)
	TextView txt_small_left_desp;
	@ViewInject(R.id.txt_small_left_unit)
	TextView txt_small_left_unit;
	@ViewInject(R.id.txt_small_right)
	TextView txt_small_right_num;
	@ViewInject(R.id.txt_small_right_desp)
	TextView txt_small_right_desp;
	@ViewInject(R.id.txt_small_right_unit)
	TextView txt_small_right_unit;
	@ViewInject(R.id.txt_now_w)
	TextView txt_now_w;
	@ViewInject(R.id.img_state)
	ImageView img_state;
	@ViewInject(R.id.rel_main_dash)
	View view_center_main;
	@ViewInject(R.id.txt_state)
	TextView txt_state;
	@ViewInject(R.id.timer_info)
	TextView txt_timer_desp;
	@ViewInject(R.id.rel_small_right)
	View view_right;
	@ViewInject(R.id.rel_small_left)
	View view_left;
	@ViewInject(R.id.button_timer)
	Button btn_timer;
	@ViewInject(R.id.button_wind)
	Button btn_wind;
	@ViewInject(R.id.button_ultraviolet)
	Button btn_ultr;
	@ViewInject(R.id.button_mode)
	Button btn_mode;
	@ViewInject(R.id.rel_main_content)
	View view_main_content;
	@ViewInject(R.id.TextView_no_content)
	TextView txt_oncontent_desp;
	@ViewInject(R.id.rel_no_content)
	View view_no_content;
	@ViewInject(R.id.lin_oper)
	View view_oper;
	/**
	 * Extras of the launching intent, read once in onCreate for the handle; may be null.
	 */
	private Bundle Extras;
	/**
	 * Which power button was pressed last: 1 for on, 2 for off, 0 until either is pressed.
	 * CallbackHandler reads it for events 1003 and 1008 to pick the on or off message; it is never
	 * reset, so later result events reuse the last choice.
	 */
	private int last_power_request;
	@ViewInject(R.id.button_anion)
	Button btn_anion;
	@ViewInject(R.id.rel_oper_oper5)
	View view_mode;
	@ViewInject(R.id.rel_oper_oper4)
	View view_ulan;
	/**
	 * Status object taken from dev in initData; null until a lookup returns one, and the click
	 * handlers do nothing while it is null.
	 */
	private IaAirCleaner aircleaner;
	private DevInfo dev;
	@ViewInject(R.id.aircleaner_imageview_needle)
	private ImageView aircleaner_imageview_needle;
	@ViewInject(R.id.layout_dash_airclearer)
	View lay_airclear;
	
	/**
	 * Angle the needle was last animated to; each new rotation starts here, so the needle sweeps
	 * from its shown position instead of jumping back to zero.
	 */
	private float mNeedleCurrentDegree = 0.0F;
	/**
	 * Target angle set by calcuNextDegree; when PM2.5 is outside the dial range it is left
	 * unchanged, so the previous target is reused.
	 */
	private float mNeedleNextDegree = 0.0F;
	private static final short NEEDLE_ANIMATION_DURATION=500;//指针动画时间
	/**
	 * Together these make the dial piecewise linear: 0..200 maps to 30..230 degrees, 200..300 to
	 * 230..280, and 300..500 to 280..330.
	 */
	public static final short DEGREE_0=30;//PM2.5为0时所在的指针度数
	public static final short DEGREE_200=230;//PM2.5为200以内时所在的指针度数
	public static final short DEGREE_300=280;//PM2.5为200-300时所在的指针度数
	public static final short DEGREE_500=330;//PM2.5为300-500时所在的指针度数
	
	/**
	 * Created anew in each onStart because a cancelled java.util.Timer cannot schedule further
	 * tasks.
	 */
	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_application);
		Extras = this.getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}

		setTitle(getString(R.string.appli_type_aircleaner));
		
		// Shows the air-cleaner dial and the mode control and hides the rel_oper_oper4 tile for
		// this screen.
		lay_airclear.setVisibility(View.VISIBLE);
		view_mode.setVisibility(View.VISIBLE);
		view_ulan.setVisibility(View.GONE);
		// Sets the needle to the zero mark at once and records 30 as mNeedleCurrentDegree, so the
		// first real update sweeps from there.
		startRotateWithAnimation(0.0F, DEGREE_0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// refreshDev runs first so the title shows the device name; initData then looks the device
		// up again and draws, and polling starts last.
		refreshDev();
		initTitle();
		initData();
		queryAll();
	}
	private void queryAll(){
		mTimer = new Timer();
		// First query after three seconds, then every three seconds, on the Timer's background
		// thread rather than the UI thread; results arrive through CallbackHandler.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				CLib.ClSetAirCleanerQueryAll(handle);
			}}, 3000, 3000);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stops polling while the screen is hidden; the next onStart builds a fresh Timer.
		mTimer.cancel();
	}
	protected void refreshDev() {
		// A null result keeps the title set in onCreate and leaves dev null.
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			setTitle(dev.getShowNickorName());
		}
	}
	private void initTitle() {
		// The menu gets settings, about and one more entry; the listener matches the clicked text
		// against string resources, so each label must lead to exactly one branch.
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
		data.add(MenuData);
		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
		data.add(MenuData1);
		UserInfo user = CLib.UserLookup(handle);
		// A phone user gets the phone_main_title entry, which closes this screen; anyone else gets
		// phone_more_exit, which opens the account switcher.
		if (null != user && user.is_phone_user) {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_main_title));
			data.add(MenuData2);
		}
		else {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
			data.add(MenuData2);
		}

		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if (SlaveStatInfo.is_gateway_title(AppliUDPAirCleanerActivity.this, item)) {
					// Device info opens only while dev is known and online, and passes the fixed
					// slave_type value 19.
					if (dev == null || !dev.is_online) {
						AlertToast.showAlert(AppliUDPAirCleanerActivity.this, getString(R.string.sys_dev_offline));
						return;
					}
					Intent it = new Intent(AppliUDPAirCleanerActivity.this, DevInfoActivity.class);
					it.putExtra("slave_handle", handle);
					it.putExtra("slave_sn", dev.sn);
					it.putExtra("slave_name", dev.getShowNickorName());
					it.putExtra("slave_type", 19);
					startActivity(it);
				} else if (item.equals(getString(R.string.phone_more_problems))) {
					// nothing to do for this entry
				} else if (item.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(AppliUDPAirCleanerActivity.this, AppAboutActivity.class);
					startActivity(it);
				} else if (item.equals(getString(R.string.phone_more_exit))) {
					// The username is added only when the user lookup succeeds; finish() follows
					// so Back does not return to this device screen.
					Intent it = new Intent(AppliUDPAirCleanerActivity.this, SwitchAccountActivity.class);
					UserInfo user = CLib.UserLookup(handle);
					if (null != user) {
						it.putExtra("handle", handle);
						it.putExtra("username", user.username);
					}
					startActivity(it);
					finish();
				} else if (item.equals(getString(R.string.system_settings))) {
					Intent it = new Intent(AppliUDPAirCleanerActivity.this, SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
				} else if (item.equals(getString(R.string.more_secrety))) {
					// Looks the device up fresh; an offline net_type stops with a toast. Unbound
					// or normal login opens the bind tip page, bound login opens the bind tab
					// page, and any other login type does nothing.
					dev = CLib.DevLookup(handle);
					if (dev != null) {
						int login_type = dev.login_type;
						int net_type = dev.net_type;
						if (net_type == DevInfo.NT_DEVICE_OFFLINE) {
							AlertToast.showAlert(AppliUDPAirCleanerActivity.this, getString(R.string.sys_dev_off_line));
							return;
						}
						Log.BindPhone.i(String.format("登陆类型： login_type=%d, net_type=%d", login_type, dev.net_type));
						if (login_type == DevInfo.LT_UNBIND || login_type == DevInfo.LT_NORMAL) {
							Intent it = new Intent(AppliUDPAirCleanerActivity.this, BindPhoneTipActivity.class);
							it.putExtra("handle", handle);
							it.putExtra("login_type", login_type);
							startActivity(it);
						} else if (login_type == DevInfo.LT_BIND) {
							Intent it = new Intent(AppliUDPAirCleanerActivity.this, BindPhoneTabActivity.class);
							it.putExtra("handle", handle);
							startActivity(it);
						}
					}
				} else if (item.equals(getString(R.string.phone_main_title))) {
					// Sets the static flag on BaseActivity, then closes this screen.
					BaseActivity.showBindTip = true;
					AppliUDPAirCleanerActivity.this.finish();
				} else if (item.equals(getString(R.string.sys_dev_reroot)) && DevInfo.checkLoginType(handle, AppliUDPAirCleanerActivity.this, getBaseContext())) {
					if (dev == null || dev.objs == null) 
						return;
					Slave slave = (Slave) dev.objs[dev.idx_slave];
					if (slave == null || slave.sn != dev.sn) 
						return;
					// Only status 2 opens the confirmation; any other value shows the offline
					// toast.
					if (slave.status == 2)
						showRebootDialog(slave);
					else 
						AlertToast.showAlert(AppliUDPAirCleanerActivity.this, getString(R.string.sys_dev_offline));
				}
			}
		});
	}

	/**
	 * OK sends ClSlaveReboot with the slave's own handle: 0 shows the success toast and any other
	 * code goes to showRSErro, and the dialog is dismissed either way. Cancel only closes it.
	 */
	private void showRebootDialog(final Slave slave) {
		CustomDialog mDialog = new CustomDialog(this);
		mDialog.setTitle(slave.name);											
		mDialog.setMessage(getString(R.string.slave_reboot_sure));
		mDialog.setCancelable(true);
		mDialog.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				int ret = CLib.ClSlaveReboot(slave.handle);
				if (ret == 0) {
					AlertToast.showAlert(AppliUDPAirCleanerActivity.this, getString(R.string.sys_dev_reroot_ok));
				}
				else {
					CLib.showRSErro(AppliUDPAirCleanerActivity.this, ret);
				}
				dialog.dismiss();
			}
		});
		mDialog.setNegativeButton(getString(R.string.common_cancle), null);
		mDialog.show();
	}
	/**
	 * Swaps between the dashboard plus controls and the no-content panel; with a null title the
	 * panel keeps whatever text it had.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			view_main_content.setVisibility(View.GONE);
			view_oper.setVisibility(View.GONE);
			view_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				txt_oncontent_desp.setText(title);
			}
		} else {
			view_oper.setVisibility(View.VISIBLE);
			view_main_content.setVisibility(View.VISIBLE);
			view_no_content.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraw entry point for onStart and event 4. No device leaves the screen untouched; an
	 * offline device shows the no-content panel yet still redraws the hidden dashboard when
	 * aircleaner exists.
	 */
	private void initData() {
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			if (!dev.is_online) {
				this.showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			} else {
				this.showLayoutNoContent(false, getString(R.string.sys_dev_offline));
			}
			aircleaner = dev.aircleaner;
			// Without an aircleaner object nothing below runs, so the views keep their earlier
			// values.
			if (aircleaner == null) {
				return;
			} else {
				setWorkingState();
				// setCenterData must precede drawNeedleOnDashboard, because the needle reads the
				// pm25 value it clamps.
				setCenterData();
				drawNeedleOnDashboard();
				setLeftSmallSquare();
				setRightSmallSquare();
				setOperBtnState();
			}
		}
	}
	private void setWorkingState() {
		if (aircleaner.onoff) {
			onWork();
		} else {
			onStandby();
		}
	}
	private void setCenterData() {
		txt_center_desp.setText(getString(R.string.appli_aircleaner_center_desp));
		// Writes back into the shared aircleaner object, so later readers (the needle) see the
		// clamped value. Values above 1000 show as 1000, and the needle is hidden for values
		// above 500.
		if(aircleaner.pm25<0){
			aircleaner.pm25=0;
		}
		if(aircleaner.pm25>1000){
			aircleaner.pm25=1000;
		}
		// While switched off the number shows "--" instead of a stale reading.
		if(aircleaner.onoff){
			txt_center_num.setText(aircleaner.pm25+"");
		}
		else {
			txt_center_num.setText("--");
		}
		txt_center_num_unit.setText(getString(R.string.appli_aircleaner_center_unit));
		txt_now_w.setText(aircleaner.power+"W");
		// A timer of 0 hides the countdown line; otherwise a running cleaner gets the
		// appli_timer_off suffix and a stopped one the appli_timer_on suffix.
		if(aircleaner.timer ==0){
			txt_timer_desp.setVisibility(View.INVISIBLE);
		}else{
			txt_timer_desp.setVisibility(View.VISIBLE);
			if(aircleaner.onoff){
				txt_timer_desp.setText(TimeUtils.durationFormat(this, aircleaner.timer, true)+getString(R.string.appli_timer_off));
			}else{
				txt_timer_desp.setText(TimeUtils.durationFormat(this, aircleaner.timer, true)+getString(R.string.appli_timer_on));
			}
		}
	}
	private void setLeftSmallSquare() {
		// Integer division truncates: temp 235 gives 23 and level 2, 199 gives 19 and level 1, 260
		// gives 26 and level 3. The tile shows the truncated number too.
		int temper = aircleaner.temp / 10;
		int temper_level;
		if (temper < 20) {
			temper_level = 1;
		} else if (temper <= 25) {
			temper_level = 2;
		} else {
			temper_level = 3;
		}
		if(aircleaner.onoff){
			// The coloured background appears only while running; switched off, the tile is dark
			// whatever the level.
			view_left.setBackgroundResource(setSamllSquareBg(temper_level));
		}
		else{
			view_left.setBackgroundResource(R.drawable.device_application_little_dark_bg);
		}
		txt_small_left_desp.setText(getString(R.string.appli_aircleaner_temper_desp));
		txt_small_left_num.setText(temper+"");
		txt_small_left_unit.setText(getString(R.string.appli_temper_unit));
	}

	private void setRightSmallSquare() {
		int humidity;
		// rh is used as is: 39 gives level 1, 40 to 69 level 2, 70 and above level 3, so 55 gets
		// the normal background.
		if(aircleaner.rh<40){
			humidity=1;
		}else if(aircleaner.rh<70){
			humidity=2;
		}else {
			humidity=3;
		}
		if(aircleaner.onoff){
			view_right.setBackgroundResource(setSamllSquareBg(humidity));
		}
		else {
			view_right.setBackgroundResource(R.drawable.device_application_little_dark_bg);
		}
		txt_small_right_desp.setText(getString(R.string.appli_aircleaner_weet_desp));
		txt_small_right_num.setText(aircleaner.rh+"");
		txt_small_right_unit.setText(getString(R.string.appli_aircleaner_weet_unit));
	}

	private void setOperBtnState() {
		setTimerState();
		setWindState(aircleaner.speed);
		setUltrState();
		setModeState();
	}

	@OnClick(R.id.butt_power_on)
	public void onClickPowerOn(View v) {
		// The sound plays on every press, even when no request is sent.
		PlayVoiceUtil.PlayVoice(this, 100, R.raw.air_power_on);
		if (aircleaner != null) {
			// Sends only when the state differs; a press matching the current state shows the
			// "already" toast and leaves last_power_request as it was. Success is announced later
			// through callback event 1003.
			if (aircleaner.onoff == false) {
				int ret = CLib.ClSetAirCleanerOnOff(handle, true);
				last_power_request = 1;
				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
			} else {
				AlertToast.showAlert(this, getString(R.string.appli_on_already));
			}
		}

	}

	@OnClick(R.id.butt_power_off)
	public void onClickPowerOff(View v) {
		PlayVoiceUtil.PlayVoice(this, 100, R.raw.air_power_off);
		if (aircleaner != null) {
			if (aircleaner.onoff == true) {
				// Recorded before the call, so event 1003 or 1008 picks the power-off wording.
				last_power_request = 2;
				int ret = CLib.ClSetAirCleanerOnOff(handle, false);
				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
			} else {
				AlertToast.showAlert(this, getString(R.string.appli_off_already));
			}
		}
	}
	@OnClick(R.id.button_timer)
	public void onClickBtnTimer(View v) {
		// The timer dialog's first item (0) cancels the timer.
		showTimerChooser();

	}
	@OnClick(R.id.button_wind)
	public void onClickBtnWind(View v) {
		if (aircleaner != null) {
			if (aircleaner != null && aircleaner.onoff == false) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				// Speed can change only in mode 2, which is the second entry (manual) of the mode
				// dialog; speed 0 would also step to 1.
				if (aircleaner.work_mode != 2) {
					AlertToast.showAlert(this, getString(R.string.appli_info_hk_manual));
					return;
				}
				// Each press steps to the next speed (1 low to 4 highest, then low again).
				int ret = CLib.ClSetAirCleanerSpeed(handle, aircleaner.speed % 4 + 1);
				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
			}
		}
	}

	@OnClick(R.id.button_ultraviolet)
	public void onClickBtnUltr(View v) {
		if (aircleaner != null) {
			if (aircleaner != null && aircleaner.onoff == false) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				// Sends the opposite of the current flag; the button updates only when the
				// device's new state comes back through event 4.
				int ret = CLib.ClSetAirCleanerUltra(handle, !aircleaner.ultra);
				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
			}
		}
	}

	@OnClick(R.id.button_anion)
	public void onClickBtnAnion(View v) {
		if (aircleaner != null) {
			if (aircleaner != null && aircleaner.onoff == false) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				// Same toggle pattern as ultraviolet, for the anion flag.
				int ret = CLib.ClSetAirCleanerAnion(handle, !aircleaner.anion);

				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
			}
		}
	}

	@OnClick(R.id.button_mode)
	public void onClickBtnMode(View v) {
		if (aircleaner != null) {
			// The mode dialog opens only while the cleaner is on.
			if (aircleaner != null && aircleaner.onoff == false) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				showModeSetDialg();
			}
			
		}

	}
	/**
	 * Running look of the centre panel; onStandby below sets the matching standby look.
	 */
	public void onWork() {
		view_center_main.setBackgroundResource(R.drawable.device_application_middle_bg);
		img_state.setImageResource(R.drawable.plug_work);
		txt_state.setText(getString(R.string.appli_state_working));
	}

	private void onStandby() {
		view_center_main.setBackgroundResource(R.drawable.device_application_middle_off_bg);
		img_state.setImageResource(R.drawable.plug_rest);
		txt_state.setText(getString(R.string.appli_state_standby));
	}
	// level: 1 = cold/dry, 2 = normal, 3 = hot/wet
	private int setSamllSquareBg(int level) {
		int ret;
		switch (level) {
		case 1:
			ret = R.drawable.device_application_little_cold_bg;
			break;
		case 3:
			ret = R.drawable.device_application_little_hot_bg;
			break;

		case 2:
			ret = R.drawable.device_application_little_default_bg;
			break;
		default:
			ret = R.drawable.device_application_little_dark_bg;
			break;
		}
		return ret;

	}
	private void setTimerState() {
		// Only the label is set here; the remaining timer value is shown by setCenterData.
		txt_timer.setText(getString(R.string.appli_timer));

	}

	public void setWindState(int wind_level) {
		// The wind button looks active under the same condition onClickBtnWind checks before
		// sending: on and in mode 2. The label comes from getSpeedDesp, not from wind_level.
		if (aircleaner.onoff && aircleaner.work_mode == 2) {
			btn_wind.setBackgroundResource(R.drawable.controls_wind_selector);
		} else {
			btn_wind.setBackgroundResource(R.drawable.controls_wind_off_selector);
		}
		txt_wind.setText(getString(R.string.appli_aircleaner_wind) + aircleaner.getSpeedDesp(getBaseContext()));
	}

	private void showModeSetDialg() {
		// A mode outside 1..3 preselects the first entry; list index i stands for mode i+1, so
		// choosing the third entry sends 3.
		int mode_level = aircleaner.work_mode;
		if (mode_level < 1 || mode_level > 3) {
			mode_level = 1;
		}
		String items[] = { getString(R.string.appli_mode_auto), getString(R.string.appli_mode_manual),getString(R.string.appli_mode_sleep) };
		CustomDialog mDialog = new CustomDialog(this);
		mDialog.setTitle(getString(R.string.appli_mode_title)).setCancelable(true).setSingleChoiceItems(items, mode_level - 1, new CustomDialogInterface.OnClickListener() {
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				int set_mode = which + 1;
				int ret = CLib.ClSetAirCleanerMode(handle, set_mode);
				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	/**
	 * Picks the shared ultraviolet/anion button look from onoff, ultra and anion. While off, every
	 * reached branch uses an off-style selector; while on, both flags true gives the joint on
	 * selector, one flag gives that feature's on selector, and none gives the joint off selector.
	 */
	public void setUltrState() {
		if (aircleaner.onoff == false){
			if(aircleaner.ultra==false&&aircleaner.anion==false){
				btn_ultr.setBackgroundResource(R.drawable.controls_ulan_off_selector);
				txt_ultr.setText("紫外线/负离子");
			}
			else if(aircleaner.ultra==true&&aircleaner.anion==true){
				btn_ultr.setBackgroundResource(R.drawable.controls_ulan_off_selector);
				txt_ultr.setText("紫外线/负离子");
			}
			else if(aircleaner.ultra==true&&aircleaner.anion==false){
				btn_ultr.setBackgroundResource(R.drawable.controls_ultraviolet_off_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_ultr) +  getString(R.string.appli_on));
			}
			else if(aircleaner.ultra==false&&aircleaner.anion==true){
				btn_ultr.setBackgroundResource(R.drawable.controls_anion_off_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_anion) +  getString(R.string.appli_on));
			}
			else if(aircleaner.ultra==false&&aircleaner.anion==true){
				btn_ultr.setBackgroundResource(R.drawable.controls_ultraviolet_off_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_ultr) +  getString(R.string.appli_off));
			}
			else if(aircleaner.ultra==true&&aircleaner.anion==false){
				btn_ultr.setBackgroundResource(R.drawable.controls_anion_off_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_anion) +  getString(R.string.appli_off));
			}
		}
		else if (aircleaner.onoff == true){
			if(aircleaner.ultra==false&&aircleaner.anion==false){
				btn_ultr.setBackgroundResource(R.drawable.controls_ulan_off_selector);
				txt_ultr.setText("紫外线/负离子");
			}
			else if(aircleaner.ultra==true&&aircleaner.anion==true){
				btn_ultr.setBackgroundResource(R.drawable.controls_ulan_on_selector);
				txt_ultr.setText("紫外线/负离子");
			}
			else if(aircleaner.ultra==true&&aircleaner.anion==false){
				btn_ultr.setBackgroundResource(R.drawable.controls_ultraviolet_on_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_ultr) +  getString(R.string.appli_on));
			}
			else if(aircleaner.ultra==false&&aircleaner.anion==true){
				btn_ultr.setBackgroundResource(R.drawable.controls_anion_on_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_anion) +  getString(R.string.appli_on));
			}
			else if(aircleaner.ultra==false&&aircleaner.anion==true){
				btn_ultr.setBackgroundResource(R.drawable.controls_ultraviolet_off_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_ultr) +  getString(R.string.appli_off));
			}
			else {
				btn_ultr.setBackgroundResource(R.drawable.controls_anion_off_selector);
				txt_ultr.setText(getString(R.string.appli_aircleaner_anion) +  getString(R.string.appli_off));
			}
		}
	}
	public void setModeState() {
		if (aircleaner.onoff) {
			btn_mode.setBackgroundResource(R.drawable.controls_appli_mode_selector);
		} else {
			btn_mode.setBackgroundResource(R.drawable.controls_appli_mode_off_selector);
		}
		// The mode_set template's placeholder, given by common_replace_char, is replaced with
		// getModeDesp's text.
		txt_mode.setText(getString(R.string.appli_mode_set).replace(getString(R.string.common_replace_char), aircleaner.getModeDesp(this)));
	}

	private void showTimerChooser() {
		// Inflates the shared timer layout and hides the desp and minutes wheels, leaving one
		// non-cyclic wheel built by NumericWheelAdapter(this, 0, 24, 6).
		LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.plug_time_layout, null);
		WheelView desp = (WheelView) ViewUtils.findViewById(AppliUDPAirCleanerActivity.this, view, R.id.desp);
		desp.setVisibility(View.GONE);
		final WheelView wheel_time = (WheelView) ViewUtils.findViewById(AppliUDPAirCleanerActivity.this, view, R.id.hour);
		wheel_time.setAdapter(new NumericWheelAdapter(this, 0, 24, 6));
		wheel_time.setCyclic(false);
		final WheelView mins = (WheelView) ViewUtils.findViewById(AppliUDPAirCleanerActivity.this, view, R.id.mins);
		mins.setVisibility(View.GONE);
		addChangingListener(wheel_time, getString(R.string.appli_timer_unit));
		new CustomDialog(this).setTitle(getString(R.string.appli_timer_title)).setView(view).setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if (aircleaner == null) {
					dialog.dismiss();
					return;
				}
				// Sends the wheel's current item index times 60, so item 2 sends 120; the dialog
				// closes whether or not the call fails.
				int ret = CLib.ClSetAirCleanerTimer(handle, wheel_time.currentItem * 60);
				if (ret != 0)
					CLib.showRSErro(getBaseContext(), ret);
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	private void addChangingListener(WheelView wheel, final String label) {
	}
	@Override
	public void CallbackHandler(int event,  int obj_handle, int err_no) {
		// The base class handles the event first; here only event 4 redraws from a fresh lookup,
		// and the rest show toasts.
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {
		case 4:
			refreshDev();
			initData();
			break;
		case 1001:
			AlertToast.showAlert(this, getString(R.string.common_success));

			break;
		case 1002:
			AlertToast.showAlert(this, getString(R.string.common_fail));
			break;
		case 1003:
			// The wording follows last_power_request: 1 on, 2 off, otherwise the generic power
			// message.
			if (last_power_request== 1) {
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_ok));
			}
			else if(last_power_request == 2)
			{
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_off_ok));
			}
			else {
				AlertToast.showAlert(this, getString(R.string.appli_info_power_ok));
			}
			break;
		case 1004:
			AlertToast.showAlert(this, getString(R.string.appli_info_wind_ok));
			break;
		case 1005:
			AlertToast.showAlert(this, getString(R.string.appli_info_timer_ok));
			break;
		case 1006:
			AlertToast.showAlert(this, getString(R.string.common_success));

			break;
		case 1007:
			AlertToast.showAlert(this, getString(R.string.common_success));

			break;
		case 1008:
			if (last_power_request == 1) {
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_fail));
			}
			else if(last_power_request == 2)
			{
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_off_fail));
			}
			else {
				AlertToast.showAlert(this, getString(R.string.appli_info_power_fail));
			}
			break;
		case 1009:
			AlertToast.showAlert(this, getString(R.string.appli_info_wind_fail));
			break;
		case 1010:
			AlertToast.showAlert(this, getString(R.string.appli_info_timer_fail));
			break;
		case 1011:
			AlertToast.showAlert(this, getString(R.string.common_fail));
			break;
		case 1012:
			AlertToast.showAlert(this, getString(R.string.common_fail));
			break;
		case 1082:
			AlertToast.showAlert(this, getString(R.string.appli_info_mode_ok));
			break;
		case 1083:
			AlertToast.showAlert(this, getString(R.string.appli_info_mode_fail));
			break;
		}
	}
	private void drawNeedleOnDashboard() {
		// Computes the target, then sweeps from the last recorded angle to it.
		calcuNextDegree(aircleaner.pm25);
		startRotateWithAnimation(mNeedleCurrentDegree, mNeedleNextDegree);

	}
	private void calcuNextDegree(int pm25) {
		// Worked values: pm25 100 gives 130 degrees, 250 gives 25 + 230 = 255, 400 gives 25 + 280
		// = 305, and 500 gives 330. The segments meet at 230 and 280, so the needle never jumps at
		// a boundary; values above 500 hide it.
		if (pm25 >= 0 && pm25 < 200) {
			aircleaner_imageview_needle.setVisibility(View.VISIBLE);
			mNeedleNextDegree = pm25 + DEGREE_0;
		}
		else if (pm25 >= 200 && pm25 < 300) {
			aircleaner_imageview_needle.setVisibility(View.VISIBLE);
			mNeedleNextDegree = (pm25 - 200) *0.5F + DEGREE_200;
		}
		else if (pm25 >= 300 && pm25 <= 500) {
			aircleaner_imageview_needle.setVisibility(View.VISIBLE);
			mNeedleNextDegree = (pm25 - 300) *0.25F + DEGREE_300;
		}
		else {
			aircleaner_imageview_needle.setVisibility(View.GONE);
		}
	}
	private void startRotateWithAnimation(float fromDegree, float toDegree) {
		// Pivots on the image centre. setFillAfter keeps the needle at the end angle after the
		// animation finishes.
		RotateAnimation animation = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setDuration(NEEDLE_ANIMATION_DURATION);
		animation.setFillAfter(true);
		aircleaner_imageview_needle.startAnimation(animation);
		// Recorded as soon as the animation starts, so a redraw during a sweep starts the next one
		// from this target rather than from the angle on screen.
		mNeedleCurrentDegree = toDegree;
	}

}
