/*
 * Shows one smart plug's live readings and on/off state, and lets the user switch it, clear its
 * section statistics, open its timer list, or use a "more" menu to go to device management,
 * settings, phone binding, reboot or account switching. onCreate reads the slave and device
 * handles from the intent extras, looks up the device, builds the menu from that lookup and starts
 * the plug query. onStart and each matching callback event call getPlugInfor, which looks up the
 * device and plug data again and hands them to initView and getTimerInfo. All methods share
 * device_info, plug_infor, user and the two handles, which stay fixed after onCreate.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.PlugInfo;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SlaveStatInfo;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.VibratorUtil;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlugInforActivity extends BaseActivity{
	private Bundle					Extras;			// 使用Bundle进行数据交换
	/**
	 * Stays 0 when the intent has no extras; every plug command, lookup and child intent in this
	 * activity uses it.
	 */
	private int						slave_handle;	// 从Bundle对象中获得设备handle
	/**
	 * Used for device-level lookups, the system settings and slave list screens, and the upgrade
	 * menu.
	 */
	private int    					dev_handle ;
	/**
	 * Set in onCreate for initTitle and looked up again in each getPlugInfor; the menu listener
	 * reads whichever value is current.
	 */
	private DevInfo device_info;
	/**
	 * Null until getPlugInfor gets a result; initView depends on it being non-null and
	 * getTimerInfo checks it.
	 */
	private PlugInfo plug_infor;
	/**
	 * Looked up with the slave handle in initTitle; decides the last menu entry and the extras
	 * sent to the account-switch screen.
	 */
	private UserInfo user ;
	
	@ViewInject(R.id.rel_main_center)
	private RelativeLayout main_cont;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	//当前功率,累计功率,电流,电压
	@ViewInject(R.id.tv_pero_power)
	TextView tv_pero_power;
	@ViewInject(R.id.tv_total_power)
	TextView tv_total_power;
	@ViewInject(R.id.tv_current_num)
	TextView tv_current_num;
	@ViewInject(R.id.tv_voltage_num)
	TextView tv_voltage_num;
	/**
	 * 插座名称，由启动方传入
	 */
	String					slave_name = "";
	
	@ViewInject(R.id.tv_timer_info)
	TextView tv_timer_info;
	@ViewInject(R.id.clearn_elec)
	TextView clearn_elec;
	//当前插座状态
	@ViewInject(R.id.plug_statu_tip)
	TextView plug_statu_tip;
	@ViewInject(R.id.plug_status_img)
	ImageView plug_status_img;
	//统计开始时间
	@ViewInject(R.id.tv_pero_time)
	TextView tv_pero_time;
	
	@ViewInject(R.id.rl_pero_power)
	RelativeLayout rl_pero_power;
	@ViewInject(R.id.rl_curren)
	RelativeLayout rl_curren;
	@ViewInject(R.id.rl_voltage)
	RelativeLayout rl_voltage;
	
	
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_info);
		
		// With no extras both handles stay 0; Bundle.getString returns null when "name" is
		// missing, which replaces the "" default.
		Extras = getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("handle", 0);
			dev_handle = Extras.getInt("dev_handle", 0);
			slave_name = Extras.getString("name");
		}
		// Looked up here so initTitle can build the menu before onStart runs getPlugInfor.
		device_info = CLib.DevLookup(dev_handle);
		
		ActivityManagement.getInstance().finishActivity(SlaveListActivity.class);
		
		initTitle();
		// Starts querying this plug; its results are expected as events that CallbackHandler
		// handles.
		CLib.ClPlugQueryStart(slave_handle, 5, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible again, so values changed on other screens,
		// such as timers, are redrawn.
		getPlugInfor();
		// Both upgrade refresh calls get the device handle, not the slave handle.
		dUpgradeInfo.refreshDevUpMenuButton(this, btnMore, dev_handle);
		dUpgradeInfo.refreshDevUpMenuItem(this, dev_handle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * If the device lookup returns null, nothing changes and the previous view stays. An offline
	 * device still has its plug info read, but it goes into the hidden main panel.
	 */
	public void getPlugInfor()
	{
		device_info = CLib.DevLookup(dev_handle);
		if(device_info != null) {
			setTitle(device_info.getShowNickorName());
			if(!device_info.is_online) {
				showLayoutNoContent(true);
			}else{
				showLayoutNoContent(false);
			}
				// The time zone is passed so that the section start time and timer data come back
				// relative to the local zone.
				plug_infor = CLib.ClPlugGetInfo(slave_handle,Timer.getZone());
				if(plug_infor != null) {
					initView();
				}
			
		}
	}
	/**
	 * Keeps exactly one of the two panels visible.
	 */
	private void showLayoutNoContent(boolean isShow){
		if(isShow) {
			layout_no_content.setVisibility(View.VISIBLE);
			main_cont.setVisibility(View.GONE);
		}else{
			layout_no_content.setVisibility(View.GONE);
			main_cont.setVisibility(View.VISIBLE);
		}
	}
	
	public void initView(){
		// Integer division drops the last two digits before the later division by 10, so a raw
		// 12345 becomes 123 and prints as 12.3; the total follows the same steps.
		int plug_v = plug_infor.electric_section/100;
		int plug_total_v = plug_infor.electric_total/100;
		//统计开始时间
		int begin_time = plug_infor.section_begin_time;
		
		// A begin time of 0 means no statistics period has started, so the button text invites the
		// user to begin one instead of clearing.
		if(begin_time == 0){
			tv_pero_time.setText(getString(R.string.plug_no_periar));
			clearn_elec.setText(getString(R.string.plug_begin_ele));
		}else{
			// The time is in seconds; multiplying by the long 1000L avoids int overflow, since for
			// example 1,700,000,000 × 1000 exceeds the int range.
			tv_pero_time.setText(sdf.format(new Date(plug_infor.section_begin_time*1000L))+getString(R.string.plug_begin));
			clearn_elec.setText(getString(R.string.plug_clean_power));
		}
		
		tv_pero_power.setText(plug_v/10f+"");
		tv_total_power.setText(plug_total_v/10f+getString(R.string.plug_kwh));
		// Current is stored in tenths, so a raw 52 prints as 5.2A; voltage is shown as received.
		tv_current_num.setText(plug_infor.current/10f+"A");
		tv_voltage_num.setText(plug_infor.voltage+"V");
		String plug_sta;
		// The on state uses green text and the power_bg backgrounds; the off state uses blue text
		// and the power_black_bg backgrounds.
		if(plug_infor.is_on){
			plug_sta = "<font color='green'>"+getString(R.string.plug_work)+"</font>";
			plug_status_img.setBackgroundResource(R.drawable.plug_work);
			rl_pero_power.setBackgroundResource(R.drawable.power_bg);
			rl_curren.setBackgroundResource(R.drawable.power_bg);
			rl_voltage.setBackgroundResource(R.drawable.power_bg);
			
		}else{
			plug_sta = "<font color='#287ace'>"+getString(R.string.plug_rest)+"</font>";
			plug_status_img.setBackgroundResource(R.drawable.plug_rest);
			rl_pero_power.setBackgroundResource(R.drawable.power_black_bg);
			rl_curren.setBackgroundResource(R.drawable.power_black_bg);
			rl_voltage.setBackgroundResource(R.drawable.power_black_bg);
		}
		// fromHtml turns the font tag into colored text.
		plug_statu_tip.setText(Html.fromHtml(plug_sta));
		tv_timer_info.setText(getTimerInfo());
	}
	
	/**
	 * Returns "" when there is no plug info. A null or empty timer array gives the no-timer text,
	 * all timers disabled gives the closed text, and otherwise the next on/off action and the time
	 * until it come from next_on and next_minute.
	 */
	public String getTimerInfo(){
		String timerDesp = "";
        if(plug_infor != null){
        	//下一个事件是开还是关
        	String next_status;
        	if(plug_infor.next_on) {
        		next_status = getString(R.string.plug_on);
        	}else{ 
        		next_status = getString(R.string.plug_off);
        	}
        	PlugTimer[] timeList = plug_infor.timer;
        	if(timeList == null){
            	timerDesp = getString(R.string.plug_null_timer);
            }else{
            	if(timeList.length != 0){
            		int count = 0;
            		for(int i=0;i<timeList.length;i++){
            			if( !timeList[i].enable)
            				count++;
            		}
            		// For example three timers all disabled gives count 3, which equals the
            		// length, so the text reads closed.
            		if(count == timeList.length)
            			timerDesp = getString(R.string.plug_timer_closed);
            		else{
					timerDesp = getString(R.string.plug_to_next) + next_status
							+ getString(R.string.plug_need)
                            + TimeUtils.durationFormat(this.getBaseContext(),
                                    plug_infor.next_minute, true);
            		}
            	}else{
            		timerDesp = getString(R.string.plug_null_timer);
            	}
        	}
        }
		
		return timerDesp;
	}
	
	@OnClick(R.id.btn_on)
	public void onClickPlugOn(View view) {
        VibratorUtil.Vibrate(this, 100);
        // Only the command result is checked; the view is redrawn only when getPlugInfor runs
        // again, here through CallbackHandler.
        int rec = CLib.ClPlugTurnOn(slave_handle, true);
        Log.CLib.i(String.format("开启操作结果, tet=%d, slave_handle = %d", rec, slave_handle));
        if(rec != 0) {
        	AlertToast.showAlert(this, getString(R.string.common_fail));
        }
	}
	@OnClick(R.id.btn_off)
	public void onClickPlugOff(View view) {
		VibratorUtil.Vibrate(this, 100);
		int rec = CLib.ClPlugTurnOn(slave_handle, false);
		Log.CLib.i(String.format("关闭操作结果, tet=%d, slave_handle = %d", rec, slave_handle));
		if(rec != 0) {
			AlertToast.showAlert(this, getString(R.string.common_fail));
		}
	}
	
	@OnClick(R.id.btn_clear)
	public void onClickClean(View view){
		VibratorUtil.Vibrate(this,100);
		// A non-zero result means failure, as with the on/off commands.
		int rec = CLib.ClPlugClearElectricStat(slave_handle);
		if(rec != 0) {
			AlertToast.showAlert(this, getString(R.string.common_fail));
		}
	}
	
	@OnClick(R.id.btn_timing)
	public void onClickTimer(View view){
		VibratorUtil.Vibrate(this, 100);
		Intent it = new Intent(this,PlugTimerListActivity.class);
		// The timer screen receives the slave handle under "handle".
		it.putExtra("handle", slave_handle);
		startActivity(it);
	}
	
	 /**
	  * Chooses the menu entries: exit only when the device is unknown; about, settings and exit
	  * when it is offline; the full list when the first object of the device has this slave's
	  * handle; otherwise only the plug info entry.
	  */
	 private void initTitle() {
			List<MoreMenuData> data = new ArrayList<MoreMenuData>();
			user = CLib.UserLookup(slave_handle);
			if(device_info == null){
				MoreMenuData MenuData = new MoreMenuData( R.drawable.set_logout, getString(R.string.phone_more_exit) );
				data.add(MenuData);
			}else{
				if(!device_info.is_online) {
					MoreMenuData MenuData = new MoreMenuData( R.drawable.sys_us, getString(R.string.sys_settings_about) );
					data.add(MenuData);
					
					MoreMenuData MenuData1 = new MoreMenuData( R.drawable.fun_set_color, getString(R.string.system_settings) );
					data.add(MenuData1);
					
					MoreMenuData MenuData2 = new MoreMenuData( R.drawable.set_logout, getString(R.string.phone_more_exit) );
					data.add(MenuData2);
				}else if(device_info != null && device_info.objs!=null && device_info.objs[0].handle == slave_handle){
					MoreMenuData MenuData = new MoreMenuData( R.drawable.fun_dev_control_center, getString(R.string.tab_intellplug_info));
					data.add(MenuData);
					
					// The bind-phone entry appears only when the plug firmware version reaches the
					// minimum below.
					if (isSupportBindphone()) {
						MoreMenuData MenuData1 = new MoreMenuData( R.drawable.sys_bind_phone, getString(R.string.more_secrety) );
						data.add(MenuData1);
					}
					MoreMenuData MenuData1 = new MoreMenuData( R.drawable.fun_set_color, getString(R.string.system_settings) );
					data.add(MenuData1);
					
					MoreMenuData MenuData2 = new MoreMenuData( R.drawable.fun_dev_color_blue, getString(R.string.my_device) );
					data.add(MenuData2);
					
					MoreMenuData MenuData3 = new MoreMenuData( R.drawable.sys_us, getString(R.string.sys_settings_about) );
					data.add(MenuData3);
					
					MoreMenuData MenuData4 = new MoreMenuData(R.drawable.sys_reboot, getString(R.string.sys_dev_reroot));
					data.add(MenuData4);
					// The upgrade entry is added after reboot and before the final exit entry.
					dUpgradeInfo.setDevUpMenuItem(this, data, dev_handle);
		
					// Phone users get an entry that only closes this screen; other users get the
					// exit entry, which switches account.
					if(user!=null && user.is_phone_user){
						MoreMenuData MenuData5 = new MoreMenuData( R.drawable.set_logout, getString(R.string.phone_main_title) );	
						data.add(MenuData5);
					}else{
						MoreMenuData MenuData5 = new MoreMenuData( R.drawable.set_logout, getString(R.string.phone_more_exit) );	
						data.add(MenuData5);
					}
				}else{
					MoreMenuData MenuData = new MoreMenuData( R.drawable.fun_dev_control_center, getString(R.string.tab_intellplug_info));
					data.add(MenuData);
				}
			}
			// The listener dispatches by comparing the tapped text with string resources, so each
			// label must match its resource exactly.
			setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
		
				@Override
				public void onClick(CustomDialogInterface dlg, int which, CharSequence item) {
					
					if (item.equals(getString(R.string.tab_intellplug_info))) {
						//设备管理
							if(device_info != null) {
								// Finds the Slave whose handle equals slave_handle; management
								// opens only when its status equals 2, and any other status shows
								// the offline message.
								Slave slave_host = null;
								if(device_info.objs != null){
									for(int i=0; i< device_info.objs.length;i++){
										if(device_info.objs[i].handle == slave_handle){
											slave_host = (Slave) device_info.objs[i];
											break;
										}
									}
								}
								if(slave_host != null && slave_host.status == 2) {
									Intent it = new Intent(PlugInforActivity.this , DevInfoActivity.class);
									it.putExtra("slave_handle", slave_host.handle);
									it.putExtra("slave_sn", slave_host.sn);
									it.putExtra("slave_name", slave_host.name);
									it.putExtra("slave_type", slave_host.dev_type);
									startActivity(it);
								}else{
									AlertToast.showAlert(PlugInforActivity.this, getString(R.string.sys_dev_offline));
								}
							}
						}else if (item.equals(getString(R.string.my_device))) {	
							if(device_info != null) {
								// With no slaves the list screen is not opened, and a message is
								// shown instead.
								if(device_info.num_slave > 0) {
									Intent it = new Intent(PlugInforActivity.this , SlaveListActivity.class);
									it.putExtra("handle", dev_handle);
									startActivity(it);
								}else {
									AlertToast.showAlert(PlugInforActivity.this, getString(R.string.slave_no_slave));
								}
							}					
						}else if (item.equals(getString(R.string.more_secrety))) {
							// Looked up by the slave handle; the login type chooses the tip screen
							// (unbound or normal) or the tab screen (bound), and any other type
							// does nothing.
							DevInfo dev = CLib.DevLookup(slave_handle);
							int login_type = dev.login_type;
							Log.CLib.i(String.format("登陆类型： login_type=%d", login_type));
							if(login_type == DevInfo.LT_UNBIND || login_type == DevInfo.LT_NORMAL){
								Intent it = new Intent(PlugInforActivity.this, BindPhoneTipActivity.class);
								it.putExtra("handle", slave_handle);
								it.putExtra("login_type", login_type);
								startActivity(it);
								
							}else if(login_type == DevInfo.LT_BIND){
								Intent it = new Intent(PlugInforActivity.this, BindPhoneTabActivity.class);
								it.putExtra("handle", slave_handle);
								startActivity(it);
							}
						} else if (item.equals(getString(R.string.sys_settings_about))) {
							Intent it = new Intent();
							it.putExtra("handle", slave_handle);
							it.setClass(PlugInforActivity.this, AppAboutActivity.class);
							startActivity(it);
						}
						else if (item.equals(getString(R.string.system_settings))) {
							Intent it = new Intent(PlugInforActivity.this, SystemSettingsActivity.class);
							it.putExtra("handle", dev_handle);
							startActivity(it);
						}else if(item.equals(getString(R.string.sys_dev_reroot))){
							// Returning here also skips the upgrade handling at the end of the
							// listener.
							if (!DevInfo.checkLoginType(slave_handle, PlugInforActivity.this,
									getBaseContext())) {
								return;
							}
							if(device_info!=null && device_info.objs!=null){
								// Reboot is offered only when the slave at idx_slave has the
								// device's sn and status 2.
								Slave slave = (Slave) device_info.objs[device_info.idx_slave];
								if(slave != null && slave.sn == device_info.sn){
									if(slave.status == 2){
										showRebootDialog(slave);
									}else{
										AlertToast.showAlert(PlugInforActivity.this, getString(R.string.sys_dev_offline));
									}
									
								}
							}
						}else if (item.equals(getString(R.string.phone_more_exit))) {
							// Sends the user's name with the slave handle when a user is known,
							// otherwise the device handle and sn, then closes this screen.
							Intent it = new Intent(PlugInforActivity.this , SwitchAccountActivity.class);
							if(user != null) {
								it.putExtra("handle", slave_handle);
								it.putExtra("username",user.username);
							}else if(device_info != null){
								it.putExtra("handle", device_info.handle);
								it.putExtra("username",device_info.sn);
							}
							startActivity(it);
							finish();
						}else if(item.equals(getString(R.string.phone_main_title))){
							finish();
						}
						
						// Runs after every branch, except a reboot stopped by the login check.
						dUpgradeInfo.setDevUpMenuItemSkipEv(PlugInforActivity.this, item.toString(), dev_handle);
				}
				
			});
		}

  
    /****************************************************************
     * 智能插座支持绑定手机的最小版本
     */
    public static final String PULG_SUPPORT_BINDPHONE_MINVERSION = "2.3.0";
    /*********************************************************************************
     * 插座固件版本是否支持绑定手机
     *********************************************************************************/
    private boolean isSupportBindphone() {
        boolean shouldShowNew = false;
        // Reads the version through the device handle; without stat info the entry is hidden.
        SlaveStatInfo slaveinfo = CLib.clLookupSlaveStatInfo(dev_handle);
        if (slaveinfo != null) {
            String str_soft_version = slaveinfo.softVersion;
            if (value(str_soft_version) >= value(PULG_SUPPORT_BINDPHONE_MINVERSION)) {
                shouldShowNew = true;
            }
        }
        return shouldShowNew;
    }
    // 将"a.b.c"形式的版本号转换为可比较的数值，每段占两位十进制
    public static long value(String string) {
        long l;
        // Splits at the last dot and recurses, so "2.3.0" gives (2×100+3)×100+0 = 20300 and
        // "2.10.1" gives 21001; a segment of 100 or more spills into the next one, and non-numeric
        // text makes Long.valueOf throw NumberFormatException.
        if (string.contains(".")) {
            int index = string.lastIndexOf(".");
            l = value(string.substring(0, index)) * 100
                    + value(string.substring(index + 1));
        } else {
            l = Long.valueOf(string);
        }
        return l;
    }
    private void showRebootDialog(final Slave slave){
		new CustomDialog(this).setTitle(slave.name).setMessage(getString(R.string.slave_reboot_sure)).setCancelable(true).setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dlg, int which, CharSequence item) {
				// Reboots the slave chosen in the menu; 0 shows a success toast, any other code
				// goes to showRSErro, and the dialog closes in both cases.
				int ret = CLib.ClSlaveReboot(slave.handle);
				if(ret == 0){
					AlertToast.showAlert(PlugInforActivity.this, getString(R.string.sys_dev_reroot_ok));
				}else{
					CLib.showRSErro(PlugInforActivity.this, ret);
				}
				
					dlg.dismiss();
			}
				
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
    
    @Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, err_no));
		// The base handler runs first; afterwards only events 4 and 401 to 406 trigger a reload,
		// and all other events are left to the base class.
		super.CallbackHandler(event, obj_handle, err_no);
		Log.Annotation.e("Recv a mesage, event = "+event);
		// 设备及插座状态相关事件到达时刷新界面
		switch(event){
		case 4:
		case 401:
		case 402:
		case 403:
		case 404:
		case 405:
		case 406:
			getPlugInfor();
			break;
		default:
			break;
		}
		
	}
}
