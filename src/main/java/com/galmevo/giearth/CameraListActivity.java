/*
 * Shows the cameras of one gateway device in an expandable list grouped by area, and lets the user
 * open, bind, rename, reboot or reassign each camera. The device comes from the handle in the
 * launch extras. showAllCamera rebuilds the shared groupData and childData lists in three steps:
 * initGroup and initChild build one group per area and record placed handles in addedItem, then
 * CheckUnknowArea gathers the remaining cameras into a final group. ExpandAdapter reads those
 * lists directly. Taps route through onClickCamera, long presses through getItems and
 * onLongClickCamera, and library events arrive in CallbackHandler. When launched as the host
 * camera screen, a gateway menu is installed and the first listed camera opens automatically once.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.Area;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UsbVideo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Every dialog callback and list listener in this class is an inner class, so they all read and
 * change the activity's fields on the UI thread.
 */
public class CameraListActivity extends BaseActivity {

	private Bundle Extras;
	/**
	 * Snapshot of the gateway looked up by handle. It is looked up again in showAllCamera, in
	 * event 30 and in the secrecy menu action. It stays null when there are no extras or the
	 * lookup fails, and most actions then do nothing.
	 */
	private DevInfo dev;
	private ExpandAdapter adapter;
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;
	@ViewInject(R.id.ExpandableListView_page_camera_list)
	private ExpandableListView exList_Cameralist;
	@ViewInject(R.id.RelativeLayout_page_camera_list)
	private RelativeLayout layout_title_bg;
	@ViewInject(R.id.RelativeLayout_page_camera_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_camera_list_no_content)
	private TextView text_no_content;

	@ViewInject(R.id.RelativeLayout_page_camera_list)
	private RelativeLayout rel_banner_bg;


	/**
	 * Stays true until the first refresh that finds the device online. That refresh may collapse
	 * every group, and each later refresh instead restores the user's own expand state.
	 */
	private boolean not_oper_expand = true;
	/**
	 * Gateway handle from the extras, 0 when there are none. The same value is passed to the other
	 * screens this class opens.
	 */
	private int handle = 0;
	private List<Area> groupData = new ArrayList<Area>();// 一级列表数据（区域名）
	private List<List<Obj>> childData = new ArrayList<List<Obj>>();// 二级列表数据（摄像机名称）
	/**
	 * Filled by initChild and read by CheckUnknowArea, so a camera already placed in an area is
	 * not listed again under the other group.
	 */
	private List<Integer> addedItem= new ArrayList<Integer>();//添加过的项目
	private boolean ShowTitle = true;
	private boolean isHostCamera = false;
	/**
	 * Cleared when the auto-open is scheduled, so returning to this screen and running onStart
	 * again does not reopen the first camera.
	 */
	private boolean first_watch_video = true;
	/**
	 * Total of USB videos plus slaves with dev_type 3, whether or not they belong to an area. Set
	 * by CheckUnknowArea and compared with 10 in showAllCamera.
	 */
	private int camera_count = 0;

