/*
 * Shows devices in an expandable list with two titled groups: devices stored in the local
 * database, and devices a LAN probe found that are not stored yet. A reload (showAllDevs calling
 * getDataByDev) rebuilds the parallel groupData and childData lists, starts a background login for
 * each stored device, drops empty groups, and restores each group's collapse state and the scroll
 * offset. CallbackHandler receives library events and copies online and login state into the
 * stored rows through refreshLoginDevs, saving it to the database. A tap opens a control page or a
 * password prompt, a long press offers rename, password change or delete, and the back paths show
 * a dialog whose buttons may log out and close the list.
 */
package com.galmevo.giearth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class AirPlugListActivty extends BaseActivity {

	@ViewInject(R.id.ExpandableListView_page_equipment_list)
	private ExpandableListView	list_air_plug;			// ListView组件
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private View				   view_env;
	private ExpandAdapter		   airplug_adapter;

	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout				   env_lin;						// 运维显示
	/**
	 * Injected from the same layout id as view_env, so both fields refer to the same banner view.
	 */
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private RelativeLayout		   rel_banner_bg;

	@ViewInject(R.id.ImageView_page_equipment_list_alert)
	ImageView					   img_alert;

	@ViewInject(R.id.RelativeLayout_page_equipment_list_no_content)
	private RelativeLayout		   layout_no_content;
	@ViewInject(R.id.TextView_page_equipment_list_no_content)
	private TextView			   text_no_content;

	private Bundle				   Extras;
	/**
	 * User handle taken from the launching intent's "handle" extra, 0 when absent; used by the
	 * menu's user lookup, refreshData and the about page.
	 */
	private int					   handle			  = 0;
	/**
	 * Shared scratch reference: getScanDevs overwrites it as its loop variable and refreshData
	 * replaces it with the device found for handle.
	 */
	private DevInfo				   dev;
	/**
	 * Last dialog built by showExitIdenDiag; onBackBtnClick shows this same dialog again instead
	 * of building a new one.
	 */
	private AlertDialog			   alerdialog;
	/**
	 * Set in onCreate and cleared in onDestroy only when it still points at the instance being
	 * destroyed, so an older instance never clears a newer one.
	 */
	public static AirPlugListActivty	_instance = null;
	private AirPlug[]			   air_plugs		  = null;
	private int					   scrollPos;									// listview当前第一个显示的条目
	/**
	 * Pixel top of the first visible row, paired with scrollPos to restore the scroll offset after
	 * a reload.
	 */
	private int					   scrollTop;
	/**
	 * Rows of the stored-devices group; getSqlDevs puts this exact list object into childData, so
	 * adding to it adds to the displayed group.
	 */
	private ArrayList<DevInfo> 	   sql_devs			  = new ArrayList<DevInfo>();
	/**
	 * Group titles, kept parallel to childData: index i of both lists describes the same group.
	 */
	private List<String>		   groupData		  = new ArrayList<String>();
	private List<List<DevInfo>>	   childData		  = new ArrayList<List<DevInfo>>();
	private List<Integer>		   addedItem		  = new ArrayList<Integer>();
	/**
	 * Titles of groups that were collapsed before a reload; titles are kept rather than positions
	 * because positions shift when an empty group is dropped.
	 */
	private List<String>		   neededCollapseGroup = new ArrayList<String>();
	/**
	 * Allows the automatic jump to the control page once per activity instance; cleared after that
	 * jump starts.
	 */
	private boolean				   is_onlyone_first    = true;
	/**
	 * True only while the exit dialog was opened from the menu entry; then its negative button
	 * only closes the dialog instead of logging out and finishing.
	 */
	private boolean				   is_phone_menu       = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_equipment_list);
		_instance = this;
		setTitleVisibility(true);
		setTitle("我的壁挂宝");
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
		}
		// getViews must run before showAllDevs because it creates airplug_adapter, which
		// showAllDevs reads straight away.
		getViews();
		addTitleAddBtn();
		showAllDevs();
		initTitle();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_instance == this)
			_instance = null;
	}

	// 后退按钮
	@Override
	public void onBackBtnClick() {
		is_phone_menu = false;
		// The back button shows the existing dialog again; the system back key in onKeyDown always
		// builds a new one.
		if (alerdialog != null) {
			alerdialog.show();
		}
		else {
			showExitIdenDiag();
		}
	}

	/**
	 * Reloads the list while keeping collapse state: titles of collapsed groups are saved, the
	 * data is rebuilt, then each group is collapsed if its title was saved and expanded otherwise,
	 * so groups start out expanded.
	 */
	private void showAllDevs() {
		showLayoutNoContent(false, "");
		neededCollapseGroup.clear();
		for (int i = 0; i < airplug_adapter.getGroupCount(); i++) {
			if(!list_air_plug.isGroupExpanded(i)){
				neededCollapseGroup.add(groupData.get(i));
			}
		}
		getDataByDev();
		for (int i = 0; i < airplug_adapter.getGroupCount(); i++) {
			boolean neededCollapse = false;
			for (int j = 0; j < neededCollapseGroup.size(); j++) {
				if(neededCollapseGroup.get(j).equals(groupData.get(i))){
					neededCollapse = true;
					break;
				}
			}
			if(neededCollapse){
				list_air_plug.collapseGroup(i);
			}
			else {
				// Example: stored group collapsed and scan group expanded; after the stored group
				// empties, the scan group moves to index 0 and still expands because only its
				// title is compared.
				list_air_plug.expandGroup(i);
			}
		}
		// childData holds only non-empty groups here, so size 0 means neither stored nor scanned
		// devices exist.
		if (childData.size() == 0) {
			showLayoutNoContent(true, getString(R.string.v3_list_no_aplug));
		}
		else {
			showLayoutNoContent(false, getString(R.string.v3_list_no_aplug));
		}
		airplug_adapter.notifyDataSetChanged();
	}

	// 根据设备组织列表显示数据
	private void getDataByDev() {
		// All three lists are cleared first so the reload never appends to rows from an earlier
		// load.
		groupData.clear();
		childData.clear();
		addedItem.clear();
		groupData.add("壁挂宝");
		groupData.add("局域网扫描设备");
		// Order matters: getSqlDevs fills index 0 and loads sql_devs, and getScanDevs then uses
		// sql_devs to skip known devices and inserts at index 1, which needs index 0 to exist.
		getSqlDevs();
		getScanDevs();

		// 列表为空时，不显示相关分组
		for (int i = 0; i < childData.size(); i++) {
			// Empty groups are removed from both parallel lists together; i-- revisits the index
			// because the next group shifts into it. Example: [stored(0 rows), scan(2 rows)]
			// becomes [scan] with i back at 0.
			if (childData.get(i).size() <= 0) {
				childData.remove(i);
				groupData.remove(i);
				i--;
			}
		}
		// A device already logged in keeps its state and handle in the reloaded rows.
		for (int i = 0; i < sql_devs.size(); i++) {
			// Library user records are looked up by serial; each device with a live user has its
			// login state copied into the fresh database row.
			UserInfo user = CLib.UserLookupBySn(sql_devs.get(i).sn);
			if (user != null && user.dev != null && user.dev[0] != null)
				refreshLoginDevs(user.dev[0]);
		}
		// Restores the position saved by the scroll listener, since rebuilding the data would
		// otherwise lose it.
		list_air_plug.setSelectionFromTop(scrollPos, scrollTop);
		airplug_adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the scan group from the probe list: an entry is kept only if no stored device has its
	 * serial, its run mode is master or independent, and its dev_type is 16; only sub_type and sn
	 * are filled in.
	 */
	private void getScanDevs() {
		ArrayList<DevInfo> scan_devs = new ArrayList<DevInfo>();
		LanDevInfo[] lan_dev = CLib.ClGetProbeList();

		// A null probe list still yields an empty group at index 1, which getDataByDev then drops.
		if (lan_dev != null) {
			for (int i = 0; i < lan_dev.length; i++) {
				LanDevInfo laninfo = lan_dev[i];
				boolean is_found = false;
				for (int j = 0; j < sql_devs.size(); j++) {
					dev = sql_devs.get(j);
					if (laninfo.dev_sn == dev.sn) {
						is_found = true;
						break;
					}
				}
				if (!is_found) {
					if (laninfo.dev_run_mode == DevInfo.DR_MODE_MASTER || laninfo.dev_run_mode == DevInfo.DR_MODE_INDPD) {
						if (laninfo.dev_type == 16) {
							DevInfo scan_dev = new DevInfo();
							scan_dev.sub_type = laninfo.dev_type;
							scan_dev.sn = laninfo.dev_sn;
							scan_devs.add(scan_dev);
						}
					}
				}
			}
		}
		// Inserted at index 1 so the scan group stays aligned with the second title added in
		// getDataByDev.
		childData.add(1, scan_devs);
	}

	private void getSqlDevs() {
		// 获取数据库的中的智能插座设备
		sql_devs = SQLiteUtils.get_all_v3_devs(getBaseContext());
		childData.add(0, sql_devs);
		for (int i = 0; i < sql_devs.size(); i++) {
			// A login is started for every stored device on each reload, including reloads
			// triggered by event 901.
			LoginBackground(sql_devs.get(i));
		}
	}

	/**
	 * isShow true hides the list and shows the empty-state view, setting its text only when title
	 * is non-null; false shows the list and hides that view.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			list_air_plug.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		}
		else {
			list_air_plug.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.TextView_page_equipment_list_no_content)
	public void onClickNoAPlug(View v) {
		Intent intentToAddDevice = new Intent(AirPlugListActivty.this, PhoneAddDeviceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAddAir", true);
		intentToAddDevice.putExtras(bundle);
		// 808 is the request code that onActivityResult checks to add the returned device.
		startActivityForResult(intentToAddDevice, 808);
	}

	/**
	 * Offers the two add paths; both start their activity with request code 808, so their results
	 * go through onActivityResult.
	 */
	public void AddAirPlug() {
		final String[] items = { getString(R.string.add_new_air), getString(R.string.add_pluged_air) };
		CustomDialog customDialog = new CustomDialog(this);
		customDialog.setTitle(getString(R.string.please_choose));
		customDialog.setCancelable(true);
		customDialog.setItems(items, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				// The choice is matched by item text, so these strings must equal the ones in
				// items.
				if (item.equals(getString(R.string.add_new_air))) {
					Intent intentToSmartConfig = new Intent(AirPlugListActivty.this, SmartSocketConfigerOneActivity.class);
					startActivityForResult(intentToSmartConfig, 808);
				}
				else if (item.equals(getString(R.string.add_pluged_air))) {
					Intent intentToAddDevice = new Intent(AirPlugListActivty.this, PhoneAddDeviceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isAddAir", true);
					intentToAddDevice.putExtras(bundle);
					startActivityForResult(intentToAddDevice, 808);
				}
				dialog.dismiss();
			}
		});
		customDialog.show();
	}

	// 初始化组件
	private void getViews() {
		rel_banner_bg.setVisibility(View.VISIBLE);
		img_alert.setVisibility(View.GONE);
		list_air_plug.setBackgroundResource(R.drawable.com_bank_bg);
		list_air_plug.setDivider(null);
		// The adapter reads groupData and childData directly, so any change to those lists needs
		// notifyDataSetChanged afterwards.
		airplug_adapter = new ExpandAdapter(this);
		list_air_plug.setAdapter(airplug_adapter);
		list_air_plug.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The first visible position is recorded only when scrolling stops.
					scrollPos = list_air_plug.getFirstVisiblePosition();
				}
				if (childData != null) {
					View v = list_air_plug.getChildAt(0);
					// The top offset is read on every scroll-state change; with no child row
					// visible it falls back to 0.
					scrollTop = (v == null) ? 0 : v.getTop();// 滚回顶部时处理
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void refreshData() {
		// Refreshes dev from handle; the menu listener calls this before acting on any entry.
		dev = CLib.DevLookup(handle);
	}

	private void initTitle() {

		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		MoreMenuData MenuData = new MoreMenuData(R.drawable.sys_v3_phone, "使用手机账号管理");
		data.add(MenuData);

		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
		data.add(MenuData1);

		// The third entry depends on the user for handle: phone users get a return entry, everyone
		// else an exit entry.
		UserInfo user = CLib.UserLookup(handle);
		if (user != null && user.is_phone_user) {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_main_title));
			data.add(MenuData2);
		}
		else {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.set_logout, getString(R.string.phone_more_exit));
			data.add(MenuData2);
		}

		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				// Entries are matched by their displayed text, so labels and comparisons must use
				// the same strings.
				refreshData();
				if (item.equals(getString(R.string.phone_more_exit))) {
					UserInfo.LoginOutAPlugV3(getBaseContext());
					finish();
				}
				else if (item.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(AirPlugListActivty.this, AppAboutActivity.class);
					startActivity(it);
				}
				else if (item.equals(getString(R.string.phone_main_title))) {
					// The flag is set on BaseActivity before finishing; what it triggers is
					// handled outside this class.
					BaseActivity.showBindTip = true;
					AirPlugListActivty.this.finish();
				}
				else if (item.equals("使用手机账号管理")) {
					// Marks the dialog as opened from the menu so its negative button keeps the
					// list open.
					is_phone_menu = true;
					showExitIdenDiag();
				}
			}
		});
	}

	private void addTitleAddBtn() {
		addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddAirPlug();
			}
		});
	}

	// 系统后退按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is handled; repeats from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			is_phone_menu = false;
			showExitIdenDiag();
			// The dialog decides whether the list closes.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitIdenDiag() {
		// Builds and shows a new dialog on each call and keeps it in alerdialog for
		// onBackBtnClick.
		alerdialog = new AlertDialog.Builder(this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).setTitle("友情提示")
				.setMessage("建议您使用手机帐号登录，这样您的壁挂宝信息可以保存在云服务器上，即使卸载APP、更换手机，都不会丢失。").setPositiveButton("使用手机账号", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("isRegister", true);
						bundle.putBoolean("is_v3_login", true);
						intent.setClass(AirPlugListActivty.this, PhoneInputNumActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						// Stored devices are logged out after the phone-number screen starts; this
						// activity itself is not finished.
						UserInfo.LoginOutAPlugV3(getBaseContext());
						dialog.dismiss();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opened from a back action, the negative button logs out and closes the
						// list; opened from the menu, it only dismisses.
						if (!is_phone_menu) {
							UserInfo.LoginOutAPlugV3(getBaseContext());
							finish();
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Used for scanned devices: saving a password inserts the device into the database, and the
	 * following reload moves it to the stored group and starts its login.
	 */
	private void showInputPwdDialog(final DevInfo dev) {
		final EditText edit_pwd = new EditText(this);
		new CustomDialog(this).setTitle("请输入密码登录").setView(edit_pwd).setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				String new_pwd = edit_pwd.getText().toString();
				// An empty password shows a toast and leaves the dialog open, since dismiss runs
				// only on success.
				if (new_pwd != null && new_pwd.length() > 0) {
					dev.password = new_pwd;
					SQLiteUtils.update_or_insert_v3_dev(AirPlugListActivty.this, dev);
					showAllDevs();
					dialog.dismiss();
				}
				else {
					AlertToast.showAlert(AirPlugListActivty.this, getString(R.string.sys_settings_pwd_desp));
				}
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	private void onLongClickAPlug(final DevInfo dev_air_plug) {

		// Options come from getAplugItrem and are matched by text, so both must use the same
		// string resources.
		new CustomDialog(this).setTitle(dev_air_plug.name).setCancelable(true).setItems(getAplugItrem(dev_air_plug), new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if (item.equals(getString(R.string.v3_list_long_rename))) {
					modName(dev_air_plug);
				}
				else if (item.equals(getString(R.string.v3_list_long_changpwd))) {
					changePwd(dev_air_plug);
				}
				else if (item.equals(getString(R.string.v3_list_long_changmatch))) {
					Intent intentToEditInfo = new Intent(AirPlugListActivty.this, SmartSocketEditInfoActivity.class);
					intentToEditInfo.putExtra("dev_handle", dev_air_plug.handle);
					startActivity(intentToEditInfo);
				}
				else if (item.equals(getString(R.string.common_del_dev))) {
					DelDev(dev_air_plug);
				}
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Builds the long-press options in display order: rename, change password, delete.
	 */
	private String[] getAplugItrem(DevInfo dev_air_plug) {
		String[] items = null;
		ArrayList<String> arr_items = new ArrayList<String>();
		arr_items.add(getString(R.string.v3_list_long_rename));
		arr_items.add(getString(R.string.v3_list_long_changpwd));
		arr_items.add(getString(R.string.common_del_dev));

		if (arr_items.size() != 0) {
			items = new String[arr_items.size()];
			for (int i = 0; i < arr_items.size(); i++) {
				items[i] = arr_items.get(i);
			}
		}
		return items;
	}

	protected void modName(final DevInfo dev_air_plug) {

		// A null device opens no dialog.
		if (dev_air_plug != null) {
			View layout = getLayout(R.layout.input_dialog);
			final EditText edit_name = (EditText) ViewUtils.findViewById(this, layout, R.id.EditText_input_dialog);

			// The name length watcher is added only when the library config and its limit are
			// present.
			if (ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit != null) {
				edit_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_mod_name_len));
			}

			edit_name.setFilters(new InputFilter[] { new EditTextEnterFilter(getApplicationContext(), edit_name.getText().toString()) });
			edit_name.setHint(getString(R.string.slave_input_name));
			edit_name.setText(dev_air_plug.name);
			// Puts the cursor after the current name so typing appends to it.
			edit_name.setSelection(edit_name.getText().length());

			new CustomDialog(this).setTitle(getString(R.string.slave_input_name)).setView(layout).setCancelable(true)
					.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

						@Override
						public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
							// Leading and trailing spaces are trimmed, so a name of only spaces
							// counts as empty and is refused.
							String dev_name = edit_name.getText().toString().trim();
							if (dev_name != null && dev_name.length() > 0) {
								dev_air_plug.name = dev_name;
								SQLiteUtils.update_or_insert_v3_dev(getBaseContext(), dev_air_plug);
								// Reloads with getDataByDev, not showAllDevs, so collapse state
								// and the empty-state view are not recomputed.
								getDataByDev();
								dialog.dismiss();
							}
							else {
								AlertToast.showAlert(AirPlugListActivty.this, getString(R.string.slave_input_name));
							}
						}
					}).setNegativeButton(getString(R.string.common_cancle), null).show();
		}
	}

	protected void changePwd(final DevInfo dev_air_plug) {
		// The password is saved to the database only; nothing is reloaded or logged in here, so
		// the new value is first used by the next LoginBackground call.
		final EditText edit_pwd = new EditText(this);
		new CustomDialog(this).setTitle(getString(R.string.info_phone_input_pwd)).setView(edit_pwd)
				.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						String new_pwd = edit_pwd.getText().toString();
						if (new_pwd != null && new_pwd.length() > 0) {
							dev_air_plug.password = new_pwd;
							SQLiteUtils.update_or_insert_v3_dev(getBaseContext(), dev_air_plug);
							dialog.dismiss();
						}
						else {
							AlertToast.showAlert(AirPlugListActivty.this, getString(R.string.sys_settings_pwd_desp));
						}
					}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}

	private void DelDev(DevInfo dev_air_plug) {
		if (dev_air_plug != null) {
			// The database row is removed first, then any library user holding the device handle
			// is logged out and removed, then the list reloads.
			SQLiteUtils.remove_v3_dev(getBaseContext(), dev_air_plug);
			UserInfo del_user = CLib.UserLookupbyDeviceHandle(dev_air_plug.handle);
			if (del_user != null) {
				CLib.ClUserLogout(del_user.UserHandle);
				CLib.removeUserByUserHandle(del_user.UserHandle);
			}
			showAllDevs();
		}
	}

	/**
	 * Starts a login with the stored serial and password; no result comes back here, and the rows
	 * change only when CallbackHandler calls refreshLoginDevs.
	 */
	public void LoginBackground(DevInfo dev_air_plug) {
		if (dev_air_plug != null) {
			System.out.println("---LoginBackground----dev_air_plug sn:" + dev_air_plug.sn);
			AirPlug.AirPlugLogin(dev_air_plug.sn, dev_air_plug.password, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 808 is the request code used by both add-device paths. A missing or 0 dev_handle is
		// ignored.
		if (requestCode == 808 && resultCode == RESULT_OK) {
			// Reads the handle returned by the add screen; the device is then looked up in the
			// library, and a missing device changes nothing.
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				int dev_handle = bundle.getInt("dev_handle", 0);
				if (dev_handle != 0) {
					DevInfo devInfo = CLib.DevLookup(dev_handle);
					if (devInfo != null) {
						boolean is_found = false;
						int found_index = 0;
						// Matching is by serial: a device already stored is replaced in place,
						// otherwise it is appended.
						for (int i = 0; i < sql_devs.size(); i++) {
							DevInfo sql_dev = sql_devs.get(i);
							if(sql_dev.sn == devInfo.sn){
								is_found = true;
								found_index = i;
								break;
							}
						}
						if(is_found){
							sql_devs.set(found_index, devInfo);
						}
						else {
							// An empty stored group was dropped from the list: it comes back with its title.
							if (!groupData.contains("壁挂宝")) {
								groupData.add(0, "壁挂宝");
								// Since childData's stored group is the sql_devs object itself,
								// the append below also fills this group.
								childData.add(0, sql_devs);
							}
							// The device is added only to the in-memory list; nothing here writes
							// it to the database.
							sql_devs.add(devInfo);
							showLayoutNoContent(false, null);
						}
						list_air_plug.setSelectionFromTop(scrollPos, scrollTop);
						airplug_adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		// Events handled: 3 login succeeded, 4 state refresh, 11 device went offline, 30
		// environment info followed by a list reload, 901 list reload.
		switch (event) {
			case 3: {
				// 设备登录成功
				UserInfo login_user = CLib.UserLookup(obj_handle);
				if (login_user != null) {
					if (login_user.dev != null && login_user.dev[0] != null) {
						final DevInfo dev_longin = login_user.dev[0];
						initEnvInfo(rel_banner_bg, env_lin, dev_longin.handle, MyUtils.FormatSn(dev_longin.sn), dev_longin.vendor_id);
						// Marked online before saving so the database row and the list both show
						// the device as online.
						dev_longin.is_online = true;
						SQLiteUtils.update_or_insert_v3_dev(getBaseContext(), dev_longin);
						refreshLoginDevs(dev_longin);
						// 跳转到目标插座控制界面
						if(is_onlyone_first && sql_devs != null && sql_devs.size() == 1 && dev_longin.is_online){
							// The jump happens only while is_onlyone_first is set, exactly one
							// device is stored and the device is online; it starts after a 1000 ms
							// delay.
							AlertToast.showAlert(getBaseContext(), "即将为您跳转到壁挂宝控制页面...");
							new Handler().postDelayed(new Runnable() {
								
								@Override
								public void run() {
									Intent intent = new Intent();
									Bundle extras = new Bundle();
									extras.putInt("handle", dev_longin.handle);
									extras.putBoolean("is_from_list", true);
									intent.putExtras(extras);
									intent.setClass(AirPlugListActivty.this, AirPlugTabActivity.class);
									startActivity(intent);
									// Cleared after the control page starts, so later logins in
									// this instance do not jump again.
									is_onlyone_first = false;
								}
							}, 1000);
						}
					}
				}
			}
			break;

			case 4: {
				// Only copies the library's current state into the matching row; nothing is saved
				// to the database.
				UserInfo online_user = CLib.UserLookup(obj_handle);
				if (online_user != null) {
					if (online_user.dev != null && online_user.dev[0] != null) {
						DevInfo dev_longin = online_user.dev[0];
						refreshLoginDevs(dev_longin);
					}
				}
			}
			break;

			case 11:
			{
				// 设备下线：注销用户并标记离线
				UserInfo user = CLib.UserLookup(obj_handle);
				if (user != null) {
					// The user is logged out and removed from the library first; the already
					// fetched user object is still read below to mark its device offline.
					CLib.ClUserLogout(user.UserHandle);
					CLib.removeUserByUserHandle(user.UserHandle);
				}
				if (user != null) {
					if (user.dev != null && user.dev[0] != null) {
						DevInfo dev_longin = user.dev[0];
						dev_longin.is_online = false;
						SQLiteUtils.update_or_insert_v3_dev(getBaseContext(), dev_longin);
						refreshLoginDevs(dev_longin);
					}
				}
			}
			break;

			// No break at the end of this case: after updating the environment banner, it falls
			// through to 901 and reloads the list.
			case 30: {
				UserInfo env_user = CLib.UserLookup(obj_handle);
				if (env_user != null) {
					if (env_user.dev != null && env_user.dev[0] != null) {
						DevInfo dev_longin = env_user.dev[0];
						initEnvInfo(rel_banner_bg, env_lin, dev_longin.handle, MyUtils.FormatSn(dev_longin.sn), dev_longin.vendor_id);
					}
				}
			}
			// 继续执行，刷新列表
			case 901:
				
				showAllDevs();
				
				break;

			default:
				break;
		}
	}

	/**
	 * Finds stored rows by serial and copies online, login, last error and handle from the library
	 * device, notifying the adapter after each match; a device with no stored row changes nothing.
	 */
	private void refreshLoginDevs(DevInfo dev_longin) {

		for (int i = 0; i < sql_devs.size(); i++) {
			DevInfo dev_sql = sql_devs.get(i);
			if (dev_longin.sn == dev_sql.sn) {
				dev_sql.is_online = dev_longin.is_online;
				dev_sql.is_login = dev_longin.is_login;
				dev_sql.last_err = dev_longin.last_err;
				dev_sql.handle = dev_longin.handle;
				airplug_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Holds a group row's views; ViewUtils.inject binds them by their annotations and the holder
	 * travels with the view as its tag.
	 */
	private class GroupViewHolder {
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View		bar;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView	image_right_arrow;
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView	title;
	}

	/**
	 * Holds a child row's views for reuse through the view tag; txt_state and desp are bound to
	 * the same view id.
	 */
	private class ChildViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView	image;
		@ViewInject(R.id.rel_list_defualt)
		View		bar;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView	title;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView	txt_desp_line2;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView	txt_state;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView	desp;
	}

	/**
	 * Serves the parallel groupData and childData lists to the list view; positions double as ids,
	 * and hasStableIds is false because rows shift on every reload.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {

		private Context	mContext;

		public ExpandAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Assumes groupPosition is within range; getDataByDev keeps both lists the same
			// length.
			return childData.get(groupPosition).size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		@Override
		public DevInfo getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			// A new row is inflated and bound only when no recycled view is passed in; otherwise
			// the holder is taken from the tag.
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}
			else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			String name = groupData.get(groupPosition);
			holder.title.setText(name);
			// The arrow shows down for an expanded group and right for a collapsed one.
			if (isExpanded) {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_down_arrow);
			}
			else {
				bitmapUtils.display(holder.image_right_arrow, R.drawable.com_right_arrow);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}
			else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			final DevInfo dev_child = childData.get(groupPosition).get(childPosition);
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			// Group type is decided by title text, so these titles must match the ones added in
			// getDataByDev and onActivityResult.
			if (getGroup(groupPosition).equals("壁挂宝")) {
				// Stored rows show the name, or the formatted serial when the name is null or
				// empty, plus the login status text.
				if (dev_child.name != null && dev_child.name.length() > 0) {
					holder.title.setText(dev_child.name);
				}
				else {
					holder.title.setText(MyUtils.FormatSn(dev_child.sn));
				}
				bitmapUtils.display(holder.image, R.drawable.device_808);
				holder.txt_desp_line2.setText("状态:" + dev_child.getDevLoginDesp(getBaseContext(), dev_child));
			}
			else if (getGroup(groupPosition).equals("局域网扫描设备")) {
				// Scanned rows have no name, so the formatted serial and the type name from
				// sub_type are shown.
				holder.title.setText(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(Long.valueOf(dev_child.sn)));

				holder.txt_desp_line2.setText(getString(R.string.slave_type) + dev_child.getDevtypeName(getBaseContext(), dev_child.sub_type));
				bitmapUtils.display(holder.image, DevInfo.getDevImg(dev_child.sub_type));
			}
			// Listeners are set on every bind, so a recycled view always acts on the row it
			// currently shows.
			addChildListener(holder, groupPosition, childPosition);
			return convertView;
		}

		private void addChildListener(final ChildViewHolder holder, final int groupPosition, final int childPosition) {
			// The device is captured when the row is bound; a reload followed by
			// notifyDataSetChanged binds rows again with fresh devices.
			final DevInfo dev_air_plug = childData.get(groupPosition).get(childPosition);
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getGroup(groupPosition).equals("壁挂宝")) {
						// Only an online stored device opens the control page with its handle;
						// otherwise its status is shown as a toast and a new login is started.
						if (dev_air_plug != null && dev_air_plug.is_online) {
							System.out.println("-----dev_air_plug.handle: " + dev_air_plug.handle + ", sn: " + dev_air_plug.sn);
							Intent intent = new Intent();
							Bundle extras = new Bundle();
							extras.putInt("handle", dev_air_plug.handle);
							extras.putBoolean("is_from_list", true);
							intent.putExtras(extras);
							intent.setClass(AirPlugListActivty.this, AirPlugTabActivity.class);
							startActivity(intent);
						}
						else {
							AlertToast.showAlert(getBaseContext(), dev_air_plug.getDevLoginDesp(getBaseContext(), dev_air_plug));
							LoginBackground(dev_air_plug);
						}
					}
					else if (getGroup(groupPosition).equals("局域网扫描设备")) {
						// Any scanned row opens the password prompt, which is how a scanned device
						// gets stored.
						showInputPwdDialog(dev_air_plug);
					}
				}
			});

			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (getGroup(groupPosition).equals("壁挂宝")) {
						if (dev_air_plug != null) {
							onLongClickAPlug(dev_air_plug);
						}
					}
					// Returning true consumes every long press, so no tap follows it, even on
					// scanned rows that show no menu.
					return true;
				}
			});
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
