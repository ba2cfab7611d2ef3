/*
 * Shows and controls one oil air heater, found by the integer handle passed in the launching
 * intent. In onStart, initData looks the device up through CLib and copies its heater state into a
 * dial with two animated needles, a centre readout and the operation buttons. Each button press
 * checks the power state and mode, then sends one CLib set call; the result arrives later through
 * CallbackHandler, which shows a toast and, for event 4, reloads everything. The needle angle
 * fields carry the last drawn angle from one animation to the next, so each redraw starts where
 * the previous one stopped.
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
import com.ixnezo.clib.IaAirHeaterYcyt;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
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

public class AppliAirHeaterOilYcytActivity extends BaseActivity {
	/**
	 * Largest needle angle on the dial. The highest temperature calcuNextDegree still draws, 51,
	 * lands at 51 * 5.88 + 30 = 329.88, just under this value.
	 */
	public static final short DEGREE_MAX = 330; // 指针最大角度
	private static final short NEEDLE_ANIMATION_DURATION = 500; // 指针动画周期

	@ViewInject(R.id.layout_dash_aircondition)
	View view_aircondition;
	@ViewInject(R.id.rel_small_left)
	View view_left;
	@ViewInject(R.id.rel_small_right)
	View view_right;
	@ViewInject(R.id.aircondition_imageview_needle_aircondition)
	private ImageView aircondition_imageview_needle;
	@ViewInject(R.id.aircondition_imageview_needle2_aircondition)
	private ImageView aircondition_imageview_needle2;

	@ViewInject(R.id.txt_now_w_aircondition)
	TextView txt_now_w;
	@ViewInject(R.id.rel_now_w_desp_aircondition)
	TextView txt_now_w_desp;

	@ViewInject(R.id.rel_oper_oper0)
	View view_oper0;
	@ViewInject(R.id.rel_oper_oper4)
	View view_oper4;

	@ViewInject(R.id.txt_pm0_aircondition)
	TextView txt_temp0;
	@ViewInject(R.id.txt_pm100_aircondition)
	TextView txt_temp17;
	@ViewInject(R.id.txt_pm200_aircondition)
	TextView txt_temp34;
	@ViewInject(R.id.txt_pm500_aircondition)
	TextView txt_temp51;

	@ViewInject(R.id.rel_main_content)
	View view_main_content;
	@ViewInject(R.id.rel_no_content)
	View view_no_content;
	@ViewInject(R.id.TextView_no_content)
	TextView txt_oncontent_desp;
	@ViewInject(R.id.lin_oper)
	View view_oper;

	@ViewInject(R.id.rel_main_dash_aircondition)
	View view_center_main;
	@ViewInject(R.id.img_state_aircondition)
	ImageView img_state;
	@ViewInject(R.id.txt_state_aircondition)
	TextView txt_state;
	@ViewInject(R.id.txt_main_center_num_aircondition)
	TextView txt_center_num;
	@ViewInject(R.id.timer_info_aircondition)
	TextView txt_timer_desp;

	@ViewInject(R.id.txt_small_left)
	TextView txt_small_left_num;
	@ViewInject(R.id.txt_small_left_unit)
	TextView txt_small_left_unit;
	@ViewInject(R.id.txt_small_left_desp)
	TextView txt_small_left_desp;
	@ViewInject(R.id.txt_small_right)
	TextView txt_small_right_num;
	@ViewInject(R.id.txt_small_right_unit)
	TextView txt_small_right_unit;
	@ViewInject(R.id.txt_small_right_desp)
	TextView txt_small_right_desp;

	@ViewInject(R.id.button_timer_on)
	Button btn_timer_on;
	@ViewInject(R.id.button_timer)
	Button btn_timer;
	@ViewInject(R.id.button_wind)
	Button btn_wind;
	@ViewInject(R.id.button_ultraviolet)
	Button btn_ultr;
	@ViewInject(R.id.button_anion)
	Button btn_anion;
	@ViewInject(R.id.butt_power_on)
	Button btn_on;
	@ViewInject(R.id.butt_power_off)
	Button btn_off;

	@ViewInject(R.id.txt_timer_on)
	TextView txt_timer_on;
	@ViewInject(R.id.txt_timer)
	TextView txt_timer;
	@ViewInject(R.id.txt_wind)
	TextView txt_wind;
	@ViewInject(R.id.txt_ultr)
	TextView txt_ultr;
	@ViewInject(R.id.txt_anion)
	TextView txt_anion;

	/**
	 * Heater state taken from dev.airHeaterYcyt in initData and read by every handler. Handlers do
	 * nothing while it is null, which is the case until a device with the heater sub type has been
	 * found.
	 */
	private IaAirHeaterYcyt airheater_oilycyt;
	private Bundle Extras;
	/**
	 * Device handle from the intent extras, 0 if absent. Every CLib lookup and set call in this
	 * class uses it.
	 */
	private int handle = 0;
	private DevInfo dev;

	/**
	 * The two pairs of angle fields belong to the two needles. Each current value is overwritten
	 * with the target at the start of each animation, so the next animation starts from the angle
	 * where the last one stopped.
	 */
	private float mNeedleCurrentDegree = 0; // 指针当前的角度
	private float mNeedleNextDegree = 0; // 指针下一次的角度
	private float mSetNeedleCurrentDegree = 0; // 指针当前的角度
	private float mSetNeedleNextDegree = 0; // 指针下一次的角度

	/**
	 * Records the last power direction sent: 1 for on, 2 for off, 0 before any press.
	 * CallbackHandler reads it for events 1060 and 1066 to choose between on, off and generic
	 * toasts, because those events arrive without saying which request they answer.
	 */
	private int last_power_request;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_application);

		// Extras may be null when the activity is started without any; handle then stays 0.
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
		setTitle(getString(R.string.appli_type_airheaterOil));

		// initViews only sets up default labels and needle positions. Device data is loaded later
		// in onStart, so it is read again each time the activity returns to the foreground.
		initViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// initData must run before initTitle, since initTitle reads dev.is_online to decide
		// whether the gateway menu entry is added.
		initData();
		initTitle();
	}

	/**
	 * Looks the device up again and sets the title to its display name. initData does not touch
	 * the title, so event 4 calls this first and then initData.
	 */
	protected void refreshDev() {
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			setTitle(dev.getShowNickorName());
		}
	}

	/**
	 * Sets the dial to its empty look before any data arrives. The side gauges and the wattage
	 * text are hidden, and both needles turn from 0 to 30, the angle calcuNextDegree gives for a
	 * temperature of 0. Button labels show the placeholder text in place of real values.
	 */
	private void initViews() {
		view_aircondition.setVisibility(View.VISIBLE);
		view_left.setVisibility(View.GONE);
		view_right.setVisibility(View.GONE);

		txt_now_w.setVisibility(View.INVISIBLE);
		txt_now_w_desp.setVisibility(View.INVISIBLE);
		aircondition_imageview_needle2.setVisibility(View.VISIBLE);
		startRotateWithAnimation(mNeedleCurrentDegree, 30);
		startSetRotateWithAnimation(mSetNeedleCurrentDegree, 30);

		view_oper0.setVisibility(View.VISIBLE);

		txt_temp0.setText(getString(R.string.appli_airheater_ycytoil_temp_0));
		txt_temp17.setText(getString(R.string.appli_airheater_ycytoil_temp_17));
		txt_temp34.setText(getString(R.string.appli_airheater_ycytoil_temp_34));
		txt_temp51.setText(getString(R.string.appli_airheater_ycytoil_temp_51));

		btn_timer_on.setBackgroundResource(R.drawable.controls_timer_selector);
		txt_timer_on.setText(getString(R.string.appli_oper_timer_on));

		btn_timer.setBackgroundResource(R.drawable.controls_timer_selector);
		txt_timer.setText(getString(R.string.appli_oper_timer_off));

		btn_wind.setBackgroundResource(R.drawable.controls_appli_temp_off_selector);
		txt_wind.setText(getString(R.string.appli_temper_set).replace(getString(R.string.common_replace_char),
				getString(R.string.appli_aircleaner_center_desp_defualt)));

		btn_ultr.setBackgroundResource(R.drawable.controls_wind_off_selector);
		txt_ultr.setText(getString(R.string.appli_gear_set).replace(getString(R.string.common_replace_char),
				getString(R.string.appli_aircleaner_center_desp_defualt)));

		btn_anion.setBackgroundResource(R.drawable.controls_appli_mode_off_selector);
		txt_anion.setText(
				getString(R.string.appli_mode_set).replace(getString(R.string.common_replace_char), getString(R.string.appli_airheater_mode_no)));

	}

	/**
	 * Builds the overflow menu. The gateway entry appears only for an online device, and the last
	 * entry is either a return-to-phone-main item for phone users or an exit item otherwise. The
	 * listener below picks its action by comparing the clicked item's text with the same strings,
	 * so changing a label string here also changes which branch handles it.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		MoreMenuData MenuData;
		String gateway_info;

		if (dev != null && dev.is_online) {
			gateway_info = SlaveStatInfo.getDevInfoTitle(this, dev.sub_type);
			MenuData = new MoreMenuData(R.drawable.fun_dev_control_center, gateway_info);
			data.add(MenuData);
		}

		MoreMenuData secretyData = new MoreMenuData(R.drawable.sys_bind_phone, getString(R.string.more_secrety));
		data.add(secretyData);

		MenuData = new MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
		data.add(MenuData);

		MoreMenuData rebootData = new MoreMenuData(R.drawable.sys_reboot, getString(R.string.sys_dev_reroot));
		data.add(rebootData);

		MoreMenuData aboutData = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
		data.add(aboutData);

		UserInfo user = CLib.UserLookup(this.handle);
		if (null != user && user.is_phone_user) {
			MoreMenuData logoutData = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_main_title));
			data.add(logoutData);
		} else {
			MoreMenuData logoutData = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
			data.add(logoutData);
		}

		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				// The gateway entry opens device details for the host slave at
				// dev.objs[dev.idx_slave]. Only slave status 2 opens the details screen; any other
				// status, or a missing slave, shows the offline toast.
				if (SlaveStatInfo.is_gateway_title(AppliAirHeaterOilYcytActivity.this, item)) {
					if (dev != null) {
						Slave slave_host = null;
						if (dev.objs != null) {
							slave_host = (Slave) dev.objs[dev.idx_slave];
						}
						if (slave_host != null && slave_host.status == 2) {
							Intent it = new Intent(AppliAirHeaterOilYcytActivity.this, DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", slave_host.dev_type);
							startActivity(it);
						} else {
							AlertToast.showAlert(AppliAirHeaterOilYcytActivity.this, getString(R.string.sys_dev_offline));
						}
					}
				} else {
					if (item.equals(getString(R.string.phone_more_problems))) {
						// no action for this item
					} else if (item.equals(getString(R.string.sys_settings_about))) {
						Intent it = new Intent();
						it.putExtra("handle", handle);
						it.setClass(AppliAirHeaterOilYcytActivity.this, AppAboutActivity.class);
						startActivity(it);
					} else if (item.equals(getString(R.string.phone_more_exit))) {
						Intent it = new Intent(AppliAirHeaterOilYcytActivity.this, SwitchAccountActivity.class);
						UserInfo user = CLib.UserLookup(handle);
						if (user != null) {
							it.putExtra("handle", handle);
							it.putExtra("username", user.username);
						}
						startActivity(it);
						finish();
					} else if (item.equals(getString(R.string.system_settings))) {
						Intent it = new Intent(AppliAirHeaterOilYcytActivity.this, SystemSettingsActivity.class);
						it.putExtra("handle", handle);
						startActivity(it);

					} else if (item.equals(getString(R.string.more_secrety))) {
						// The device is looked up again, so the binding screens get the current
						// login and network type, not the one cached at onStart.
						dev = CLib.DevLookup(handle);
						if (dev != null) {
							int login_type = dev.login_type;
							int net_type = dev.net_type;
							if (net_type == DevInfo.NT_DEVICE_OFFLINE) {
								AlertToast.showAlert(AppliAirHeaterOilYcytActivity.this, getString(R.string.sys_dev_off_line));
							} else {
								Log.BindPhone.i(String.format("登陆类型： login_type=%d, net_type=%d", login_type, dev.net_type));
								// Unbound and normal logins go to the bind-tip screen, and bound
								// logins go to the bind tabs. Any other login type does nothing.
								if ((login_type == DevInfo.LT_UNBIND || login_type == DevInfo.LT_NORMAL)) {
									Intent it = new Intent(AppliAirHeaterOilYcytActivity.this, BindPhoneTipActivity.class);
									it.putExtra("handle", handle);
									it.putExtra("login_type", login_type);
									startActivity(it);
								} else if (login_type == DevInfo.LT_BIND) {
									Intent it = new Intent(AppliAirHeaterOilYcytActivity.this, BindPhoneTabActivity.class);
									it.putExtra("handle", handle);
									startActivity(it);
								}
							}
						}
					} else if (item.equals(getString(R.string.sys_dev_reroot))) {
						// Reboot needs checkLoginType to pass, a host slave whose serial equals
						// the device serial, and slave status 2. A serial mismatch does nothing
						// silently, while any other status gives the offline toast.
						if (DevInfo.checkLoginType(handle, AppliAirHeaterOilYcytActivity.this, getBaseContext())) {
							if (dev != null) {
								if (dev.objs != null) {
									final Slave slave = (Slave) dev.objs[dev.idx_slave];
									if (slave != null && slave.sn == dev.sn) {
										if (slave.status == 2) {
											showRebootDialog(slave);
										} else {
											AlertToast.showAlert(AppliAirHeaterOilYcytActivity.this, getString(R.string.sys_dev_offline));
										}
									}
								}
							}
						}

					} else if (item.equals(getString(R.string.phone_main_title))) {
						// Sets the inherited showBindTip flag before closing this screen.
						showBindTip = true;
						finish();
					}
				}
			}

		});

	}

	/**
	 * Asks for confirmation, then sends the reboot to the slave. A return of 0 shows a success
	 * toast, and any other code is passed to showRSErro for its message. The dialog is dismissed
	 * in both cases.
	 */
	private void showRebootDialog(final Slave slave) {
		new CustomDialog(this).setTitle(slave.name).setMessage(getString(R.string.slave_reboot_sure)).setCancelable(true)
				.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						int ret = CLib.ClSlaveReboot(slave.handle);
						if (ret == 0) {
							AlertToast.showAlert(AppliAirHeaterOilYcytActivity.this, getString(R.string.sys_dev_reroot_ok));
						} else {
							CLib.showRSErro(AppliAirHeaterOilYcytActivity.this, ret);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	/**
	 * Switches between the device view and the placeholder panel. A null title keeps whatever text
	 * the placeholder already has, and the title is ignored when the panel is hidden.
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
	 * Reloads everything from CLib. Nothing happens unless the device exists and its sub type is
	 * IJ_AIRHEATER. The offline panel is chosen by is_online, but the views behind it are still
	 * filled whenever heater data exists.
	 */
	private void initData() {
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			if (dev.sub_type == Slave.IJ_AIRHEATER) {
				if (!dev.is_online) {
					showLayoutNoContent(true, getString(R.string.sys_dev_offline));
				} else {
					showLayoutNoContent(false, getString(R.string.sys_dev_offline));
				}
				airheater_oilycyt = dev.airHeaterYcyt;
				Log.Activity.d("-----------airheater_oilycyt: " + airheater_oilycyt);
				if (airheater_oilycyt != null) {
					// Order matters: setCenterData clamps cur_temp on the shared heater object
					// before drawNeedleOnDashboard turns that value into a needle angle.
					setWorkingState();
					setCenterData();
					drawNeedleOnDashboard();
					setOperBtnState();
				}
			}
		}
	}

	/**
	 * Picks the running or standby look from onoff. This decides which buttons look enabled, while
	 * the click handlers check onoff again on their own.
	 */
	private void setWorkingState() {
		if (airheater_oilycyt.onoff != true) {
			onStandby();
		} else {
			onWork();
		}
	}

	/**
	 * Writes clamped values back into the heater object, so every later reader sees them. Readings
	 * below -50 become 0 and readings above 100 become 51. For example 120 shows as 51 and puts
	 * the needle at 329.88 degrees, while -10 stays -10 and calcuNextDegree then hides the needle.
	 */
	private void setCenterData() {
		if (airheater_oilycyt.cur_temp < -50) {
			airheater_oilycyt.cur_temp = 0;
		}
		if (airheater_oilycyt.cur_temp > 100) {
			airheater_oilycyt.cur_temp = 51;
		}
		txt_center_num.setText(String.valueOf(airheater_oilycyt.cur_temp));
		// While running, the line shows the time_on countdown with the off suffix; while stopped,
		// it shows time_off with the on suffix. A value of 0 hides the line.
		if (airheater_oilycyt.onoff) {
			txt_timer_desp.setText(TimeUtils.durationFormat(this, airheater_oilycyt.time_on, true)
					+ getString(R.string.appli_timer_off));
			if (airheater_oilycyt.time_on == 0) {
				txt_timer_desp.setVisibility(View.INVISIBLE);
			} else {
				txt_timer_desp.setVisibility(View.VISIBLE);
			}
		} else {
			txt_timer_desp.setText(TimeUtils.durationFormat(this, airheater_oilycyt.time_off, true)
					+ getString(R.string.appli_timer_on));
			if (airheater_oilycyt.time_off == 0) {
				txt_timer_desp.setVisibility(View.INVISIBLE);
			} else {
				txt_timer_desp.setVisibility(View.VISIBLE);
			}

		}
	}

	private void setOperBtnState() {
		showTemp();
		showGear();
		showmode();
	}

	/**
	 * Each show method fills the placeholder character in a label template with the current value
	 * or with the heater's own description text.
	 */
	private void showTemp() {
		txt_wind.setText(getString(R.string.appli_temper_set)
				.replace(getString(R.string.common_replace_char), String.valueOf(airheater_oilycyt.set_temp)));
	}

	private void showGear() {
		txt_ultr.setText(getString(R.string.appli_gear_set).replace(
				getString(R.string.common_replace_char), airheater_oilycyt.getGearDesp(getBaseContext())));
	}

	private void showmode() {
		txt_anion.setText(getString(R.string.appli_mode_set).replace(
				getString(R.string.common_replace_char), airheater_oilycyt.getModeDesp(getBaseContext())));
	}

	/**
	 * Sends a power-on only when the heater reports off; otherwise only a toast appears. A nonzero
	 * return is an immediate failure, while the final result comes later through CallbackHandler.
	 */
	@OnClick(R.id.butt_power_on)
	public void onClickPowerOn(View v) {
		int ret;
		if (airheater_oilycyt != null) {
			if (airheater_oilycyt.onoff != true) {
				last_power_request = 1;
				ret = CLib.ClSetIaAirHeaterYcytOnoff(handle, true);
				if (ret != 0) {
					CLib.showRSErro(getBaseContext(), ret);
				}
			} else {
				AlertToast.showAlert(this, getString(R.string.appli_on_already));
			}
		}
	}

	/**
	 * The same as power on with the state check reversed. It stores 2 so events 1060 and 1066 show
	 * the power-off wording.
	 */
	@OnClick(R.id.butt_power_off)
	public void onClickPowerOff(View v) {
		int ret;
		if (airheater_oilycyt != null) {
			if (airheater_oilycyt.onoff) {
				last_power_request = 2;
				ret = CLib.ClSetIaAirHeaterYcytOnoff(handle, false);
				if (ret != 0) {
					CLib.showRSErro(getBaseContext(), ret);
				}
			} else {
				AlertToast.showAlert(this, getString(R.string.appli_off_already));
			}
		}
	}

	/**
	 * Both timer buttons open the same chooser. This one is for a running heater and passes false;
	 * the other is for a stopped heater and passes true.
	 */
	@OnClick(R.id.button_timer)
	public void onClickBtnTimerOff(View v) {
		if (airheater_oilycyt != null) {
			if (!airheater_oilycyt.onoff) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				showTimerChooser(false);
			}
		}
	}

	@OnClick(R.id.button_timer_on)
	public void onClickBtnTimerOn(View v) {
		if (airheater_oilycyt != null) {
			if (airheater_oilycyt.onoff) {
				AlertToast.showAlert(this, getString(R.string.appli_off_first));
			} else {
				showTimerChooser(true);
			}
		}
	}

	/**
	 * Temperature and gear can be set only while running and only in mode 5. Mode 5 is also the
	 * only mode in which onWork draws these two buttons as enabled.
	 */
	@OnClick(R.id.button_wind)
	public void onClickBtnTemp(View v) {
		if (airheater_oilycyt != null) {
			if (!airheater_oilycyt.onoff) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				if (airheater_oilycyt.mode == 5) {
					showTemperChooser();
				} else {
					AlertToast.showAlert(this, getString(R.string.appli_airheater_mode_temper_first));
				}
			}
		}
	}

	@OnClick(R.id.button_ultraviolet)
	public void onClickBtnGear(View v) {
		if (airheater_oilycyt != null) {
			if (!airheater_oilycyt.onoff) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				if (airheater_oilycyt.mode == 5) {
					showGearChooser();
				} else {
					AlertToast.showAlert(this, getString(R.string.appli_airheater_mode_temper_first));
				}
			}
		}
	}

	@OnClick(R.id.button_anion)
	public void onClickBtnMode(View v) {
		if (airheater_oilycyt != null) {
			if (!airheater_oilycyt.onoff) {
				AlertToast.showAlert(this, getString(R.string.appli_on_first));
			} else {
				showModeSetDialg();
			}
		}
	}

	/**
	 * The wheel lists 1 to 35, so item index = temperature - 1. For example set_temp 20 selects
	 * item 19, and confirming item 19 sends 20. The hour wheel of the shared time layout is
	 * reused, and the other two wheels are hidden.
	 */
	private void showTemperChooser() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.plug_time_layout, null);
		WheelView desp = (WheelView) ViewUtils.findViewById(this, view, R.id.desp);
		desp.setVisibility(View.GONE);
		final WheelView wheel_temper = (WheelView) ViewUtils.findViewById(this, view, R.id.hour);
		wheel_temper.setAdapter(new NumericWheelAdapter(1, 35));
		if (airheater_oilycyt != null) {
			wheel_temper.setCurrentItem(airheater_oilycyt.set_temp - 1);
		}
		wheel_temper.setLabel("℃");
		wheel_temper.setCyclic(false);
		WheelView mins = (WheelView) ViewUtils.findViewById(this, view, R.id.mins);
		mins.setVisibility(View.GONE);
		addChangingListener(wheel_temper, getString(R.string.appli_timer_unit));

		new CustomDialog(this).setTitle(getString(R.string.appli_temp_title)).setView(view)
				.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						int ret;
						int temper_set = wheel_temper.getCurrentItems() + 1;
						// The needles are redrawn from the heater's stored values, which do not
						// yet include the new selection.
						drawNeedleOnDashboard();
						ret = CLib.ClSetIaAirHeaterYcytTemp(handle, temper_set);
						if (ret != 0) {
							CLib.showRSErro(getBaseContext(), ret);
						}
						dialog.dismiss();
					}

				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	/**
	 * The list index is mode - 1, and which + 1 is sent back. The fifth entry, index 4, therefore
	 * sends mode 5, the mode that unlocks the temperature and gear buttons. Mode values below 1
	 * preselect the first entry.
	 */
	private void showModeSetDialg() {
		String[] items = new String[] {
		getString(R.string.appli_airheater_mode_comfot),
		getString(R.string.appli_airheater_mode_fasthot), 
		getString(R.string.appli_airheater_mode_sleep),
		getString(R.string.appli_airheater_mode_save),
		getString(R.string.appli_airheater_mode_temper)};
		int mode_index = airheater_oilycyt.mode - 1;
		if (mode_index < 0) {
			mode_index = 0;
		}
		new CustomDialog(this).setTitle(getString(R.string.appli_mode_ycyt_title)).setCancelable(true).setSingleChoiceItems(items, mode_index,
				new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						int ret = CLib.ClSetIaAirHeaterYcytMode(handle, which + 1);
						if (ret != 0) {
							CLib.showRSErro(getBaseContext(), ret);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	/**
	 * Three entries map to gear values 2, 3 and 4. For example gear 3 preselects index 1, and
	 * choosing the last entry sends 4. Out-of-range gears are clamped to the first or last entry
	 * for preselection only.
	 */
	private void showGearChooser() {
		final String[] items = new String[] { getString(R.string.appli_low), getString(R.string.appli_mid), getString(R.string.appli_hi) };
		int gear_index = airheater_oilycyt.gear - 2;
		if (gear_index < 0) {
			gear_index = 0;
		} else if (gear_index > 2) {
			gear_index = 2;
		}
		new CustomDialog(this).setTitle(getString(R.string.appli_gear_title)).setCancelable(true).setSingleChoiceItems(items, gear_index,
				new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						int ret = CLib.ClSetIaAirHeaterYcytGear(handle, which + 2);
						if (ret != 0) {
							CLib.showRSErro(getBaseContext(), ret);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	/**
	 * Running look. The mode image and description come from the heater object, and the
	 * temperature and gear buttons get their active backgrounds only in mode 5.
	 */
	public void onWork() {
		view_center_main.setBackgroundResource(R.drawable.device_application_middle_bg);
		img_state.setImageResource(airheater_oilycyt.getModeImg());
		txt_state.setText(airheater_oilycyt.getModeDesp(getBaseContext())
				+ getString(R.string.appli_mode_set_desp));
		btn_timer.setBackgroundResource(R.drawable.controls_timer_off_selector);
		btn_timer_on.setBackgroundResource(R.drawable.controls_timer_selector);
		btn_anion.setBackgroundResource(R.drawable.controls_appli_mode_selector);
		if (airheater_oilycyt.mode == 5) {			
			btn_wind.setBackgroundResource(R.drawable.controls_appli_temp_selector);
			btn_ultr.setBackgroundResource(R.drawable.controls_wind_selector);
		} else {
			btn_wind.setBackgroundResource(R.drawable.controls_appli_temp_off_selector);
			btn_ultr.setBackgroundResource(R.drawable.controls_wind_off_selector);
		}
	}

	/**
	 * Standby look. A fixed rest image and standby text are shown, and every control except the
	 * timer-on button gets its off background.
	 */
	private void onStandby() {
		view_center_main.setBackgroundResource(R.drawable.device_application_middle_off_bg);
		img_state.setImageResource(R.drawable.plug_rest);
		txt_state.setText(getString(R.string.appli_state_standby));
		btn_timer.setBackgroundResource(R.drawable.controls_timer_selector);
		btn_timer_on.setBackgroundResource(R.drawable.controls_timer_off_selector);
		btn_wind.setBackgroundResource(R.drawable.controls_appli_temp_off_selector);
		btn_ultr.setBackgroundResource(R.drawable.controls_wind_off_selector);
		btn_anion.setBackgroundResource(R.drawable.controls_appli_mode_off_selector);
	}

	/**
	 * The wheel position is the stored time divided by 60, and the confirmed item is multiplied by
	 * 60 before sending. For example time_on 180 preselects item 3, and choosing item 2 sends 120.
	 * With is_on false, the chooser reads time_on and calls the TimerOn setter; with true, it
	 * reads time_off and calls the Timer setter.
	 */
	private void showTimerChooser(final boolean is_on) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.plug_time_layout, null);
		WheelView desp = (WheelView) ViewUtils.findViewById(this, view, R.id.desp);
		desp.setVisibility(View.GONE);
		final WheelView wheel_time = (WheelView) ViewUtils.findViewById(this, view, R.id.hour);
		wheel_time.setAdapter(new NumericWheelAdapter(this, 0, 15, 6));
		String timer_title = "";
		if (airheater_oilycyt != null) {
			if (is_on != true) {
				wheel_time.setCurrentItem(airheater_oilycyt.time_on / 60);
				timer_title = getString(R.string.appli_time_ycyt_title);
			} else {
				wheel_time.setCurrentItem(airheater_oilycyt.time_off / 60);
				timer_title = getString(R.string.appli_timeon_ycyt_title);
			}
		}
		wheel_time.setCyclic(false);
		WheelView mins = (WheelView) ViewUtils.findViewById(this, view, R.id.mins);
		mins.setVisibility(View.GONE);
		addChangingListener(wheel_time, getString(R.string.appli_timer_unit));

		new CustomDialog(this).setTitle(timer_title).setView(view)
				.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						int ret;

						// The heater object may be gone by the time the dialog is confirmed, so
						// the dialog simply closes without sending anything.
						if (airheater_oilycyt == null) {
							dialog.dismiss();
							return;
						}
						if (is_on != true) {
							ret = CLib.ClSetIaAirHeaterYcytTimerOn(handle, wheel_time.currentItem * 60);
						} else {
							ret = CLib.ClSetIaAirHeaterYcytTimer(handle, wheel_time.currentItem * 60);
						}
						if (ret != 0) {
							CLib.showRSErro(getBaseContext(), ret);
						}
						dialog.dismiss();
					}

				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	// no-op: the wheel label is not updated
	private void addChangingListener(final WheelView wheel, final String label) {
	}

	/**
	 * Runs the base handling first, then maps each result event to one toast. Only event 4 changes
	 * state: it re-reads the device and redraws the whole screen. Unlisted events do nothing here.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {

		case 37:
			AlertToast.showAlert(this, getString(R.string.common_dev_busy));
			break;
		case 1062:
			AlertToast.showAlert(this, getString(R.string.appli_info_temp_fail));
			break;
		case 1063:
			AlertToast.showAlert(this, getString(R.string.appli_info_mode_fail));
			break;
		case 1064:
			AlertToast.showAlert(this, getString(R.string.appli_info_gear_fail));
			break;
		case 1066:
			// The power events depend on last_power_request being set by the button handlers
			// before the request is sent. A value of 0 falls through to the generic message.
			if (last_power_request == 1) {
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_fail));
			} else if(last_power_request == 2){
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_off_fail));
			} else {
				AlertToast.showAlert(this, getString(R.string.appli_info_power_fail));
			}
			
			break;
		case 1065:
			AlertToast.showAlert(this, getString(R.string.appli_info_timeroff_fail));
			break;
		case 1067:
			AlertToast.showAlert(this, getString(R.string.appli_info_timeron_fail));
			break;
		case 1057:
			AlertToast.showAlert(this, getString(R.string.appli_info_mode_ok));
			break;
		case 1058:
			AlertToast.showAlert(this, getString(R.string.appli_info_gear_ok));
			break;
		case 1060:
			
			if (last_power_request == 1) {
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_ok));
			} else if(last_power_request == 2){
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_off_ok));
			} else {
				AlertToast.showAlert(this, getString(R.string.appli_info_power_ok));
			}
			
			break;
		case 1059:
			AlertToast.showAlert(this, getString(R.string.appli_info_timeroff_ok));
			break;
		case 1061:
			AlertToast.showAlert(this, getString(R.string.appli_info_timeron_ok));
			break;
		case 4:
			refreshDev();
			initData();
			break;
		}
	}

	/**
	 * Works out new target angles for both needles and animates each one from its current angle.
	 */
	private void drawNeedleOnDashboard() {
		if (airheater_oilycyt != null) {
			calcuNextDegree();
			startRotateWithAnimation(mNeedleCurrentDegree, mNeedleNextDegree);
			startSetRotateWithAnimation(mSetNeedleCurrentDegree, mSetNeedleNextDegree);
		}
	}

	/**
	 * Angle = value * 5.88 + 30. A current temperature of 20 gives 147.6, and a set temperature of
	 * 35 gives 235.8. Out-of-range values hide the needle and leave its target angle unchanged, so
	 * the animation that follows goes back to the previous angle.
	 */
	private void calcuNextDegree() {
		if (airheater_oilycyt.cur_temp < 0 || airheater_oilycyt.cur_temp > 51) {
			aircondition_imageview_needle.setVisibility(View.GONE);
		} else {
			aircondition_imageview_needle.setVisibility(View.VISIBLE);
			mNeedleNextDegree = 0 + airheater_oilycyt.cur_temp * 5.88f + 30;
		}
		if (airheater_oilycyt.set_temp < 1 || airheater_oilycyt.set_temp > 35) {
			aircondition_imageview_needle2.setVisibility(View.GONE);
		} else {
			aircondition_imageview_needle2.setVisibility(View.VISIBLE);
			mSetNeedleNextDegree = 0 + airheater_oilycyt.set_temp * 5.88f + 30;
		}
	}

	/**
	 * Turns the needle about its centre. Because setFillAfter keeps the end angle, the stored
	 * current angle always matches what is on screen for the next call.
	 */
	private void startRotateWithAnimation(float fromDegree, float toDegree) {
		RotateAnimation animation1 = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(NEEDLE_ANIMATION_DURATION);
		animation1.setFillAfter(true);
		aircondition_imageview_needle.startAnimation(animation1);
		mNeedleCurrentDegree = toDegree;
	}
	
	/**
	 * The same as startRotateWithAnimation, for the set-temperature needle and its own angle
	 * field.
	 */
	private void startSetRotateWithAnimation(float fromDegree, float toDegree) {
		RotateAnimation animation2 = new RotateAnimation(fromDegree, toDegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation2.setDuration(NEEDLE_ANIMATION_DURATION);
		animation2.setFillAfter(true);
		aircondition_imageview_needle2.startAnimation(animation2);
		mSetNeedleCurrentDegree = toDegree;
	}
		
}