	/**
	 * The last dev.areas that was read. The area choice dialog in changeArea indexes into this
	 * field when the user picks an entry.
	 */
	private Area[] areas;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
	@ViewInject(R.id.ImageView_page_camera_list_alert)
	private ImageView image_alarm_icon;
	@ViewInject(R.id.TextView_page_camera_list_alert_text)
	private TextView text_alarm_msg;
	@ViewInject(R.id.TextView_page_camera_list_alarm_num)
	private TextView text_alarm_num;
	@ViewInject(R.id.TextView_page_camera_list_alert_time)
	private TextView text_alarm_time;
	private AlarmMsg[] log_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_camera_list);
		Extras = getIntent().getExtras();
		// Without extras, handle stays 0, dev stays null and both flags keep their defaults.
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);// 网关的handle
			dev = CLib.DevLookup(handle);
			ShowTitle = Extras.getBoolean("ShowTitle", true);
			isHostCamera = Extras.getBoolean("isHostCamera", false);
		}

		setTitleVisibility(ShowTitle);
		setTitle(getString(R.string.tab_camera));
		initView();
		// layout_title_bg and rel_banner_bg inject the same view id, so this also shows or hides
		// the banner that initEnvInfo fills.
		if (ShowTitle) {
			layout_title_bg.setVisibility(View.GONE);
		} else {
			layout_title_bg.setVisibility(View.VISIBLE);
		}

		if (isHostCamera) {
			initTitle();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The upgrade menu button and items are refreshed on every start so that they match the
		// device's current upgrade state.
		dUpgradeInfo.refreshDevUpMenuButton(this, btnMore, handle);
		dUpgradeInfo.refreshDevUpMenuItem(this, handle);

		// The list and the alarm badge are rebuilt on each start, so changes made in screens
		// opened from here show up on return.
		showAllCamera();
		showAlarmMsg();
		if (isHostCamera && first_watch_video) {
			// The Handler is created on the main thread, so the delayed task runs on the UI thread
			// and may touch the views and lists.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The task rebuilds the list again before reading it, because the device data
					// may have arrived during the 2000 ms delay. The first child of the first
					// group is opened, which is the other group when no area holds a camera.
					showAllCamera();
					if (childData != null && childData.size() > 0
							&& childData.get(0) != null
							&& childData.get(0).size() > 0
							&& childData.get(0).get(0) != null) {
						Obj obj = childData.get(0).get(0);
						onClickCamera(obj);
					}
				}
			}, 2000);
			first_watch_video = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Uses whatever dev was last looked up. The banner is left untouched when it is null.
		if(dev!=null)
			 initEnvInfo(rel_banner_bg,env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
	}


	private void initView() {
		exList_Cameralist.setDivider(null);
		// The adapter has no data of its own, so groupData and childData must be rebuilt before
		// notifyDataSetChanged is called.
		adapter = new ExpandAdapter(this);
		exList_Cameralist.setAdapter(adapter);

	}

	/**
	 * Swaps the list and the placeholder. A null title keeps the placeholder's previous text.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {

		if (isShow) {
			exList_Cameralist.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		} else {
			exList_Cameralist.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}

	private void initTitle() {
		// Menu order is gateway info, secrecy, settings, about and reboot, then any upgrade items
		// added by dUpgradeInfo, then one exit entry. The listener below matches the clicked label
		// against the same string resources, so labels here and there must stay identical.
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		String gateway_info = SlaveStatInfo.getDevInfoTitle(this, 3);
		MoreMenuData MenuData = new MoreMenuData(
				R.drawable.fun_dev_control_center, gateway_info);
		data.add(MenuData);
		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.sys_bind_phone,
				getString(R.string.more_secrety));
		data.add(MenuData1);
		MoreMenuData MenuData2 = new MoreMenuData(R.drawable.fun_set_color,
				getString(R.string.system_settings));
		data.add(MenuData2);
		MoreMenuData MenuData3 = new MoreMenuData(R.drawable.sys_us,
				getString(R.string.sys_settings_about));
		data.add(MenuData3);

		MoreMenuData MenuData4 = new MoreMenuData(R.drawable.sys_reboot,
				getString(R.string.sys_dev_reroot));
		data.add(MenuData4);

		dUpgradeInfo.setDevUpMenuItem(this, data, handle);

		UserInfo user = CLib.UserLookup(handle);
		// Phone users get the entry whose label is phone_main_title, which finishes this screen.
		// Everyone else gets phone_more_exit, which opens the account switch screen.
		if (user != null && user.is_phone_user) {
			MoreMenuData MenuData5 = new MoreMenuData(R.drawable.set_logout,
					getString(R.string.phone_main_title));
			data.add(MenuData5);
		} else {
			MoreMenuData MenuData5 = new MoreMenuData(R.drawable.set_logout,
					getString(R.string.phone_more_exit));
			data.add(MenuData5);
		}
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				// The gateway entry's label is built by SlaveStatInfo, so it is recognised by that
				// helper and not by string equality.
				if (SlaveStatInfo.is_gateway_title(CameraListActivity.this,
						item)) {
					if (null != dev) {
						Slave slave_host = null;
						if (dev.objs != null) {
							// Only the slave at dev.idx_slave is checked, and its info screen
							// opens only when its status is 2. Otherwise the offline alert is
							// shown.
							slave_host = (Slave) dev.objs[dev.idx_slave];
						}
						if (slave_host != null && slave_host.status == 2) {
							Intent it = new Intent(CameraListActivity.this,
									DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn", slave_host.sn);
							it.putExtra("slave_name", slave_host.name);
							it.putExtra("slave_type", 3);
							startActivity(it);
						} else {
							AlertToast.showAlert(CameraListActivity.this,
									getString(R.string.sys_dev_offline));
						}
					}
				} else if (item
						.equals(getString(R.string.systems_management))) {
					Intent it = new Intent(CameraListActivity.this,
							SystemManageActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);

				} else if (item.equals(getString(R.string.system_settings))) {
					Intent it = new Intent(CameraListActivity.this,
							SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);

				} else if (item.equals(getString(R.string.more_secrety))) {
					// The device is looked up again so that the current login and network type
					// decide which bind screen opens.
					dev = CLib.DevLookup(handle);
					if (dev != null) {
						int login_type = dev.login_type;
						int net_type = dev.net_type;
						if (net_type == DevInfo.NT_DEVICE_OFFLINE) {// 网关离线的情况直接提示不允许绑定
							AlertToast.showAlert(CameraListActivity.this,
									getString(R.string.sys_dev_off_line));
							return;
						}
						Log.BindPhone
								.i(String
										.format("登陆类型： login_type=%d, net_type=%d",
												login_type, dev.net_type));
						// Login types LT_UNBIND and LT_NORMAL lead to the tip screen and LT_BIND
						// leads to the tab screen. Any other type does nothing.
						if (login_type == DevInfo.LT_UNBIND
								|| login_type == DevInfo.LT_NORMAL) {
							// 本地未绑定手机的提示框
							Intent it = new Intent(CameraListActivity.this,
									BindPhoneTipActivity.class);
							it.putExtra("handle", handle);
							it.putExtra("login_type", login_type);
							startActivity(it);

						} else if (login_type == DevInfo.LT_BIND) {
							Intent it = new Intent(CameraListActivity.this,
									BindPhoneTabActivity.class);
							it.putExtra("handle", handle);
							startActivity(it);
						}
					}

				} else if (item.equals(getString(R.string.phone_more_exit))) {
					Intent it = new Intent(CameraListActivity.this,
							SwitchAccountActivity.class);
					UserInfo user = CLib.UserLookup(handle);
					if (user != null) {
						it.putExtra("handle", handle);
						it.putExtra("username", user.username);
					}
					startActivity(it);
					// Finishing here means pressing back from the account switch screen does not
					// return to this list.
					finish();// 跳转登录界面
				} else if (item.equals(getString(R.string.sys_dev_reroot))) {
					if (!(DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext()))) {
						return;
					}
					// The reboot dialog is offered only when the entry at dev.idx_slave has the
					// device's sn and status 2. A different sn gives no feedback at all.
					if (dev != null && dev.objs != null) {
						Slave slave = (Slave) dev.objs[dev.idx_slave];
						if (slave != null && slave.sn == dev.sn) {// slave是gw
							if (slave.status == 2)
								showRebootDialog(slave);
							else {
								AlertToast.showAlert(CameraListActivity.this,
										getString(R.string.sys_dev_offline));
							}
						}
					}
				} else if (item.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(CameraListActivity.this, AppAboutActivity.class);
					startActivity(it);
				} else if (item.equals(getString(R.string.phone_main_title))) {
					// Sets the inherited showBindTip flag, then closes this screen.
					showBindTip = true;
					finish();
				}
				// Runs for every click except the branches that returned early (offline secrecy,
				// failed login check). The upgrade helper receives the chosen label.
				dUpgradeInfo.setDevUpMenuItemSkipEv(CameraListActivity.this,
						item.toString(), handle);

			}
		});
		setTitle(getString(R.string.app_name));

	}

	/**
	 * Offers the device's areas as a single choice list and moves eq_handle to the chosen one. The
	 * preselected index is the area whose handle equals area_handle. For example, handles 5, 7 and
	 * 9 with area_handle 7 give idx 1. When no handle matches, idx stays equal to len.
	 */
	public void changeArea(final int eq_handle, int area_handle) {
		if (null != dev) {
			areas = dev.areas;
			if (areas != null) {
				int len = areas.length;
				int idx = len;
				String[] area_str = new String[len];
				for (int i = 0; i < len; i++) {
					area_str[i] = areas[i].area_name;
					if (area_handle == areas[i].area_handle) {
						idx = i;
					}
				}
				new CustomDialog(this)
						.setTitle(getString(R.string.area_choose))
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(true)
						.setSingleChoiceItems(area_str, idx,
								new CustomDialogInterface.OnClickListener() {
									public void onClick(
											CustomDialogInterface dialog,
											int which, CharSequence extra) {
										// A return of 0 counts as success and any other value
										// shows the failure toast. The dialog closes in both
										// cases.
										int ret = CLib.ClAppliancesChangeArea(
												eq_handle,
												areas[which].area_handle);
										if (ret != 0) {
											AlertToast
													.showAlert(
															CameraListActivity.this,
															getString(R.string.common_fail));
										} else {
											AlertToast
													.showAlert(
															CameraListActivity.this,
															getString(R.string.common_success));
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.common_cancle),
								null).show();
			} else {
				// Reached when the device has no area array. When dev itself is null, nothing is
				// shown at all.
				AlertToast
						.showAlert(this, getString(R.string.info_no_area));
			}
		}

	}

	private void initGroup(Area[] areas) {
		// All three lists are cleared together so that they describe the same refresh.
		groupData.clear();
		childData.clear();
		addedItem.clear();
		if (areas != null && areas.length > 0) {
			for (int i = 0; i < areas.length; i++) {
				Area area = areas[i];
				// A group is added only when initChild produced children. initChild appends to
				// childData under the same condition, which keeps index i of groupData and
				// childData pointing at the same area.
				if (area.item_count > 0) {
					int len = initChild(area);
					if (len > 0) {
						groupData.add(area);
					}
				}
			}
		}
	}

	/**
	 * Collects the area's cameras: first USB videos, then slaves with dev_type 3, each in objs
	 * order and not in area.items order. For example, items {12, 40} with USB video 40 and slave
	 * camera 12 give [video 40, slave 12]. A handle listed twice in items is added twice. Returns
	 * the count, and appends the list to childData only when it is not empty.
	 */
	private int initChild(Area area) {
		List<Obj> child = new ArrayList<Obj>();

		int num_usb_video = dev.num_usb_video;
		for (int i = 0; i < num_usb_video; i++) {
			// USB videos occupy objs from idx_usb_video for num_usb_video entries, and slaves
			// occupy objs from idx_slave for num_slave entries.
			Obj obj = dev.objs[dev.idx_usb_video + i];
			for (int j = 0; j < area.item_count; j++) {
				int camera_handle = area.items[j];
				if (camera_handle == obj.handle) {
					addedItem.add(camera_handle);
					child.add(obj);
				}
			}
		}
		int num_slave = dev.num_slave;
		for (int i = 0; i < num_slave; i++) {
			Obj obj = dev.objs[dev.idx_slave + i];
			// Every entry in the slave range is cast to Slave before its dev_type is checked.
			Slave camera = (Slave) obj;
			if (camera.dev_type == 3) {// it is a IPc
				for (int j = 0; j < area.item_count; j++) {
					int camera_handle = area.items[j];
					if (camera_handle == obj.handle) {
						addedItem.add(camera_handle);
						child.add(obj);

					}
				}

			}
		}

		if (child.size() > 0) {
			childData.add(child);
		}
		return child.size();
	}
	
	/**
	 * Bound to the alert row by annotation. It opens the alarm log list for the gateway handle.
	 */
	@OnClick(R.id.LinearLayout_page_camera_list_alert)
	public void onClickAlarm(View v) {
		Intent it = new Intent();
		it.setClass(CameraListActivity.this, AlarmLogDetailListActivity.class);
		it.putExtra("handle", handle);
		startActivity(it);
	}

	private void showAlarmMsg() {

		// Everything is hidden first, so a count that has dropped to zero removes the badge. Only
		// the icon and the count are ever shown again here.
		image_alarm_icon.setVisibility(View.GONE);
		text_alarm_num.setVisibility(View.GONE);
		text_alarm_msg.setVisibility(View.GONE);
		text_alarm_time.setVisibility(View.GONE);
		if (dev != null && dev.unreadLogs > 0) {
			image_alarm_icon.setVisibility(View.VISIBLE);
			text_alarm_num.setVisibility(View.VISIBLE);
			// Counts above 99 are capped. For example, 150 shows "99+" and 7 shows "7".
			text_alarm_num.setText(""+((dev.unreadLogs > 99) ? "99+" : dev.unreadLogs));

		}
	}

	/**
	 * Areas the user had collapsed before a rebuild. They are matched by area_handle afterwards,
	 * because a group's position can change when areas gain or lose cameras.
	 */
	private List<Area> neededCollapseGroup = new ArrayList<Area>();
	private void showAllCamera() {
		showLayoutNoContent(false, "");

		neededCollapseGroup.clear();

		// This must run before initGroup clears groupData, since it reads the old positions
		// through the adapter.
		for ( int i = 0; i < adapter.getGroupCount(); i++ ) {
			if ( !exList_Cameralist.isGroupExpanded(i) ) {
				neededCollapseGroup.add(groupData.get(i));
			}
		}

		dev = CLib.DevLookup(handle);
		if (null != dev) {
			// An offline device shows the placeholder and returns without rebuilding, so the lists
			// keep their previous contents.
			if (!dev.is_online) {
				showLayoutNoContent(true, this.getString(R.string.sys_dev_offline));
				return;
			}
			areas = dev.areas;
			initGroup(areas);
			// handle others area;
			CheckUnknowArea();

			// Only the first online refresh can collapse everything, and only when there are more
			// than one group and more than 10 cameras. For example, 2 groups with 11 cameras start
			// collapsed, while 2 groups with 10 cameras start expanded. After that, only
			// previously collapsed areas stay collapsed, and new groups expand.
			if (not_oper_expand && adapter.getGroupCount() > 1 && camera_count > 10) {
				not_oper_expand = false;
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					exList_Cameralist.collapseGroup(i);
				}
			} else {
				not_oper_expand = false;
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					boolean neededCollapse = false;
					for(int j = 0; j < neededCollapseGroup.size(); j++) {
						if (neededCollapseGroup.get(j).area_handle == groupData.get(i).area_handle) {
							neededCollapse = true;
							break;
						}
					}

					if ( neededCollapse ) {
						exList_Cameralist.collapseGroup(i);
					} else {
						exList_Cameralist.expandGroup(i);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
		// Also runs when the lookup returned null. The no-camera placeholder appears only when
		// childData is empty.
		if (childData == null || childData.size() <= 0) {
			showLayoutNoContent(true, getString(R.string.info_no_camera));
		}
	}

	/**
	 * Every USB video and every dev_type 3 slave whose handle is not in addedItem goes into a new
	 * area named area_other, which is appended as the last group. The same pass sets camera_count.
	 * For example, 3 USB videos plus 2 camera slaves give 5.
	 */
	private void CheckUnknowArea() {// 这里摄像机有可能有未分类的
		int num_usb_video = dev.num_usb_video;
		Area unknow_are = new Area();
		unknow_are.area_name = getString(R.string.area_other);
		List<Obj> unknow_child = new ArrayList<Obj>();
		for (int i = 0; i < num_usb_video; i++) {
			Obj obj = dev.objs[dev.idx_usb_video + i];
			boolean isFound = false;
			for (int k = 0; k < addedItem.size(); k++) {
				if (obj.handle ==addedItem.get(k)) {
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				unknow_child.add(obj);
			}
		}
		int num_slave = dev.num_slave;
		int num_slave_camera = 0;
		for (int i = 0; i < num_slave; i++) {
			Slave obj = (Slave) dev.objs[dev.idx_slave + i];
			Slave camera = obj;
			if (camera.dev_type == 3) {// it is a IPc
				num_slave_camera++;
				boolean isFound = false;
				for (int k = 0; k < addedItem.size(); k++) {
					if (obj.handle == addedItem.get(k)) {
						isFound = true;
						break;
					}
				}
				if (!isFound) {
					unknow_child.add(obj);
				}
			}
		}
		camera_count = num_usb_video + num_slave_camera;
		if (unknow_child.size() > 0) {
			groupData.add(unknow_are);
			childData.add(unknow_child);
		}
	}

	/**
	 * Asks for a bind password and sends it with ClSlaveBind, ignoring the result. An empty
	 * password shows a prompt and leaves the dialog open. The length limit applies only when the
	 * library info and its limits are available.
	 */
	private void bindSlave(int slave_handle) {
		final EditText edit_pwd =new EditText(this);
		if (ConfigUtils.getCLibInfo() != null && ConfigUtils.getCLibInfo().limit!=null) {
			edit_pwd.addTextChangedListener(new EditTextWatcher(ConfigUtils
					.getCLibInfo().limit.max_user_passwd_len));
		}
		new CustomDialog(this)
				.setTitle(getString(R.string.slave_input_bindpwd))
				.setView(edit_pwd)
				.setPositiveButton(getString(R.string.common_ok),
						new CustomDialogInterface.OnClickListener() {

							public void onClick(CustomDialogInterface dialog,
									int which, CharSequence extra) {
								String str_pwd = edit_pwd.getText().toString();
								if (str_pwd != null && str_pwd.length() > 0) {
									CLib.ClSlaveBind(slave_handle, str_pwd);
									dialog.dismiss();
								} else {
									AlertToast
											.showAlert(
													CameraListActivity.this,
													getString(R.string.slave_input_bindpwd));
								}
							}
						})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();
	}

	/**
	 * Status 0 runs the login check and then the bind dialog. Status 3 shows the offline alert.
	 * Status 2 opens VideoActivity for a dev_type 3 slave (type 1) or for a USB video (type 2).
	 * Status 1 does nothing. After status 0, none of the later branches match.
	 */
	private void onClickCamera(Obj object ) {
		if (0 == object.status ) {

			if (!(DevInfo.checkLoginType(handle, this, getBaseContext()))) {
				return;
			}
			bindSlave(object.handle);
		}
		if (3 == object.status ) {
			AlertToast.showAlert(this, getString(R.string.sys_dev_offline));
		} else if (2 == object.status ) {
			if (object.type == 1) {
				Slave camera = (Slave) object;
				if (camera.dev_type == 3) {// it is a IPc
					Intent intent = new Intent(this, VideoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("handle", camera.handle);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} else if (object.type == 2) {
				UsbVideo camera = (UsbVideo) object;
				Intent intent = new Intent(this, VideoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("handle", camera.handle);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Serves both the bind and the change password actions, which differ only in title, since both
	 * send the password through ClSlaveBind. A nonzero result is shown through showRSErro, and an
	 * empty entry keeps the dialog open.
	 */
	private void bindSlave(int slave_handle, boolean is_mod_pwd) {

		final EditText edit_pwd = new EditText(this);
		if (ConfigUtils.getCLibInfo() != null
				&& ConfigUtils.getCLibInfo().limit != null) {
			edit_pwd.addTextChangedListener(new EditTextWatcher(ConfigUtils
					.getCLibInfo().limit.max_user_passwd_len));
		}

		String title;
		if (is_mod_pwd)
			title = getString(R.string.sys_dev_mod_bind_pwd_title);
		else {
			title = getString(R.string.slave_input_bindpwd);
		}
		new CustomDialog(this)
				.setTitle(title)
				.setView(edit_pwd)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.common_ok),
						new CustomDialogInterface.OnClickListener() {

							public void onClick(CustomDialogInterface dialog,
									int which, CharSequence extra) {
								String str_pwd = edit_pwd.getText()
										.toString();
								if (str_pwd != null && str_pwd.length() > 0) {
									int ret = CLib.ClSlaveBind(slave_handle, edit_pwd.getText().toString());
									if (ret != 0) {
										CLib.showRSErro(CameraListActivity.this, ret);
									}
									dialog.dismiss();
								} else {
									AlertToast
											.showAlert(
													CameraListActivity.this,
													getString(R.string.slave_input_bindpwd));
								}
							}
						})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();
	}

	/**
	 * Asks for confirmation, then calls ClSlaveReboot. A result of 0 shows the success toast, and
	 * any other value goes to showRSErro.
	 */
	private void showRebootDialog(final Obj obj) {
		new CustomDialog(this)
				.setTitle(obj.name)
				.setMessage(getString(R.string.slave_reboot_sure))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.common_ok),
						new CustomDialogInterface.OnClickListener() {

							public void onClick(
									CustomDialogInterface dialog, int which,
									CharSequence extra) {
								int ret = CLib.ClSlaveReboot(obj.handle);
								if (ret == 0) {
									AlertToast
											.showAlert(
													CameraListActivity.this,
													getString(R.string.sys_dev_reroot_ok));
								} else {
									CLib.showRSErro(CameraListActivity.this,
											ret);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.common_cancle), null)
				.show();

	}

	/**
	 * Builds the long press menu labels in a fixed order and returns null when none apply. Status
	 * 2 or 3 counts as bound. For example, a non-master slave with status 0 gets only the bind
	 * entry. An online non-master slave with areas and video record gets eight entries: info,
	 * rename, area, change password, unbind, timer, watch video and reboot.
	 */
	private String[] getItems(final Slave slave) {
		String[] items = null;
		boolean is_bind = false;
		if (slave.status == 2 || slave.status == 3) {
			is_bind = true;
		}
		ArrayList<String> arr_items = new ArrayList<String>();
		if (is_bind) {
			String gateway_info = getString(R.string.control_center);
			if (slave != null) {
				gateway_info = SlaveStatInfo.getDevInfoTitle(this,
						slave.dev_type);
			}
			arr_items.add(gateway_info);
		}
		if (is_bind) {
			arr_items.add(getString(R.string.sys_dev_mod_name));
		}

		if (dev.has_area && is_bind) {
			arr_items.add(getString(R.string.modify_area));
		}

		if (slave.status != 0) {
			if (!slave.is_master_dev)
				arr_items.add(getString(R.string.sys_dev_mod_bind_pwd));
		}

		// Unbind is offered for bound slaves and for status 1. Bind is offered only for status 0.
		// Neither is offered for the master device.
		if ((is_bind || slave.status == 1) && !slave.is_master_dev) {
			arr_items.add(getString(R.string.sys_dev_action_unbind));
		} else if (slave.status == 0 && !slave.is_master_dev) {
			arr_items.add(getString(R.string.sys_dev_action_bind));
		}
		if (slave.has_video_record && is_bind) {
			arr_items.add(getString(R.string.more_timer_manage));
			arr_items.add(getString(R.string.watch_video));
		}
		if (slave.status == 2) {
			arr_items.add(getString(R.string.sys_dev_reroot));
		}

		if (arr_items.size() == 0) {
			return items;
		}
		items = new String[arr_items.size()];
		for (int i = 0; i < arr_items.size(); i++) {
			items[i] = arr_items.get(i);
		}
		return items;
	}

	/**
	 * Type 1 objects get the menu built by getItems, and no dialog opens when that returns null.
	 * Type 2 objects get only the rename entry. The listener matches the clicked label against
	 * string resources, so the labels here must match getItems.
	 */
	private void onLongClickCamera(final Obj object) {
		if (object != null && object.type == 1) {
			String[] items = getItems((Slave) object);
			if (items != null)
				new CustomDialog(this)
						.setTitle(object.name)
						.setCancelable(true)
						.setItems(items,
								new CustomDialogInterface.OnClickListener() {
									public void onClick(
											CustomDialogInterface dialog, int which,
											CharSequence extra) {
										Slave camera = (Slave) object;
										if (SlaveStatInfo
												.is_gateway_title(
														CameraListActivity.this,
														extra)) {
											if (camera.status == 2) {
												Intent it = new Intent(
														CameraListActivity.this,
														DevInfoActivity.class);
												it.putExtra("slave_handle", camera.handle);
												it.putExtra("slave_sn", camera.sn);
												it.putExtra("slave_name", camera.name);
												it.putExtra("slave_type", camera.dev_type);
												startActivity(it);
											} else {
												AlertToast
														.showAlert(
																CameraListActivity.this,
																getString(R.string.sys_dev_offline));
											}
										} else if (extra.equals(getString(R.string.sys_dev_action_bind))) {

											// A failed login check returns before dialog.dismiss,
											// so the menu stays open.
											if (!(DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext()))) {
												return;
											}
											bindSlave(object.handle, false);

										} else if (extra.equals(getString(R.string.sys_dev_action_unbind))) {
											// The unbind request is sent immediately, with no
											// confirmation and no check of the result.
											CLib.ClSlaveUnbind(object.handle);
										} else if (extra.equals(getString(R.string.sys_dev_mod_bind_pwd))) {

											if (!(DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext()))) {
												return;
											}

											bindSlave(object.handle, true);
										} else if (extra
												.equals(getString(R.string.modify_area))) {
											changeArea(camera.handle,
													camera.area_handle);
										} else if (extra
												.equals(getString(R.string.watch_dev_info))) {

											Intent it = new Intent(
													CameraListActivity.this,
													DevInfoActivity.class);
											it.putExtra("slave_handle", object.handle);
											it.putExtra("slave_sn", object.sn);
											it.putExtra("slave_name", object.name);
											it.putExtra("slave_type", 3);
											startActivity(it);
										} else if (extra
												.equals(getString(R.string.more_timer_manage))) {

											// The check is repeated at click time, because the
											// Slave object may have changed since the menu was
											// built.
											if (!camera.has_video_record) {
												AlertToast
														.showAlert(
																CameraListActivity.this,
																getString(R.string.sys_dev_no_003record));
												return;
											}
											Intent it = new Intent(
													CameraListActivity.this,
													VideoTimerListActivity.class);
											it.putExtra("handle", object.handle);
											startActivity(it);
										} else if (extra
												.equals(getString(R.string.sys_dev_mod_name))) {

											modName(object);

										} else if (extra
												.equals(getString(R.string.sys_dev_reroot))) {

											if (!(DevInfo.checkLoginType(handle, CameraListActivity.this,getBaseContext()))) {
												return;
											}

											showRebootDialog(object);
										} else if (extra.equals(getString(R.string.sys_dev_mod_bind_pwd))) {

											if (!(DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext()))) {
												return;
											}

											bindSlave(object.handle, true);
										} else if (extra.equals(getString(R.string.watch_video))) {

											Intent it = new Intent(
													CameraListActivity.this,
													VideoTFActivity.class);
											it.putExtra("handle", object.handle);
											startActivity(it);
										}
										dialog.dismiss();
									}
								}).show();
		} else if (object != null && object.type == 2) {
			String[] items = new String[] { getString(R.string.sys_dev_mod_name)};
			if (items != null)
				new CustomDialog(this)
						.setTitle(object.name)
						.setCancelable(true)
						.setItems(items,
								new CustomDialogInterface.OnClickListener() {
									public void onClick(
											CustomDialogInterface dialog, int which,
											CharSequence extra) {
										if (extra
												.equals(getString(R.string.sys_dev_mod_name))) {
											modName(object);
										}
										dialog.dismiss();
									}
								}).show();

		}
	}

	/**
	 * Opens a rename dialog prefilled with the current name, with the cursor at the end. The
	 * trimmed text must be non-empty before ClSlaveModifyName is called. No result is checked
	 * here, and CallbackHandler shows toasts for events 31 and 32.
	 */
	protected void modName(final Obj object) {
		if (object != null) {
			View layout = getLayout(R.layout.input_dialog);
			final EditText edit_name =(EditText) ViewUtils
					.findViewById(this, layout, R.id.EditText_input_dialog);

			edit_name.addTextChangedListener(new EditTextWatcher(ConfigUtils
					.getCLibInfo().limit.max_mod_name_len));
			edit_name.setFilters(new InputFilter[] { new EditTextEnterFilter(
					getApplicationContext(), edit_name.getText().toString()) });
			edit_name.setHint(getString(R.string.slave_input_name));
			edit_name.setText(object.name);
			edit_name.setSelection(edit_name.getText().length());
			new CustomDialog(this)
					.setTitle(getString(R.string.slave_input_name))
					.setView(layout)
					.setPositiveButton(getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {

								public void onClick(
										CustomDialogInterface dialog, int which,
										CharSequence extra) {
									String dev_name = edit_name.getText().toString().trim();
									if (dev_name != null && dev_name.length() > 0) {
										CLib.ClSlaveModifyName(object.handle, edit_name.getText().toString().trim());
										dialog.dismiss();
									} else {
										AlertToast
												.showAlert(
														CameraListActivity.this,
														getString(R.string.slave_input_name));
									}
								}
							})
					.setNegativeButton(getString(R.string.common_cancle), null)
					.show();
		}
	}

	/**
	 * The base class handles each event first. Event 2 shows the offline placeholder, 3 hides it
	 * without rebuilding, 4 rebuilds the whole list, 30 refreshes the banner, 31 and 32 report the
	 * rename result, and 502 refreshes the alarm badge. All other events are ignored.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {
			case 2:
				showLayoutNoContent(true, getString(R.string.sys_dev_offline));
				break;
			case 3:
				showLayoutNoContent(false, "");
				break;
			case 4:
				showAllCamera();
				break;
			case 30:
				dev = CLib.DevLookup(handle);
				if (null != dev)
					initEnvInfo(rel_banner_bg,env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
				break;
			case 31:
				AlertToast.showAlert(this, getString(R.string.slave_change_name_ok));
				break;
			case 32:
				AlertToast.showAlert(this, getString(R.string.slave_change_name_failed));
				break;
			case 502:
				showAlarmMsg();
				break;
			default:
				break;
		}
	}

	/**
	 * Views of one camera row, filled by ViewUtils.inject from liststyle_main and kept as the row
	 * view's tag so that recycled rows skip the lookup.
	 */
	private class ChildViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView image;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView desp;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView state;
	}

	@SuppressWarnings("unused")
	private class GroupViewHolder {
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView title;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView image_right_arrow;
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View bar;
	}

	/**
	 * Reads groupData and childData directly. Ids are plain positions and hasStableIds is false,
	 * so the list relies on notifyDataSetChanged after each rebuild.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {
		private Context mContext;

		public ExpandAdapter(Context ctx) {
			mContext = ctx;
		}

		public int getGroupCount() {
			return groupData.size();
		}

		/**
		 * Relies on childData having one entry per group, at the same index, as kept by initGroup
		 * and CheckUnknowArea.
		 */
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		public Area getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		public Obj getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView,
						mContext);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			Area area = groupData.get(groupPosition);
			holder.title.setText(area.area_name);
			// The arrow points down for an expanded group and right for a collapsed one.
			if (isExpanded)
				bitmapUtils.display(holder.image_right_arrow,
						R.drawable.com_down_arrow);
			else
				bitmapUtils.display(holder.image_right_arrow,
						R.drawable.com_right_arrow);
			return convertView;
		}

		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView,
						mContext);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			Obj object = childData.get(groupPosition).get(childPosition);
			holder.title.setText(object .name);
			holder.desp.setText(MyUtils.FormatSn(object .sn));// 设置显示序列号
			// Status 0 to 3 select the state text. For a status 1 slave, bind_error 1 shows the
			// wrong password text, and bind_error 2 shows the other-master text with XX replaced
			// by the formatted other_master_sn. When that sn is 0, the text stays empty. Other
			// bind_error values show the binding text. A status 1 USB video shows nothing.
			String state = "";
			switch (object .status) {
			case 0:
				state = getString(R.string.sys_dev_unbind);
				break;
			case 1:
				if (object != null && object.type == 1) {
					Slave slave = (Slave) object;
					if (slave.bind_error == 0) {
						state = getString(R.string.sys_dev_binding);
					} else if (slave.bind_error == 1) {
						state = getString(R.string.slave_binding_err_pwd);
					} else if (slave.bind_error == 2) {
						if (slave.other_master_sn != 0)
							state = getString(R.string.slave_binding_err_other).replaceAll("XX", 
									MyUtils.formatSnShow(slave.other_master_sn));
					} else {
						state = getString(R.string.sys_dev_binding);
					}
				} else if (object != null && object.type == 2) {
					state = "";
				}
				break;
			case 2:
				state = getString(R.string.sys_dev_bind_online);
				break;
			case 3:
				state = getString(R.string.sys_dev_bind_offline);
				break;
			default:
				break;
			}
			holder.state.setText(state);
			holder.desp.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.VISIBLE);

			// A stored last image is preferred for online slaves and for USB videos. An online
			// slave without one uses camera.getImage(), and all other rows use the default
			// drawable.
			String path = Slave.getLastImgPath(getApplicationContext(),
					object.handle, object.sn);
			if (object.type == 1 && object.status == 2) {
				Slave camera = (Slave) object;
				if (path != null && !path.equals("")) {
					bitmapUtils.display(holder.image, path);
				} else {
					bitmapUtils.display(holder.image, camera.getImage());
				}
			} else if (object.type == 2) {
				if (path != null && !path.equals("")) {
					bitmapUtils.display(holder.image, path);
				} else {
					bitmapUtils.display(holder.image,R.drawable.device_003);
				}

			} else {
				bitmapUtils.display(holder.image, R.drawable.device_003);
			}
			// Listeners are set again on every bind, because a recycled row still holds the
			// positions of the object it showed before.
			addChildListener(holder, groupPosition, childPosition);
			return convertView;
		}

		private void addChildListener(final ChildViewHolder holder, final int groupPosition, final int childPosition) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
						// The object is read at click time using the positions captured at bind
						// time, so the lists must not change without the adapter being notified.
						final Obj obj = childData.get(groupPosition).get(childPosition);
						onClickCamera(obj);
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
						// Returning false when the login check fails leaves the long press
						// unconsumed, and no menu opens.
						if (!(DevInfo.checkLoginType(handle, CameraListActivity.this, getBaseContext()))) {
							return false;
						}
						final Obj obj = childData.get(groupPosition).get(childPosition);
						onLongClickCamera(obj);
					return true;
				}
			});
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
