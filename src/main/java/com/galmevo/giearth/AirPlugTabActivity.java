/*
 * Shows a three-tab screen for one device, identified by the integer "handle" extra, and each tab
 * hosts a child activity started with the same extras bundle. onCreate reads the extras, looks up
 * the device and builds the tabs. Each onStart looks the device up again and rebuilds the overflow
 * menu. The tab listener moves the underline and title colour to the selected tab, menu clicks are
 * matched by item text, and native callbacks refresh the title or show toasts.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class AirPlugTabActivity extends BaseTabActivity {
	/**
	 * Shared with all three tab intents, so any key added here before initPage, such as
	 * "ShowTitle", reaches every child activity.
	 */
	Bundle Extras;
	/**
	 * Stays 0 when the activity is started without extras.
	 */
	int handle;
	DevInfo dev;
	private boolean is_from_list = false;
	/**
	 * Tab ids are the tab label strings, because initPage uses the same resources as tab spec
	 * tags, so the comparisons here must use those same resources.
	 */
	private TabHost.OnTabChangeListener MyTabChangedListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			if (getString(R.string.v3_tab_control).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title,
						R.color.main_color);
				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title,
						R.color.background);
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title,
						R.color.background);

			} else if (getString(R.string.v3_tab_eletric).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title,
						R.color.background);
				tvTab2.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title,
						R.color.main_color);
				tvTab3.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title,
						R.color.background);
			} else if (getString(R.string.v3_tab_intell).equals(tabId)) {
				tvTab1.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab1.tabwidget_title,
						R.color.background);

				tvTab2.img_line.setVisibility(View.GONE);
				colorUtils.SetTextColor(tvTab2.tabwidget_title,
						R.color.background);
				tvTab3.img_line.setVisibility(View.VISIBLE);
				colorUtils.SetTextColor(tvTab3.tabwidget_title,
						R.color.main_color);

			}
		}

	};

	/**
	 * Set in initPage before the listener is attached, so the listener never sees them null.
	 */
	private TabwidgetHolder tvTab1;
	private TabwidgetHolder tvTab2;
	private TabwidgetHolder tvTab3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager);
		Extras = this.getIntent().getExtras();
		// An empty bundle keeps the later putBoolean and putExtras calls working when no extras
		// were passed, and handle then stays 0.
		if (Extras == null) {
			Extras = new Bundle();
		} else {
			handle = Extras.getInt("handle", 0);
			is_from_list = Extras.getBoolean("is_from_list", false);
		}

		// May be null; later uses check for null before reading it.
		dev = CLib.DevLookup(handle);
		// Must come before initPage, because Intent.putExtras copies the bundle's entries at the
		// moment it is called.
		Extras.putBoolean("ShowTitle", false);
		setTitle(getString(R.string.v3_tab));
		initPage();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs again when returning from other screens, so the title and menu pick up changes such
		// as a new nickname or the online state.
		initData();
		initTitle();
	}

	/**
	 * Refreshes the dev field used by the menu handlers. When the lookup fails, the title set in
	 * onCreate stays.
	 */
	public void initData() {
		dev = CLib.DevLookup(handle);
		if (dev != null) {
			setTitle(dev.getShowNickorName());
		}
	}

	/**
	 * The overflow menu is rebuilt on each onStart. The last item depends on the user type and on
	 * where the screen was opened from.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		initData();

		// The control centre label is the fallback when the device is unknown; otherwise the label
		// depends on the device sub_type.
		String gateway_info = getString(R.string.control_center);
		if (dev != null)
			gateway_info = SlaveStatInfo.getDevInfoTitle(this, dev.sub_type);
		MoreMenuData MenuData = new MoreMenuData(
				R.drawable.fun_dev_control_center, gateway_info);
		data.add(MenuData);
		// add for match
		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.fun_sys_color,
				getString(R.string.v3_list_long_changmatch));
		data.add(MenuData1);

		MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_set_color,
				getString(R.string.system_settings));
		data.add(MenuData2);
		MoreMenuData MenuData3 = new MoreMenuData(R.drawable.sys_reboot,
				getString(R.string.sys_dev_reroot));
		data.add(MenuData3);
		MoreMenuData MenuData4 = new MoreMenuData(R.drawable.sys_us,
				getString(R.string.sys_settings_about));
		data.add(MenuData4);
		// A phone user always gets the phone_main_title item. Other users get "back" when the
		// screen was opened from a list, and "exit" otherwise.
		UserInfo user = CLib.UserLookup(handle);
		if (user != null && user.is_phone_user) {
			MenuData = new MoreMenuData(R.drawable.set_logout,
					getString(R.string.phone_main_title));
			data.add(MenuData);
		} else {
			if (is_from_list) {
				MenuData = new MoreMenuData(R.drawable.set_logout,
						getString(R.string.v3_list_back_title));
				data.add(MenuData);
			} else {
				MenuData = new MoreMenuData(R.drawable.set_logout,
						getString(R.string.phone_more_exit));
				data.add(MenuData);
			}
		}
		// Clicks are dispatched by comparing the item text with the same string resources used to
		// build the menu, so labels and branches must stay in step.
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {

				// The gateway label varies with sub_type, so it is matched through SlaveStatInfo
				// rather than one fixed string.
				if (SlaveStatInfo.is_gateway_title(AirPlugTabActivity.this,
						item)) {
					// A fresh lookup, which shadows the field, so the online check reflects the
					// state at click time rather than at the last onStart.
					DevInfo dev = CLib.DevLookup(handle);
					if (dev != null && dev.is_online) {
						Intent it = new Intent(
								AirPlugTabActivity.this,
								DevInfoActivity.class);
						it.putExtra("slave_handle", dev.handle);
						it.putExtra("slave_sn", dev.sn);
						it.putExtra("slave_name", dev.name);
						it.putExtra("slave_type", dev.sub_type);
						it.putExtra("isAirPlug", true);
						startActivity(it);
					} else {
						AlertToast.showAlert(AirPlugTabActivity.this,
								getString(R.string.sys_dev_offline));
					}
				} else if (item
						.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.putExtra("is_v3_list", true);
					it.setClass(AirPlugTabActivity.this, AppAboutActivity.class);
					startActivity(it);

				} else if (item.equals(getString(R.string.quik_configer))) {

					Intent it = new Intent(AirPlugTabActivity.this,
							QuikConfigerOne.class);
					Bundle b = new Bundle();
					b.putInt("dev_handle", 0);
					it.putExtras(b);
					startActivity(it);

				} else if (item.equals(getString(R.string.system_settings))) {

					Intent it = new Intent(AirPlugTabActivity.this,
							SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					it.putExtra("is_v3_set", true);
					startActivity(it);

				} else if (item.equals(getString(R.string.sys_dev_reroot))) {
					// Uses the dev field as it was at the last initData call, not a fresh lookup.
					if (dev != null && dev.is_online) {
						showRebootDialog(dev);
					} else {
						AlertToast.showAlert(AirPlugTabActivity.this,
								getString(R.string.sys_dev_offline));
					}
				} else if (item.equals(getString(R.string.phone_more_exit))) {
					// user is the lookup made when the menu was built; logout and removal run only
					// if that lookup found one.
					if (user != null) {
						CLib.ClUserLogout(user.UserHandle);
						CLib.removeUserByUserHandle(user.UserHandle);
					}
					finish();

				} else if (item.equals(getString(R.string.v3_list_back_title))) {
					BaseActivity.showBindTip = true;
					finish();
				} else if (item.equals(getString(R.string.phone_main_title))) {
					BaseActivity.showBindTip = true;
					finish();
				} else if (item.equals(getString(R.string.v3_list_long_changmatch))) {
					// Editing needs only a known device, not an online one.
					if (dev == null) {
						AlertToast.showAlert(AirPlugTabActivity.this,
								getString(R.string.sys_dev_offline));
						return;
					}
					 Intent intentToEditInfo = new Intent(AirPlugTabActivity.this, SmartSocketEditInfoActivity.class);
					 intentToEditInfo.putExtra("dev_handle", dev.handle);
					 intentToEditInfo.putExtra("isLongChangematch", true);
					 startActivity(intentToEditInfo);
				}

			}
		});
	}

	/**
	 * Asks for confirmation first. On OK, ClSlaveReboot returning 0 shows a success toast, and any
	 * other code is passed to showRSErro.
	 */
	private void showRebootDialog(final DevInfo dev) {

		new CustomDialog(this).setTitle(dev.name)
				.setMessage(getString(R.string.slave_reboot_sure))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

					@Override
					public void onClick(CustomDialogInterface dialog, int which,
							CharSequence item) {
						int ret = CLib.ClSlaveReboot(dev.handle);
						if (ret == 0) {
							AlertToast.showAlert(AirPlugTabActivity.this,
									getString(R.string.sys_dev_reroot_ok));
						} else {
							CLib.showRSErro(AirPlugTabActivity.this, ret);
						}
						// The dialog is dismissed on both success and error.
						dialog.dismiss();
					}

				})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();
	}

	/**
	 * All three intents carry the same extras. Each tab spec tag equals its label string, which
	 * the change listener compares against.
	 */
	private void initPage() {

		Intent controlIntent = new Intent(this, AirPlugControlActivity.class);
		controlIntent.putExtras(Extras);
		Intent electricIntent = new Intent(this, AirPlugElectricActivity.class);
		electricIntent.putExtras(Extras);
		Intent intellIntent = new Intent(this, AirPlugIntellActivity.class);
		intellIntent.putExtras(Extras);

		// The TabHost must be set up before tabs are added.
		tabHost.setup();

		View tabIndicator1 = LayoutInflater.from(this).inflate(
				R.layout.tabwidget, null);
		tvTab1 = new TabwidgetHolder();
		ViewUtils.inject(tvTab1, tabIndicator1, this);
		tvTab1.tabwidget_title.setText(getString(R.string.v3_tab_control));
		// The listener is attached only after all tabs are added, so the first tab's selected
		// style is applied here directly.
		tvTab1.img_line.setVisibility(View.VISIBLE);
		colorUtils
				.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);

		View tabIndicator2 = LayoutInflater.from(this).inflate(
				R.layout.tabwidget, null);
		tvTab2 = new TabwidgetHolder();
		ViewUtils.inject(tvTab2, tabIndicator2, this);
		tvTab2.tabwidget_title.setText(getString(R.string.v3_tab_eletric));
		// Tabs two and three start unselected, with the underline hidden. Their title colour is
		// set only by the listener.
		tvTab2.img_line.setVisibility(View.GONE);

		View tabIndicator3 = LayoutInflater.from(this).inflate(
				R.layout.tabwidget, null);
		tvTab3 = new TabwidgetHolder();
		ViewUtils.inject(tvTab3, tabIndicator3, this);
		tvTab3.tabwidget_title.setText(getString(R.string.v3_tab_intell));
		tvTab3.img_line.setVisibility(View.GONE);

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.v3_tab_control))
				.setIndicator(tabIndicator1).setContent(controlIntent));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.v3_tab_eletric))
				.setIndicator(tabIndicator2).setContent(electricIntent));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.v3_tab_intell))
				.setIndicator(tabIndicator3).setContent(intellIntent));
		// Attached after addTab, so adding the first tab does not trigger it.
		tabHost.setOnTabChangedListener(MyTabChangedListener);
		tabHost.setCurrentTab(0);

	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		// The base handler runs first; the cases below only add screen-specific reactions.
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {
		case 2:
			AlertToast.showAlert(getBaseContext(), "网络不给力！");
			break;
		case 4:
			// Looks the device up again and refreshes the title.
			initData();
			break;
		case AirPlug.SAE_SET_NICK_NAME_FAILED:
			AlertToast.showAlert(getBaseContext(), "抱歉，密码设置失败！");
			break;
		case AirPlug.SAE_SET_NICK_NAME_OK:
			AlertToast.showAlert(getBaseContext(), "密码设置成功！");
			break;
		default:
			break;
		}
	}

	/**
	 * The two fields are filled by ViewUtils.inject from the inflated tabwidget layout, using the
	 * resource ids in the annotations.
	 */
	public class TabwidgetHolder {
		@ViewInject(R.id.TextView_tabwidget_title)
		TextView tabwidget_title;
		@ViewInject(R.id.ImageView_tabwidget_line)
		ImageView img_line;
	}
}
