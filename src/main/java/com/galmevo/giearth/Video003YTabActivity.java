/*
 * Builds the home screen for one device: a TabHost whose three tabs host the camera, equipment and
 * scene list activities, plus a title bar with a "more" menu and a context-dependent add button.
 * The device handle read in onCreate is passed to every child tab through one shared extras
 * bundle, and the menu and add-button handlers use it to look up the device through CLib at click
 * time. Tab switches go through MyTabChangedListener, which restyles the three indicators and then
 * calls onPageTableChanged to rebuild the title buttons for the chosen tab. onStart refreshes the
 * upgrade marks on the more button and menu each time the screen becomes visible.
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
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

//Video003y产品的主页面
public class Video003YTabActivity extends BaseTabActivity {
	
	/**
	 * Indicator views for the camera, equipment and scene tabs, in that order; the tab listener
	 * highlights exactly one of them per known tag.
	 */
	private TabwidgetHolder tvTab1;
	private TabwidgetHolder tvTab2;
	private TabwidgetHolder tvTab3;

	/**
	 * Gets ShowTitle=false and isHostCamera=true in onCreate before initPage copies it into each
	 * tab's intent, so the flags must be set before initPage runs.
	 */
	Bundle Extras;//向下面的窗体传送数据的Bundle
	/**
	 * Stays 0 when the activity was started without extras or without a "handle" key.
	 */
	int handle=0;//设备的句柄
	/**
	 * Set in initTitle and overwritten by the reboot and bind-phone menu branches; the gateway
	 * branch and the add button use their own local lookups instead.
	 */
	DevInfo dev;//设备实体

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewpager);
		Extras = this.getIntent().getExtras();
		if (Extras == null) {
			Extras = new Bundle();
		} else {
			handle = Extras.getInt("handle", 0);
		}
		Extras.putBoolean("ShowTitle", false);
		Extras.putBoolean("isHostCamera", true);
		// initTitle runs first; initPage then calls onPageTableChanged for the camera tab, which
		// clears the title buttons, so the add button added at the end of initTitle is removed
		// while the camera tab is shown.
		initTitle();
		initPage();
	}
	
	/**
	 * Runs on every return to the foreground, so upgrade marks reflect any change made while
	 * another screen was on top.
	 */
	protected void onStart(){
		super.onStart();
		dUpgradeInfo.refreshDevUpMenuButton(Video003YTabActivity.this, btnMore, handle);
		dUpgradeInfo.refreshDevUpMenuItem(Video003YTabActivity.this, handle);
	}

	
	/**
	 * Menu entries are built in a fixed order (gateway title, bind phone, settings, reboot, about,
	 * then exit or back), and the click handler matches them by their text. The gateway title
	 * comes from dev.sub_type, falling back to the control_center string when the device lookup
	 * fails.
	 */
	private void initTitle(){
		List<MoreMenuData> data=new ArrayList<MoreMenuData>();
		String gateway_info=getString(R.string.control_center);
		dev = CLib.DevLookup(handle);
		if(dev!=null){
			gateway_info=SlaveStatInfo.getDevInfoTitle(Video003YTabActivity.this, dev.sub_type);
		}
		MoreMenuData MenuData=new MoreMenuData(R.drawable.fun_dev_control_center,gateway_info);
		data.add(MenuData);
		MoreMenuData MenuData1=new MoreMenuData(R.drawable.sys_bind_phone,getString(R.string.more_secrety));
		data.add(MenuData1);
		MoreMenuData MenuData2=new MoreMenuData(R.drawable.fun_set_color,getString(R.string.system_settings));
		data.add(MenuData2);
		MoreMenuData MenuData3=new MoreMenuData(R.drawable.sys_reboot,getString(R.string.sys_dev_reroot));
		data.add(MenuData3);
		MoreMenuData MenuData4=new MoreMenuData(R.drawable.sys_us,getString(R.string.sys_settings_about));
		data.add(MenuData4);
		// The upgrade helper receives the list before the final exit or back entry is appended.
		dUpgradeInfo.setDevUpMenuItem(Video003YTabActivity.this, data, handle);
		UserInfo user = CLib.UserLookup(handle);
		if (user != null && user.is_phone_user) {
			MoreMenuData MenuData5=new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_main_title));
			data.add(MenuData5);
		} else {
			MoreMenuData MenuData5=new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_more_exit));
			data.add(MenuData5);
		}
		// Dispatches on the clicked text, compared with the same string resources used to build
		// the menu; the gateway entry is recognised by is_gateway_title because its text varies
		// with sub_type. Branches that return early skip the setDevUpMenuItemSkipEv call at the
		// end.
		setMoreMenu(true,data,new CustomDialogInterface.OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if(SlaveStatInfo.is_gateway_title(Video003YTabActivity.this,item)){
					DevInfo dev = CLib.DevLookup(handle);
					if(dev!=null){
						Slave slave_host=null;
						// The host slave is the object at dev.idx_slave; when objs is null,
						// slave_host stays null and the offline toast is shown.
						if(dev.objs!=null)
							slave_host=(Slave) dev.objs[dev.idx_slave];
						if(slave_host!=null&&slave_host.status==2){
							Intent it = new Intent(Video003YTabActivity.this, DevInfoActivity.class);
							it.putExtra("slave_handle", slave_host.handle);
							it.putExtra("slave_sn",slave_host.sn);
							it.putExtra("slave_name",slave_host.name);
							it.putExtra("slave_type",slave_host.dev_type);
							startActivity(it);
						} else {
							AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.sys_dev_offline));
						}
					}
				} else if(item.equals(getString(R.string.system_settings))){
					Intent it = new Intent(Video003YTabActivity.this, SystemSettingsActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
				} else if (item.equals(getString(R.string.sys_dev_reroot))) {//重启设备
					// A failed login-type check returns here, before the reboot and before the
					// upgrade-skip call.
					if(!DevInfo.checkLoginType(handle, Video003YTabActivity.this, Video003YTabActivity.this.getBaseContext())){
						return;
					}
					// The field is refreshed so the reboot sees the device's current state.
					dev = CLib.DevLookup(handle);
					if(dev!=null&&dev.objs!=null){
						Slave slave=(Slave) dev.objs[dev.idx_slave];
						// Reboot is offered only when the slave's sn equals the device's sn; on a
						// mismatch nothing happens and no toast is shown. Status 2 is treated as
						// online, the same test used by the gateway branch.
						if(slave!=null&&slave.sn==dev.sn){
							if(slave.status==2)
								showRebootDialog(slave);
							else
								AlertToast.showAlert(Video003YTabActivity.this,getString(R.string.sys_dev_offline));
						}
					}
				} else if (item.equals(getString(R.string.phone_more_exit))) {
					Intent it = new Intent(Video003YTabActivity.this, SwitchAccountActivity.class);
					it.putExtra("handle", handle);
					startActivity(it);
					// Finishing after starting the account switcher keeps this device screen out
					// of the back stack.
					finish();
				} else if (item.equals(getString(R.string.more_secrety))) {//绑定短信
					dev = CLib.DevLookup(handle);
					if(dev!=null){
						int login_type = dev.login_type;
						int net_type=dev.net_type;
						// An offline device stops here, before logging and before the upgrade-skip
						// call.
						if(net_type==DevInfo.NT_DEVICE_OFFLINE){
							AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.sys_dev_off_line));
							return;
						}
						Log.BindPhone.i(String.format("登陆类型： login_type=%d, net_type=%d", login_type, dev.net_type));
						// LT_UNBIND and LT_NORMAL open the tip screen with the login type, LT_BIND
						// opens the bind tab screen, and any other login type opens nothing.
						if(login_type==DevInfo.LT_UNBIND || login_type==DevInfo.LT_NORMAL){
							Intent it = new Intent(Video003YTabActivity.this, BindPhoneTipActivity.class);
							it.putExtra("handle", handle);
							it.putExtra("login_type", login_type);
							startActivity(it);
						}else if(login_type==DevInfo.LT_BIND){
							Intent it = new Intent(Video003YTabActivity.this, BindPhoneTabActivity.class);
							it.putExtra("handle", handle);
							startActivity(it);
						}
					}
				} else if (item.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(Video003YTabActivity.this, AppAboutActivity.class);
					startActivity(it);
				} else if (item.equals(getString(R.string.phone_main_title))) {
					// Sets the static BaseActivity flag before finishing.
					BaseActivity.showBindTip = true;
					finish();
				}
				// Reached after every branch that does not return, including the ones that have
				// already called finish().
				dUpgradeInfo.setDevUpMenuItemSkipEv(Video003YTabActivity.this,item.toString(), handle);
			}
		});
		addTitleAddBtn();
		setTitle(getString(R.string.app_name));
	}
	
	/**
	 * Each press re-checks the login type, then requires that the device lookup succeeds and that
	 * the device is online, before choosing an action from the current tab tag.
	 */
	private void addTitleAddBtn() {
		addTitleButton(R.drawable.com_access_add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!DevInfo.checkLoginType(handle, Video003YTabActivity.this, Video003YTabActivity.this.getBaseContext())){
					return;
				}
				// Tab tags are the localized tab titles set in initPage, so they are compared with
				// the same getString results.
				String tabId = tabHost.getCurrentTabTag();
				DevInfo dev = CLib.DevLookup(handle);
				if(dev == null) {
					AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.common_err_getdata));
					return;
				}
				if(dev.is_online==false){
					AlertToast.showAlert(Video003YTabActivity.this,
							getString(R.string.sys_dev_offline));
					return;
				}
				if (getString(R.string.tab_equipment).equals(tabId)) {
					if(ConfigUtils.getCLibInfo()!=null&&ConfigUtils.getCLibInfo().limit!=null){
						// The cap applies only when CLib info and its limit are present; for
						// example, with max_equipment 50 and num_equipment 50, the add is refused.
						if(dev.num_equipment >= ConfigUtils.getCLibInfo().limit.max_equipment) {
							AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.equip_over_max));
							return;
						}
					}
					if(dev.has_ir) {
						Intent it = new Intent(Video003YTabActivity.this, EquipSupportListActivity.class);
						it.putExtra("slave_has_ir", true);
						it.putExtra("handle", handle);
						startActivity(it);
					}else{
						AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.equip_no_support_add));
					}
				}else if (getString(R.string.tab_camera).equals(tabId)) {
					// cameras are not added from here
				} else if (getString(R.string.tab_scene).equals(tabId)) {
					if(ConfigUtils!=null&&ConfigUtils.getCLibInfo()!=null&&ConfigUtils.getCLibInfo().limit!=null){
						// A null scenes array skips the cap; with max_scene 16 and 16 scenes, the
						// add is refused.
						if(dev.scenes!=null && dev.scenes.length>=ConfigUtils.getCLibInfo().limit.max_scene) {
							AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.scene_over_max));
							return;
						}
					}
					if(dev.has_scene) {
						Intent intent=new Intent(Video003YTabActivity.this,SceneEditActivity.class);
						Bundle bundle=new Bundle();
						bundle.putInt("handle", handle);
						bundle.putInt("scene_action", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.scene_not_supprt));
					}
				}
			}
		});
	}
	
	/**
	 * Asks for confirmation first; a ret of 0 from ClSlaveReboot shows the success toast, any
	 * other code goes to showRSErro, and the dialog is dismissed in both cases.
	 */
	private void showRebootDialog(final Slave slave) {
		new CustomDialog(Video003YTabActivity.this).setTitle(slave.name)
				.setMessage(getString(R.string.slave_reboot_sure))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						int ret = CLib.ClSlaveReboot(slave.handle);
						if (ret == 0) {
							AlertToast.showAlert(Video003YTabActivity.this, getString(R.string.sys_dev_reroot_ok));
						} else {
							CLib.showRSErro(Video003YTabActivity.this, ret);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	/**
	 * 初始化下面的三个子窗体
	 */
	private void initPage() {
		// All three children receive the same extras, so each one sees the handle and the
		// ShowTitle and isHostCamera flags.
		Intent cameraIntent = new Intent(this, CameraListActivity.class);
		cameraIntent.putExtras(Extras);
		Intent equipmentIntent = new Intent(this, EquipmentListActivity.class);
		equipmentIntent.putExtras(Extras);
		Intent sceneIntent = new Intent(this, SceneListActivity.class);
		sceneIntent.putExtras(Extras);
		// 装载Tabhost中的内容到Tapwidget
		tabHost.setup();
		View tabIndicator1 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		// The camera indicator starts highlighted to match tab 0; the other two only get their
		// lines hidden here, and their title colors are first set by the listener.
		tvTab1 = new TabwidgetHolder();
		ViewUtils.inject(tvTab1, tabIndicator1, this);
		tvTab1.tabwidget_title.setText(getString(R.string.tab_camera));
		tvTab1.img_line.setVisibility(View.VISIBLE);//线
		colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);//文字
		onPageTableChanged(getString(R.string.tab_camera));
		
		View tabIndicator2 = LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab2 = new TabwidgetHolder();
		ViewUtils.inject(tvTab2, tabIndicator2, this);
		tvTab2.tabwidget_title.setText(getString(R.string.tab_equipment));
		tvTab2.img_line.setVisibility(View.GONE);//线
		View tabIndicator3=LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
		tvTab3 = new TabwidgetHolder();
		ViewUtils.inject(tvTab3, tabIndicator3, this);
		tvTab3.tabwidget_title.setText(getString(R.string.tab_scene));
		tvTab3.img_line.setVisibility(View.GONE);//线
		// The addTab order sets the indices, so setCurrentTab(0) selects the camera tab; each tag
		// is the tab's title text.
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_camera)).setIndicator(tabIndicator1).setContent(cameraIntent));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_equipment)).setIndicator(tabIndicator2).setContent(equipmentIntent));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.tab_scene)).setIndicator(tabIndicator3).setContent(sceneIntent));
		// The listener is attached after all three tabs are added.
		tabHost.setOnTabChangedListener(MyTabChangedListener);
		tabHost.setCurrentTab(0);
	}
	
	/**
	 * tabhost改变的监听事件
	 */
	private TabHost.OnTabChangeListener MyTabChangedListener = new TabHost.OnTabChangeListener() {
		// A tag matching none of the three branches leaves the styling unchanged but still reaches
		// onPageTableChanged.
		public void onTabChanged(String tabId) {
			if(getString(R.string.tab_equipment).equals(tabId)){
				tvTab1.img_line.setVisibility(View.GONE);//线
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);//文字
				tvTab2.img_line.setVisibility(View.VISIBLE);//线
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.main_color);//文字
				tvTab3.img_line.setVisibility(View.GONE);//线
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);//文字
			}else if(getString(R.string.tab_camera).equals(tabId)){
				tvTab1.img_line.setVisibility(View.VISIBLE);//线
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.main_color);//文字
				tvTab2.img_line.setVisibility(View.GONE);//线
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);//文字
				tvTab3.img_line.setVisibility(View.GONE);//线
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.background);//文字
			} else if(getString(R.string.tab_scene).equals(tabId)){
				tvTab1.img_line.setVisibility(View.GONE);//线
				colorUtils.SetTextColor(tvTab1.tabwidget_title, R.color.background);//文字
				tvTab2.img_line.setVisibility(View.GONE);//线
				colorUtils.SetTextColor(tvTab2.tabwidget_title, R.color.background);//文字
				tvTab3.img_line.setVisibility(View.VISIBLE);//线
				colorUtils.SetTextColor(tvTab3.tabwidget_title, R.color.main_color);//文字
			}
			onPageTableChanged(tabId);
		};
	};
	
	/**
	 * Always clears the title buttons first, then re-adds the add button only for the equipment,
	 * area and scene tags; the safe and camera tags, and any other tag, are left without one.
	 */
	private void onPageTableChanged(String tabId) {
		cleranTitleButton();
		if (tabId.equals(getString(R.string.tab_safe))) {
			// no add button on this tab
		} else if (tabId.equals(getString(R.string.tab_equipment))) {
			addTitleAddBtn();
		} else if (tabId.equals(getString(R.string.tab_area))) {
			addTitleAddBtn();
		} else if(tabId.equals(getString(R.string.tab_camera))){
			// no add button on this tab
		} else if(tabId.equals(getString(R.string.tab_scene))){
			addTitleAddBtn();
		}
	}
	
	/**
	 * Fields are filled by ViewUtils.inject from the ViewInject ids inside each inflated tabwidget
	 * layout.
	 */
	public class TabwidgetHolder{
		@ViewInject(R.id.ImageView_tabwidget_line)
		ImageView img_line;
		@ViewInject(R.id.TextView_tabwidget_title)
		TextView tabwidget_title;
	}
	
	
}
