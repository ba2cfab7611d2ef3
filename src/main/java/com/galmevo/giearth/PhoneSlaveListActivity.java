/*
 * Shows the signed-in user's devices in an expandable list, grouped by a derived device category,
 * and routes taps to device-specific screens. On each start or library callback, showAllSlave
 * reads the user's devices from CLib, maps each sub_type to a main_type, and builds the parallel
 * groupData/childData lists the adapter reads. It then adds a group for devices seen on the LAN
 * but not owned, and restores each group's expanded or collapsed state. HTTP replies arrive
 * through FansBoxHandler and can merge shared devices and detail addresses into the sub_type 10
 * group. The title menu, the add button and the version-update dialog start other activities or
 * UpdateService.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.DevUpgradeInfo;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.SoftNewestVersionInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.http.FansBoxHttpConnect;
import com.ixnezo.http.FansBoxHttpPacket;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class PhoneSlaveListActivity extends BaseActivity{
	
	/**
	 * Built once in initView. Reads groupData and childData by position, so those two lists must
	 * be changed together before notifyDataSetChanged.
	 */
	private ExpandAdapter adapter;
	private Bundle Extras;
	public static final int REFRESH_UI = 1;
	public static final boolean ADD_FANSBOX_MODEL=false;
	
	
	@ViewInject(R.id.ExpandableListView_page_equipment_list)
	private ExpandableListView exList_Eqlist;
	
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;
	
	@ViewInject(R.id.RelativeLayout_page_equipment_list_no_content)
	private RelativeLayout layout_no_content;
	/**
	 * Injected from the same id as rel_banner_bg, so both fields refer to one view.
	 */
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private View view_env;
	@ViewInject(R.id.RelativeLayout_page_equipment_list)
	private RelativeLayout rel_banner_bg;
	@ViewInject(R.id.ImageView_page_equipment_list_alert)
	ImageView alarm_img;
	@ViewInject(R.id.TextView_page_equipment_list_no_content)
	private TextView text_no_content;
	/**
	 * True until the first rebuild that has device data. While true, a list with more than one
	 * group and more than 10 devices, LAN ones included, opens with every group collapsed.
	 */
	private boolean not_oper_expand = true;
	/**
	 * User handle from the launching intent, 0 when absent. It is the key for every
	 * CLib.UserLookup here and is forwarded to most child screens.
	 */
	private int handle = 0;
	/**
	 * Raw device array from the last UserLookup. Its main_type fields are rewritten in
	 * showAllSlave.
	 */
	private DevInfo[] devs;
	/**
	 * One representative device per distinct main_type, put in display order by sortDevType.
	 */
	private ArrayList<DevInfo> devs_type = new ArrayList<DevInfo>();
	/**
	 * Group header devices. Index i matches childData index i; initGroup and CheckUnknowTypeEq
	 * append to both together.
	 */
	private ArrayList<DevInfo> groupData = new ArrayList<DevInfo>();
	private ArrayList<ArrayList<DevInfo>> childData = new ArrayList<ArrayList<DevInfo>>();
	/**
	 * Handles of every device placed into a child list during the current rebuild.
	 */
	private ArrayList<Integer> addedItem = new ArrayList<Integer>();
	private boolean ShowTitle = true;
	private LanDevInfo[] lan_dev;
	private SoftNewestVersionInfo NewestVersionInfo;
	private String newVer;
	private CustomDialog UpdateDialog;
	/**
	 * Maps a device serial, as a decimal string, to its detail address. It is filled from the 1008
	 * HTTP reply.
	 */
	private Bundle devAddrBundle;
	
	private FansBoxHttpConnect fbConnect;
	private FansBoxHttpPacket fbPacket;
	private FansBoxHandler handlerForHttp;
	private UpdateService.DownloadBinder binder;
	private UserInfo userInfo;
	private DevUpgradeInfo devUp;
	/**
	 * Headers of the groups that were collapsed before a rebuild. They are matched by handle so
	 * the state survives when group positions change.
	 */
	private ArrayList<DevInfo> neededCollapseGroup = new ArrayList<DevInfo>();
	private ProgressDialog pDialog;
	/**
	 * the devs which own by other users
	 */
	private ArrayList<DevInfo> sharedDevices;
	/**
	 * The owned children of the sub_type 10 group, kept so setSharedDeivces can put them back
	 * after it clears that group.
	 */
	private ArrayList<DevInfo> ownDevices;
	/**
	 * Stores the download binder and hands it the version text. newVer must be set before
	 * bindService, because it is read here when the connection completes.
	 */
	private ServiceConnection UpdateConn = new ServiceConnection(){
		@Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	      binder = (UpdateService.DownloadBinder) service;
	      binder.setVersion(newVer); 
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    }
	};
	
    /**
     * Reads the user handle and title flag, wires the title bar and list, and gets the
     * upgrade-info singleton that getChildView queries for each row.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_equipment_list);
        fbConnect = FansBoxHttpConnect.getInstance();
        handlerForHttp = new FansBoxHandler(this);
        Extras=this.getIntent().getExtras();
        if(Extras!=null){
        	handle=Extras.getInt("handle",0);     	
        	ShowTitle=Extras.getBoolean("ShowTitle",true);
        }
        setTitleVisibility(ShowTitle);
        setTitle(getString(R.string.phone_main_title));
        initTitle();
        initView();
        fansBoxLogin(handle);
        devUp=DevUpgradeInfo.getInstance(this);
	}
	
	/**
	 * Builds the overflow menu and the add button. Menu clicks are matched by their displayed
	 * text, so each branch must use the same string resource that built the list.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
    	MoreMenuData MenuData = new MoreMenuData(R.drawable.set_pwd,getString(R.string.phone_more_modpwd));
    	data.add(MenuData);				
    	MoreMenuData MenuData1 = new MoreMenuData(R.drawable.sys_us,getString(R.string.sys_settings_about));
    	data.add(MenuData1);
    	MoreMenuData MenuData2 = new MoreMenuData(R.drawable.sys_feedback,getString(R.string.quik_configer));
    	data.add(MenuData2);
    	MoreMenuData MenuData4 = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_more_exit));
    	data.add(MenuData4);
    	
    	// Logout opens the account switcher, passing the handle and username only when the user
    	// lookup succeeds, and then finishes this list.
    	setMoreMenu(true,data,new CustomDialogInterface.OnClickListener() {
			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				if(item.equals(getString(R.string.phone_more_modpwd))){
					Intent intent =new Intent();
					Bundle extras = new Bundle();
					extras.putInt("handle", handle);
					intent.setClass(PhoneSlaveListActivity.this, PhoneChangePwdActivity.class);
					intent.putExtras(extras);
					startActivity(intent);
				}else if(item.equals(getString(R.string.phone_more_problems))){										
				}else if(item.equals(getString(R.string.sys_settings_about))){
					Intent it=new Intent();			
					it.putExtra("handle", handle);
					UserInfo user=CLib.UserLookup(handle);
					if(user!=null)
						it.putExtra("phone_num", user.username);
					it.setClass(PhoneSlaveListActivity.this, AppAboutActivity.class);
					startActivity(it);
				}else if(item.equals(getString(R.string.phone_more_exit))){
					Intent it=new Intent(PhoneSlaveListActivity.this, SwitchAccountActivity.class);
					UserInfo user=CLib.UserLookup(handle);
					if(user!=null){
						it.putExtra("handle", handle);
						it.putExtra("username", user.username);		
					}					
					startActivity(it);
					finish();
				}
				else if(item.equals(getString(R.string.quik_configer))){
					Intent it= new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
		            Bundle b=new Bundle();
		            b.putInt("dev_handle", 0);
		            it.putExtras(b);
		            startActivity(it);
				}else if(item.equals(getString(R.string.my_inf))){
				}
				else if(item.equals("\u6d4b\u8bd5\u914d\u7f6e"))
				{
					Intent intentToConfigSocket = new Intent(PhoneSlaveListActivity.this, SmartSocketConfigerOneActivity.class);
					long dev_sn = 810000100001L;
					intentToConfigSocket.putExtra("dev_sn", dev_sn);
					startActivity(intentToConfigSocket);
				}
				else if(item.equals("\u6d4b\u8bd5\u5339\u914d"))
				{
					Intent intentToEditSocket = new Intent(PhoneSlaveListActivity.this, SmartSocketEditInfoActivity.class);
					intentToEditSocket.putExtra("dev_handle", 0);
					startActivity(intentToEditSocket);
				}
			}
    	});
    	// Request code 1 brings the result back to onActivityResult, which may offer configuration
    	// for the device just added.
    	addTitleButton(R.drawable.controls_com_add_button_selector,new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it=new Intent();
        		Bundle extras = new Bundle();
    			extras.putInt("handle", handle);
        		it.setClass(PhoneSlaveListActivity.this,PhoneAddDeviceActivity.class);
				it.putExtras(extras);
				startActivityForResult(it, 1);
			}
    	});
	}

	/**
	 * Rebuilds the list each time the activity becomes visible, so devices changed on other
	 * screens show up.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		showAllSlave();
	}
	/**
	 * Refreshes the environment banner only when a user was already found by onCreate or a
	 * rebuild.
	 */
	@Override 
	protected void onResume()
	{
		super.onResume();
		if(userInfo!=null)
			initEnvInfo(rel_banner_bg,env_lin,handle,userInfo.username,userInfo.vendor_id);
	}
	
    /**
     * Offers two ways to add a device. A new one goes to smart configuration with "user_handle";
     * an already plugged one goes to the add screen with "handle" and no result request.
     */
    public void AddAirPlug(){
   		String[] items=new String[2];			
   		items[0]=getString(R.string.add_new_air);
   		items[1]=getString(R.string.add_pluged_air);
       	CustomDialog alert=new CustomDialog(this);
       	alert.setTitle(getString(R.string.please_choose));
       	alert.setCancelable(true);
       	alert.setItems(items, new CustomDialogInterface.OnClickListener() {
			
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				if(item.equals(getString(R.string.add_new_air))){
					Intent intentToSmartConfig = new Intent(PhoneSlaveListActivity.this, SmartSocketConfigerOneActivity.class);	
					Bundle bundle = new Bundle();
					bundle.putInt("user_handle", handle);
					intentToSmartConfig.putExtras(bundle);
					startActivity(intentToSmartConfig);	
				}
				else if(item.equals(getString(R.string.add_pluged_air))){	
					Intent intentToAddDevice = new Intent(PhoneSlaveListActivity.this, PhoneAddDeviceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("handle", handle);
					intentToAddDevice.putExtras(bundle);
					startActivity(intentToAddDevice);
				}
				dialog.dismiss();
			}
		});
        alert.show();   		
   	}
	
	/**
	 * view_env is the same view as rel_banner_bg, so making it visible also shows the banner area
	 * that initEnvInfo fills.
	 */
	private void initView(){
		view_env.setVisibility(View.VISIBLE); 
		exList_Eqlist.setDivider(null);
        adapter = new ExpandAdapter(this);
        exList_Eqlist.setAdapter(adapter);	
        
        alarm_img.setVisibility(View.GONE);
	}
	
	/**
	 * Swaps the list for the empty-state layout. A null title keeps the text already shown.
	 */
	private void showLayoutNoContent(boolean isShow,String title) {
		if (isShow) {
			exList_Eqlist.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		}else {
			exList_Eqlist.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds groupData and childData from devs_type. A type gets a group only when initChild
	 * finds at least one device for it, which keeps the two lists the same length.
	 */
	private void initGroup(){
		groupData.clear();
		childData.clear();
		addedItem.clear();
		if(ownDevices == null)
			ownDevices = new ArrayList<DevInfo>();
		else
			ownDevices.clear();
		if(devs_type!=null&&devs_type.size()>0){
			for (int i = 0; i < devs_type.size(); i++) {
				DevInfo dev = devs_type.get(i);
					if (initChild(dev)>0) {
						groupData.add(dev);
					}
			}
		}		
	}
	/**
	 * Collects every device in devs whose main_type equals the header's and appends them as one
	 * child list. When the header's sub_type is 10, they are also copied into ownDevices. For
	 * example, devs with main types 0, 3, 0 and header main type 0 give two children and a return
	 * of 2.
	 */
	private int initChild(DevInfo dev){
		ArrayList<DevInfo> child = new ArrayList<DevInfo>();
		
		if(devs!=null){
			for (int i=0;i<devs.length;i++){
				DevInfo e_dev =devs[i];
				if (dev.main_type==e_dev.main_type) {
					addedItem.add(e_dev.handle);
					child.add(e_dev);
				}
			}
		}
		// Empty lists are not added, because initGroup skips the header when the count is 0.
		// Adding one would shift childData out of step with groupData.
		if(child.size() > 0)
			childData.add(child);
		if (dev.sub_type == 10 && child.size() > 0)
			ownDevices.addAll(child);
		return child.size();
	}
	
	/**
	 * Full rebuild from CLib. It records which groups are collapsed, derives main types, builds
	 * the groups, appends the LAN-only group, and then restores expansion.
	 */
	private void showAllSlave(){
		// Keep expend state.
		neededCollapseGroup.clear();
		// Runs before the lists are cleared, so index i still points at the header that was on
		// screen.
		for(int i=0;i<adapter.getGroupCount();i++){
			if(!exList_Eqlist.isGroupExpanded(i)){
				neededCollapseGroup.add(groupData.get(i));
			}
		}
		// Without a user or a device array the list is left as it was, and the error is only
		// logged.
		userInfo=CLib.UserLookup(handle);
		if(userInfo!=null){
			if(devs_type!=null)
				devs_type.clear();
			devs=userInfo.dev;
			if(devs != null){
				// getType
				for(int i=0;i<devs.length;i++){
					DevInfo e_dev = devs[i];
					boolean is_same = false;
					
					int main_type = setDevMainType(e_dev.sub_type);
					e_dev.main_type = main_type;
					
					for (int j = 0; j < devs_type.size(); j++) {
						DevInfo t_dev = devs_type.get(j);
						if(e_dev.main_type == t_dev.main_type){
							is_same = true;
							break;
						}
					}
					
					if(!is_same){
						devs_type.add(e_dev);
					}
				}
				
				// sortDevType returns a new list in a fixed order. A main_type missing from that
				// order gets no group.
				devs_type = sortDevType();
				initGroup();
				CheckUnknowTypeEq();
				
				// The count includes LAN probes because CheckUnknowTypeEq has just refreshed
				// lan_dev. With 8 devices and 3 probes the total is 11, over 10, so every group
				// starts collapsed and the method returns early.
				if (not_oper_expand && adapter.getGroupCount()>1) {
					int count =0;
					count =devs.length;
					int lan_count = lan_dev ==null?0:lan_dev.length;
					if (count+lan_count > 10) {
						not_oper_expand = false;
						for(int i=0;i<adapter.getGroupCount();i++){
							exList_Eqlist.collapseGroup(i);
						}
						adapter.notifyDataSetChanged();
						return ;
					}
				}
				// After the first pass, groups saved as collapsed stay collapsed, and all other
				// groups, new ones included, are expanded.
				not_oper_expand = false;
				for(int i=0;i<adapter.getGroupCount();i++){
					boolean neededCollapse = false;
					for(int j=0;j<neededCollapseGroup.size();j++){
						if(neededCollapseGroup.get(j).handle == groupData.get(i).handle){
							neededCollapse = true;
							break;
						}
					}
					if(neededCollapse){
						exList_Eqlist.collapseGroup(i);
					}else{
						exList_Eqlist.expandGroup(i);
					}
				}
				adapter.notifyDataSetChanged();
			}else{
				Log.Activity.e("--phonesalve user devs == null");
			}
		}else{
			Log.Activity.e("--phonesalve user == null");
		}	
	}
	
	/**
	 * switch devs sub_type to main_type
	 * @param sub_type 
	 * @return main_type
	 */
	private int setDevMainType(int sub_type){
		// The unknown check runs first, so only sub_types that isUnkownType accepts reach the
		// merging branches.
		int main_type = sub_type;
		if(isUnkownType(sub_type))
			main_type = 8192;
		else if(sub_type==6||sub_type==0||sub_type==9){
			main_type = 0;
		}else if((sub_type>=48&&sub_type<=52)||sub_type == 19){
			main_type = 12288;
		}
		return main_type;
	}
	
	/**
	 * 
	 * @param sub_type
	 * @return 
	 * is unknow type:true.
	 * isn't unknow type:false.
	 */
	private boolean isUnkownType(int sub_type){
		boolean is_unkown;
		if( (sub_type >= 0 && sub_type <= 16)
				||(sub_type >= 48 && sub_type <= 52)
				||sub_type == 32
				||sub_type == 19){
			is_unkown= false;
		}else{
			is_unkown= true;
		}
		return is_unkown;
	}
	
	/**
	 * Fixed display order for groups: 0, 3, 1, 8, 16, 12288, 8192, then 10. Types such as 2 or 32,
	 * which stay as they are in setDevMainType, are not in this order and are left out.
	 */
	public ArrayList<DevInfo> sortDevType(){
		ArrayList<DevInfo> temp_devs_type = new ArrayList<DevInfo>();
		
		AddSortDevType(temp_devs_type , 0);
		AddSortDevType(temp_devs_type , 3);
		AddSortDevType(temp_devs_type , 1);
		AddSortDevType(temp_devs_type , 8);
		AddSortDevType(temp_devs_type , 16);
		AddSortDevType(temp_devs_type , 12288);
		AddSortDevType(temp_devs_type , 8192);
		AddSortDevType(temp_devs_type , 10);
		return temp_devs_type;
	}
	
	/**
	 * Appends the devs_type entries with the given main_type to the list it was passed, and
	 * returns that same list.
	 */
	public ArrayList<DevInfo> AddSortDevType(ArrayList<DevInfo> temp_devs_type ,int main_type){
		for (int i = 0; i < devs_type.size(); i++) {
			DevInfo dev_type = devs_type.get(i);
			if(dev_type.main_type==main_type){
				temp_devs_type.add(dev_type);			}
		}
		return temp_devs_type;
	}
	
	/**
	 * Compares each LAN probe result with the owned devices by serial. An unowned probe that runs
	 * in master or independent mode becomes a placeholder row, and all such rows form one extra
	 * group at the end.
	 */
	private void CheckUnknowTypeEq() {
		ArrayList<DevInfo> unknow_child =new ArrayList<DevInfo>();
		lan_dev = CLib.ClGetProbeList();
		DevInfo dev;
		if (lan_dev != null) {
			for (int i = 0; i < lan_dev.length; i++) {
				LanDevInfo laninfo =lan_dev[i];
				boolean is_found = false;
				// Reads devs without a null check, so this must run only after showAllSlave has
				// confirmed devs is non-null.
				for (int j = 0; j < devs.length; j++) {
					dev= devs[j];
					if (laninfo.dev_sn == dev.sn) {
						is_found = true;
						break;
					}
				}
				// 4096 marks a device found on the LAN that is not in the user's list
				if (!is_found&&(laninfo.dev_run_mode==DevInfo.DR_MODE_MASTER 
						|| laninfo.dev_run_mode==DevInfo.DR_MODE_INDPD)) {
					// The placeholder keeps the probe's own type in lan_dev_subtype, which
					// getChildView uses for its label and image.
					DevInfo scan_dev = new DevInfo();
					scan_dev.sub_type = 4096;
					scan_dev.main_type = 4096;
					scan_dev.lan_dev_subtype=laninfo.dev_type;
					scan_dev.sn = laninfo.dev_sn;
					unknow_child.add(scan_dev);
				}
			}
		}
		//添加未登录过的手机端设备
		if (unknow_child.size() > 0) {
			// The group header is a new DevInfo rather than a listed device, so it is added only
			// when at least one placeholder exists, which keeps groupData and childData in step.
			dev =  new DevInfo();
			dev.sub_type = 4096;
			dev.main_type = 4096;
			groupData.add(dev);
			childData.add(unknow_child);
		}
	}
	
	/**
	 * An empty entry keeps the dialog open and shows a hint. Otherwise the new password is sent
	 * for this device's handle.
	 */
	private void showModPwdDialog(final DevInfo dev){
		final EditText edit_pwd = new EditText(this); 
		new CustomDialog(this).setTitle(getString(R.string.info_phone_input_pwd))
		.setView(edit_pwd)
		.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				String new_pwd = edit_pwd.getText().toString();
				if (new_pwd != null && new_pwd.length() > 0) {
					CLib.ClUserModifyLogin(dev.handle, edit_pwd.getText().toString(), 1);
					dialog.dismiss();
				}else {
					AlertToast.showAlert(PhoneSlaveListActivity.this, getString(R.string.sys_settings_pwd_desp));
				}
			}
			
		}).setNegativeButton(getString(R.string.common_cancle), null)
		.show();
	}
	
	/**
	 * Maps the device's last login error to a message. Code 3 asks for a new password, 5 offers
	 * the unbind application screen, 6 reports that binding is full, and any unlisted code shows
	 * the logging-in text.
	 */
	private void showErrAlert(final DevInfo dev,int errNo){
		switch (errNo) {
		case 1:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongsn));
			break;
		case 2:
			AlertToast.showAlert(this, getString(R.string.info_login_wrongnickname));
			break;
		case 3:
			showModPwdDialog(dev);
			break;
		case 5:
			final CustomDialog Dialog=new CustomDialog(this);
			Dialog.setTitle(getString(R.string.unbind_phone));
			Dialog.setMessage(getString(R.string.bind_tip));
			Dialog.setPositiveButton(getString(R.string.bind_apply), new CustomDialogInterface.OnClickListener() {
				public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					Intent it=new Intent(PhoneSlaveListActivity.this, BindPhoneApplytActivity.class);
					it.putExtra("handle", dev.handle);
					it.putExtra("login_type", DevInfo.LT_UNBIND);
					it.putExtra("is_login", true);
					it.putExtra("is_phone", true);
					startActivity(it);
				}
			});
			Dialog.setNegativeButton(getString(R.string.common_cancle), null);
			Dialog.show();
			break;
		case 6:
			CustomDialog Dialog1=new CustomDialog(this);
			Dialog1.setTitle(getString(R.string.sys_dev_bind_full));
			Dialog1.setMessage(getString(R.string.bind_full));
			Dialog1.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
				public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					dialog.dismiss();
				}
			}).show();
			break;
		case 8:
			AlertToast.showAlert(this, getString(R.string.sys_dev_net_err));
			break;
		case 9:
			AlertToast.showAlert(this, getString(R.string.sys_dev_server_busy));
			break;
		default:
			AlertToast.showAlert(this, getString(R.string.sys_dev_state_logining));
			break;
		}
	}
	
	/**
	 * Checks in order: a LAN placeholder opens the add screen with its formatted serial; an
	 * offline sub_type 3 offers quick configuration; any online device opens its page; a logged-in
	 * but offline device shows a toast; otherwise its last error is shown.
	 */
	private void onClickDev(final DevInfo dev){
		if(dev != null){
			if(dev.sub_type == 4096){
				Intent it = new Intent();
				Bundle extras = new Bundle();
    			extras.putInt("handle", handle);
    			extras.putString("scansn", MyUtils.FormatSn(dev.sn));
    			it.setClass(this,PhoneAddDeviceActivity.class);
				it.putExtras(extras);
				startActivityForResult(it, 1);
			}
			else if(dev.sub_type == 3 && !dev.is_online)
				show003ConfigDialog(dev);
			else if(dev.is_online){
				gotoPageByType(dev);
			}
            else if(dev.is_login) {
            	AlertToast.showAlert(this, getString(R.string.sys_dev_offline));
			}
			else{
				showErrAlert(dev, dev.last_err);
			}
		}
	}
	
	/**
	 * The OK button opens quick configuration keyed by the device serial rather than its handle.
	 */
	private void show003ConfigDialog(final DevInfo dev){		
        if(!dev.is_online){
        	CustomDialog Dialog=new CustomDialog(this);
			Dialog.setTitle(getString(R.string.quik_add_suc));
			Dialog.setMessage(getString(R.string.quik_add_config_tip));
			Dialog.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
	    		public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
				    //点击进入设置页面
	    			Intent it= new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
	                Bundle b=new Bundle();
	                b.putLong("dev_sn", dev.sn);
	                it.putExtras(b);
	                startActivity(it); 
	    			dialog.dismiss();
	    		}
			}).setNegativeButton(getString(R.string.common_cancle), new CustomDialogInterface.OnClickListener() {
				public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					dialog.dismiss();
				}
			}).show();
        }
	}
	
	/**
	 * Picks the control screen by sub_type. The local handle is the device's handle and hides the
	 * user-handle field, and every unlisted sub_type opens MainPageActivity.
	 */
	public void gotoPageByType(DevInfo dev){
		if (dev != null) {
			int handle = dev.handle;
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			switch(dev.sub_type){
			case 3:
				// Sub_type 3 with an IR flag opens the tab screen. Without it, the camera list
				// opens in host mode.
				if(dev.has_ir){
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this, Video003YTabActivity.class);
					startActivity(intent);
				}else{
					 extras.putInt("handle",handle);
					 extras.putBoolean("isHostCamera", true);
					 intent.putExtras(extras);
					 intent.setClass(this, CameraListActivity.class);
					 startActivity(intent);
				}
				break;
			case 0:
			case 6:
			case 9:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(this, MainPageActivity.class);
				startActivity(intent);
				break;
			case 1:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(this, IRTabActivity.class);
				startActivity(intent);
				break;
			
			case 48:{				
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliAirConditionActivity.class);
					startActivity(intent);
				break;
			}
			case 49:{
				// For sub_types 49 and 50, the presence of the model-specific data object decides
				// which screen opens.
				if(dev.waterHeaterA9!=null){
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this, AppliChiffoActivity.class);
					startActivity(intent);
				}else{
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this, AppliWaterHeaterActivity.class);
					startActivity(intent);
				}
				break;
			}		
			case 50:{
				if(dev.airHeaterYcyt!=null){
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliAirHeaterOilYcytActivity.class);
					startActivity(intent);
				}else{
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliAirHeaterActivity.class);
					startActivity(intent);
				}
				break;
			}	
			case 52:{				
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliEletricFanActivity.class);
					startActivity(intent);
				break;
			}	
			case 51:{				
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliAirCleanerActivity.class);
					startActivity(intent);
				break;
			}	
			case 19:{				
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliUDPAirCleanerActivity.class);
					startActivity(intent);
				break;		
			}
			
			case 53:{
					extras.putInt("handle", handle);
					intent.putExtras(extras);
					intent.setClass(this,AppliBathHeaterAUPUActivity.class);
					startActivity(intent);
				break;
			}	
			case 8:
				// Uses the first slave object. When objs or its first entry is null, no screen
				// opens.
				Slave slave=new Slave();
				if(dev.objs!=null&&dev.objs[0]!=null){
					slave = (Slave)dev.objs[0];						
					int plug_handle=slave.handle;
					extras.putInt("dev_handle", dev.handle);
					extras.putInt("handle", plug_handle);
					extras.putString("name", slave.name);
					intent.putExtras(extras);
					intent.setClass(this, PlugInforActivity.class);
					startActivity(intent);
				}						
					
				break;	
			case 16:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(this, AirPlugTabActivity.class);
				startActivity(intent); 
				break;
			default:
				extras.putInt("handle", handle);
				intent.putExtras(extras);
				intent.setClass(this, MainPageActivity.class);
				startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * Builds the long-press menu. Sub_type 3 gets a second item that depends on whether the device
	 * is online, and delete is offered for every device.
	 */
	private void onLongClickDev(final DevInfo dev){
		if(dev != null){
			String[] button;
			if(dev.sub_type == 3&&dev.is_online){
				button=new String[2];				
				button[0]=getString(R.string.more_timer_manage);				
				button[1]=getString(R.string.common_del_dev);
			}else if(dev.sub_type == 3 ){
				button=new String[2];				
				button[0]=getString(R.string.quik_configer);				
				button[1]=getString(R.string.common_del_dev);
			}
			else{				
				button=new String[1];
				button[0]=getString(R.string.common_del_dev);
			}
			new CustomDialog(this).setTitle(dev.getShowNickorName())
			.setCancelable(true)
			.setItems(button, new CustomDialogInterface.OnClickListener(){
			    @Override
	            public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					if(item.equals(getString(R.string.common_del_dev))){
						showDelDialog(dev);
					}else if(item.equals(getString(R.string.quik_configer))){
						Intent it= new Intent(PhoneSlaveListActivity.this,QuikConfigerOne.class);
			            Bundle b=new Bundle();
			            b.putLong("dev_sn", dev.sn);			            
			            it.putExtras(b);
			            startActivity(it);						
					}
					dialog.dismiss();
		    	}
			}).show();
		}
	}
	
	/**
	 * Deleting goes through CLib only. The list changes when a later callback makes showAllSlave
	 * run again.
	 */
	private void showDelDialog(final DevInfo dev) {
		new CustomDialog(this).setMessage(getString(R.string.common_del_dev_sure))
		.setTitle(dev.getShowNickorName())
		.setCancelable(true)
		.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
		    	public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
		    		CLib.ClUserDelDev(dev.handle);
		    		dialog.dismiss();
		    	}
				}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	/**
	 * Handles the result of the add screen, started with request code 1 from the title button and
	 * from tapping a LAN placeholder.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (data != null) {
				// A missing "dev_handle" extra becomes 0, and the later lookup for it decides
				// whether a dialog is shown.
				final int dev_handle = data.getExtras().getInt("dev_handle", 0);
				Log.CLib.i(String.format("收到设备handle , dev_handle=%d", dev_handle));
				// Waits 5000 ms before looking up the new device, then offers configuration only
				// if it has sub_type 3 and is still offline, and this list is still open.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						final DevInfo dev = CLib.DevLookup(dev_handle);
						if (dev != null && dev.sub_type == 3	&& !dev.is_online && !isFinishing()) {
							CustomDialog Dialog = new CustomDialog(PhoneSlaveListActivity.this);
							Dialog.setTitle(getString(R.string.quik_add_suc));
							Dialog.setMessage(getString(R.string.quik_add_config_tip));
							Dialog.setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {
								public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
									// 点击进入设置页面
									Intent it = new Intent(PhoneSlaveListActivity.this, QuikConfigerOne.class);
									Bundle b = new Bundle();
									b.putLong("dev_sn", dev.sn);
									it.putExtras(b);
									startActivity(it);
									dialog.dismiss();
								}
							}).setNegativeButton(getString(R.string.common_cancle), new CustomDialogInterface.OnClickListener() {
								public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
									dialog.dismiss();
								}
							}).show();
						}
					}
				}, 5*1000);
			}
		default:
			break;
		}
	}
	
	
	/**
	 * Shows the non-cancelable update prompt. Either button, with the box ticked, stores the
	 * offered version under "no_remind". "Update now" calls binder.start, so the UpdateService
	 * connection must already have set binder.
	 */
	private void showUpdate(String Str, final int type, final SoftNewestVersionInfo NewestVersionInfo,final int obj_handle) {  	
		if (NewestVersionInfo != null){
			View layout = getLayout(R.layout.update_dialog);
			TextView title = (TextView)ViewUtils.findViewById(this, layout, R.id.update_dialog_title);
			final CheckBox box =(CheckBox)ViewUtils.findViewById(this, layout, R.id.update_dialog_checkBox);
			title.setTextSize(18);
			title.setText(Str);
			box.setVisibility(View.VISIBLE);
			// 版本更新
			new CustomDialog(this).setTitle(getString(R.string.update))
			.setCancelable(false)
			.setView(layout)	
			.setPositiveButton(getString(R.string.update_now), new CustomDialogInterface.OnClickListener() {
				@Override
				public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
					if (box.isChecked()) {
						ihomePref.edit().putString("no_remind", NewestVersionInfo.android_newest_version+"").commit();
					}
					binder.start();
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.remind_later),new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						if (box.isChecked()) {
							ihomePref.edit().putString("no_remind", NewestVersionInfo.android_newest_version+"").commit();
						}
						dialog.dismiss();
					}
				}).show();
		}
	}
	/**
	 * Reacts to library events after the base class has handled them. Event 4 may prompt for an
	 * update and then rebuilds the list; 5 to 8 report password and nickname results; 30 refreshes
	 * the banner; 901 rebuilds the list.
	 */
	@Override
	public void CallbackHandler(int event,int obj_handle, int err_no){
		super.CallbackHandler(event, obj_handle, err_no);
		switch(event){
		case 4:			
			// The newest-version lookup runs only while the field is null. The else branch stores
			// an empty SoftNewestVersionInfo, so later event 4 callbacks skip the lookup.
			if(NewestVersionInfo==null){
				NewestVersionInfo = CLib.ClUpdateGetNewestVersion();
				if (NewestVersionInfo != null&&"public".equals("ijhome")) {
                	if(ConfigUtils.getLocalVersion()<NewestVersionInfo.android_newest_version){
                		// "no_remind" holds the newest version the user chose to skip
                		if (!(ihomePref.getString("no_remind", "").length()==0)&&ihomePref.getString("no_remind", "").equals(NewestVersionInfo.android_newest_version+""));
                		else {
                			// A new download service is bound only when none exists or the last
                			// one was cancelled. This break also skips the list rebuild for that
                			// event.
                			if(binder==null||(binder!=null&&binder.isCancelled()))
                			{
                				newVer=NewestVersionInfo.android_newest_version+"";
								Intent intent=new Intent (this,UpdateService.class);
								bindService(intent, UpdateConn, Context.BIND_AUTO_CREATE);
								startService(intent);
								showUpdate(getString(R.string.lowerversion).replace("%s", NewestVersionInfo.android_newest_version+"")+"\n"+getString(R.string.lowerversion_desp)+
										"\n"+NewestVersionInfo.desc_android_ch,0, NewestVersionInfo,obj_handle);
								break;
                			}
						}
                	}
				}else {
					if (NewestVersionInfo == null) {
						NewestVersionInfo = new SoftNewestVersionInfo();
					}
				}
			}
			showAllSlave();
			break;
		case 5:
			AlertToast.showAlert(this, getString(R.string.sys_settings_pwd_ok));
			break;
		case 6:
			AlertToast.showAlert(this, getString(R.string.sys_settings_pwd_fail));
			break;
		case 7:
			AlertToast.showAlert(this, getString(R.string.sys_settings_nickname_ok));
			break;	
		case 8:
			AlertToast.showAlert(this, getString(R.string.sys_settings_nickname_fail));
			break;
		case 30:
			if(userInfo!=null)
				initEnvInfo(rel_banner_bg,env_lin,handle,userInfo.username
						,userInfo.vendor_id);
			break;
		case 901:
			showAllSlave();
		    break;
		default:
			break;
		}
	}

	/**
	 * Needs a user, looking it up again if required. It shows a non-cancelable progress dialog
	 * that the handler dismisses on any reply, and keeps the request packet so a re-login reply
	 * (2002) can resend it.
	 */
	private void sendRequestByFansbox() {
		System.out.println("PhoneSlaveListActivity::sendReques");
		if(userInfo==null){
			userInfo=CLib.UserLookup(handle);
			if(userInfo==null)
				return;
		}
		pDialog = ProgressDialog.show(this, "", getString(R.string.get_list));
		pDialog.setCancelable(false);
		handlerForHttp.setpDialog(pDialog);
		
		fbConnect.setUsername((userInfo.username));
		fbPacket = fbConnect.sendPostRequest(this, handlerForHttp, 1001, 0);
	}
	/**
	 * Reapplies shared-device data without reloading from CLib, using the same collapse-state save
	 * and restore as showAllSlave.
	 */
	private void refreshByFansbox() {
		neededCollapseGroup.clear();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (!exList_Eqlist.isGroupExpanded(i)) {
				neededCollapseGroup.add(groupData.get(i));
			}
		}

		setSharedDeivces();

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			boolean neededCollapse = false;
			for (int j = 0; j < neededCollapseGroup.size(); j++) {
				if (neededCollapseGroup.get(j).handle == groupData.get(i).handle) {
					neededCollapse = true;
					break;
				}
			}
			if (neededCollapse) {
				exList_Eqlist.collapseGroup(i);
			} else {
				exList_Eqlist.expandGroup(i);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Finds the first group whose header has sub_type 10. With shared devices present, that
	 * group's children become ownDevices followed by the shared ones, or a new group headed by the
	 * first shared device is appended. Detail addresses are then filled in by serial.
	 */
	private void setSharedDeivces() {
		if (groupData == null) {
			return;
		}
		int position = -1;
		int gdSize = groupData.size();
		for (int i = 0; i < gdSize; i++) {
			if (10 == groupData.get(i).sub_type) {
				position = i;
				break;
			}
		}
		
		// If there is no any shared device.
		if(sharedDevices == null || sharedDevices.isEmpty()){
			// If has shared info but no shared device.
			if(devAddrBundle != null && position != -1){
				ArrayList<DevInfo> fbDevs = childData.get(position);
				int devCount = fbDevs.size();
				for(int i = 0; i < devCount; i++){
					String devSn = String.valueOf(fbDevs.get(i).sn);
					fbDevs.get(i).detail_address = devAddrBundle.getString(devSn);
				}
			}
			return;
		}

		if (position != -1) {
			// The list is cleared and refilled, so repeated refreshes don't stack duplicate shared
			// rows.
			childData.get(position).clear();
			if (ownDevices != null && ownDevices.size() != 0) {
				childData.get(position).addAll(ownDevices);				
			}
			childData.get(position).addAll(sharedDevices);
		} else {
			groupData.add(sharedDevices.get(0));
			ArrayList<DevInfo> tempList = new ArrayList<DevInfo>();
			tempList.addAll(sharedDevices);
			childData.add(tempList);
			position = groupData.size() - 1;
		}
		
		if(devAddrBundle != null){
			ArrayList<DevInfo> fbDevs = childData.get(position);
			int devCount = fbDevs.size();
			for(int i = 0; i < devCount; i++){
				String devSn = String.valueOf(fbDevs.get(i).sn);
				fbDevs.get(i).detail_address = devAddrBundle.getString(devSn);
			}
		}
	}
	
	/**
	 * Replaces sharedDevices with one synthetic online sub_type 10 entry per returned string,
	 * which is used as both the name and the serial. A string that is not a decimal long makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private void listRight(Bundle bundle) {
		if (sharedDevices != null) {
			sharedDevices.clear();
		} else {
			sharedDevices = new ArrayList<DevInfo>();
		}

		ArrayList<String> list = bundle.getStringArrayList("data");
		// An empty reply still leaves sharedDevices cleared, but the list is not refreshed.
		if (list == null || list.size() == 0)
			return;

		int listSize = list.size();
		for (int i = 0; i < listSize; i++) {
			DevInfo devInfo = new DevInfo();
			devInfo.sub_type = 10;
			devInfo.name = list.get(i);
			devInfo.sn = Long.parseLong(list.get(i));
			devInfo.sharedDevice = true;
			devInfo.nickname = "";
			devInfo.is_online = true;
			sharedDevices.add(devInfo);
		}

		refreshByFansbox();
	}
	
	/**
	 * A null result is ignored. "noauth" starts a re-login whose reply (2002) resends the saved
	 * packet. Any other result requests detail addresses (1008) and applies the shared list.
	 */
	private void fansBoxHandleList(PhoneSlaveListActivity psActivity, Bundle bundle){
		final String result = bundle.getString("result");
		if(result == null){
		}else if(result.equals("noauth")){
			psActivity.fbConnect.reLogin(psActivity, psActivity.handlerForHttp, 2002);
		} else {
			fbConnect.sendPostRequest(psActivity,handlerForHttp, 1008, 7);
			psActivity.listRight(bundle);
		}
	}
	/**
	 * A null result means the connection failed and "fail" means the server refused. Otherwise a
	 * non-empty user list opens the share list titled with the device name.
	 */
	private void fansBoxHandleShareDeviceUsers(PhoneSlaveListActivity psActivity, Bundle bundle, String devName){
		final String result = bundle.getString("result");
		final ArrayList<String> datas = bundle.getStringArrayList("data");
		if(result == null){
			AlertToast.showAlert(psActivity, psActivity.getString(R.string.err_connect));
		}else if(result.equals("fail")){
			AlertToast.showAlert(psActivity, psActivity.getString(R.string.fail_receive));
		}else{
			if(datas != null && datas.size() != 0){
				Intent intentToSDevices = new Intent(psActivity, ShareDeviceListActivity.class);
				intentToSDevices.putStringArrayListExtra("data", datas);
				intentToSDevices.putExtra("title", devName);
				psActivity.startActivity(intentToSDevices);
			}else{
				AlertToast.showAlert(psActivity, psActivity.getString(R.string.not_shared));
			}
		}
	}
	private void fansBoxLogin(int handle) {
		userInfo = CLib.UserLookup(handle);
		if (userInfo != null) {
			if (userInfo.is_phone_user) {
			}
		}
	}
	/**
	 * The analysis page link appends the username, so userInfo must be set before this click runs.
	 */
	private void setTotalAnalysisClick(View v) {
		View titleLayout = v.findViewById(R.id.TextView_liststyle_exlist_group_left_title);
		titleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentToWebPage = new Intent();
				intentToWebPage.setClass(PhoneSlaveListActivity.this, WebPageActivity.class);
				intentToWebPage.putExtra("title", getString(R.string.total_analysis));	
				intentToWebPage.putExtra(
						"url",
						"http://203.0.113.10/iFansCloud/static/page/business_app/businessCollect.html?username="
								+ userInfo.username);
				startActivity(intentToWebPage);
			}
		});
	}
	
	/**
	 * Only a "success" reply stores the address bundle, which setSharedDeivces then reads by
	 * serial.
	 */
	private void showDetailAddr(PhoneSlaveListActivity psActivity, Bundle rootBundle){
		if(rootBundle != null){
			String result = rootBundle.getString("result");
			if(result != null && result.equals("success")){
				psActivity.devAddrBundle = rootBundle.getBundle("detail_address");
				refreshByFansbox();
			}
		}
	}
	private void fansBoxHandleDeviceDetail(PhoneSlaveListActivity psActivity, Bundle bundle) {

			// Missing keys appear as the text "null", because Java string concatenation turns a
			// null String into "null".
			CustomDialog cDialog = new CustomDialog(psActivity);
			cDialog.setTitle(psActivity.getString(R.string.device_details));
			cDialog.setMessage(psActivity.getString(R.string.device_sn)
					+ bundle.getString("sn") + "\n"
					+ psActivity.getString(R.string.industry_main)
					+ bundle.getString("industry_main") + "\n"
					+ psActivity.getString(R.string.industry_sub)
					+ bundle.getString("industry_sub") + "\n"
					+ psActivity.getString(R.string.province)
					+ bundle.getString("province") + "\n"
					+ psActivity.getString(R.string.city)
					+ bundle.getString("city") + "\n"
					+ psActivity.getString(R.string.section)
					+ bundle.getString("section") + "\n"
					+ psActivity.getString(R.string.shop_name)
					+ bundle.getString("shop_name") + "\n"
					+ psActivity.getString(R.string.detail_address)
					+ bundle.getString("detail_address") + "\n"
					+ psActivity.getString(R.string.first_used_time)
					+ bundle.getString("first_used_time") + "\n"
					+ psActivity.getString(R.string.last_update_time)
					+ bundle.getString("last_update_time") + "\n");
			cDialog.setCancelable(true);
			cDialog.show();
		
	}
	
	/**
	 * Handles the HTTP replies on the main thread. A weak reference keeps it from holding the
	 * activity alive, and a reply after the activity is gone is dropped.
	 */
	private class FansBoxHandler extends Handler {
		private WeakReference<Activity> mActivityReference;
		private ProgressDialog pDialog;
		private String devName;
		
		public FansBoxHandler( PhoneSlaveListActivity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}
		
		public void setpDialog(ProgressDialog pDialog) {
			this.pDialog = pDialog;
		}
		public void setDevName(String devName){
			this.devName=devName;
		}
		@Override
		public void handleMessage(Message msg) {
			PhoneSlaveListActivity psActivity = (PhoneSlaveListActivity) mActivityReference
					.get();
			if (psActivity != null) {
				Bundle bundle = msg.getData();
				// Any reply closes the pending progress dialog, whatever its request code.
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
					pDialog = null;
				}
				switch (msg.what) {
				case 1008:
					psActivity.showDetailAddr(psActivity, bundle);
					break;
				case 1005:
					psActivity.fansBoxHandleDeviceDetail(psActivity, bundle);
					break;
				case 1002:
					psActivity.fansBoxHandleShareDeviceUsers(psActivity, bundle, devName);
					break;
				case 1001:
					psActivity.fansBoxHandleList(psActivity, bundle);
					break;
				case 2002:
					// Resends the saved request once after a re-login, then clears it so a second
					// 2002 reply does nothing.
					if (psActivity.fbPacket != null) {
						psActivity.fbConnect.sendPacket(psActivity.fbPacket);
						psActivity.fbPacket = null;	
					}
					break;
				default:
					break;
				}
			}

		}

	}
	
	/**
	 * View holder for a group header row, filled by ViewUtils.inject from the annotated ids.
	 */
	private class GroupViewHolder{
		@ViewInject(R.id.RelativeLayout_liststyle_exlist_group)
		View bar;
		@ViewInject(R.id.TextView_liststyle_exlist_group_title)
		TextView title;
		@ViewInject(R.id.TextView_liststyle_exlist_group_left_title)
		TextView left_title;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_left_arrow)
		ImageView image_left_arrow;
		@ViewInject(R.id.ImageView_liststyle_exlist_group_right_arrow)
		ImageView image_right_arrow;
	}
	/**
	 * View holder for a device row, reused through the convertView tag.
	 */
	private class ChildViewHolder{
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.txt_list_defualt_desp3)
		TextView txt_desp_line3;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView txt_right_defualt_state;
		@ViewInject(R.id.checkbox_switch)
		TextView checkbox_switch;
		@ViewInject(R.id.text_list_defualt_num)
		TextView tvImgNum;
	}
	
	/**
	 * Adapter over groupData and childData. Ids are plain positions, and hasStableIds returns
	 * false because a rebuild can reorder groups.
	 */
	public class ExpandAdapter extends BaseExpandableListAdapter {
		private Context mContext;
		
		public ExpandAdapter(Context ctx){
			mContext = ctx;
		}
		
		@Override
		public int getGroupCount() {
			if (groupData.size() == 0) {
				showLayoutNoContent(true, getString(R.string.phone_no_device));
			}else {
				showLayoutNoContent(false, getString(R.string.phone_no_device));
			}
			return groupData.size();
		}
	
		@Override
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		@Override
		public DevInfo getGroup(int groupPosition) {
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if(convertView == null){
				holder = new GroupViewHolder();
				convertView = getLayout(R.layout.liststyle_exlist_group);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}else{
				holder = (GroupViewHolder) convertView.getTag();
			}
			// The title comes from the header's main_type, so merged sub_types such as 0, 6 and 9
			// share one label.
			DevInfo dev = groupData.get(groupPosition);
			holder.title.setText(dev.getDevtypeName(getBaseContext(),
					dev.main_type));
			// Set the state of arrow.
			if(isExpanded){
				bitmapUtils.display(holder.image_right_arrow,
						R.drawable.com_down_arrow);
			}else{
				bitmapUtils.display(holder.image_right_arrow,
						R.drawable.com_right_arrow);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if(convertView == null){
				holder = new ChildViewHolder();
				convertView = getLayout(R.layout.liststyle_main);
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			}else{
				holder = (ChildViewHolder) convertView.getTag();
			}
			
			DevInfo dev_child = childData.get(groupPosition).get(childPosition);
			holder.txt_desp_line1.setTextColor(getResources().getColor(R.color.main_color));
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			String login_str;
			// LAN placeholder rows show the serial and the probe's own type and image, and have no
			// login state line.
			if (dev_child.sub_type == 4096) {
				holder.txt_desp_line3.setVisibility(View.GONE);
				holder.txt_desp_line1.setText(getString(R.string.sys_dev_sn)
						+ MyUtils.formatSnShow(dev_child.sn));
				holder.txt_desp_line2.setText(getString(R.string.slave_type)
						+ dev_child.getDevtypeName(getBaseContext(),
								dev_child.lan_dev_subtype));
				bitmapUtils.display(holder.img,
						DevInfo.getDevImg(dev_child.lan_dev_subtype));
			}else{
				holder.txt_desp_line3.setVisibility(View.VISIBLE);
				// Without a nickname the serial takes the first line and the second line is
				// hidden. With one, the nickname comes first and the serial second.
				if (dev_child.nickname == null || dev_child.nickname.equals("")) {
					holder.txt_desp_line1
							.setText(getString(R.string.sys_dev_sn)
									+ MyUtils.formatSnShow(dev_child.sn));
					holder.txt_desp_line2.setVisibility(View.GONE);
				} else {
					holder.txt_desp_line1
							.setText(getString(R.string.sys_dev_nickname)
									+ dev_child.nickname);
					holder.txt_desp_line2.setText(getString(R.string.sys_dev_sn)
							+ MyUtils.formatSnShow(dev_child.sn));
				}
				
				login_str = getString(R.string.sys_dev_state)+dev_child.getDevLoginDesp(getBaseContext(), dev_child);
				holder.txt_desp_line3.setText(login_str);
				// An online sub_type 3 device shows the last saved image of its first slave when a
				// path exists, and the type icon otherwise.
				if(dev_child.is_online&&dev_child.sub_type==3){
					if (dev_child.objs!=null){
						Slave slave = (Slave) dev_child.objs[0];
						String path=Slave.getLastImgPath(getApplicationContext(), slave.handle, slave.sn);
						if(path!=null&&!path.equals(""))
							bitmapUtils.display(holder.img,
									path);
						else
							bitmapUtils.display(holder.img,
									DevInfo.getDevImg(dev_child.sub_type));
					}else
						bitmapUtils.display(holder.img,
								DevInfo.getDevImg(dev_child.sub_type));
				}else
					bitmapUtils.display(holder.img,
							DevInfo.getDevImg(dev_child.sub_type));
			}
			// The badge appears when DevUpgradeInfo has upgrade data for this device's handle.
			if(devUp.getUpgradeDevInfo(dev_child.handle)!=null){
				holder.tvImgNum.setVisibility(View.VISIBLE);
			}
			else
				holder.tvImgNum.setVisibility(View.GONE);
			
			addChildListener(holder, groupPosition, childPosition);
			return convertView;	
		}

		/**
		 * Both listeners read childData by position when clicked rather than when bound, so they
		 * act on whatever device sits at that position after the latest rebuild.
		 */
		private void addChildListener(ChildViewHolder holder,
				final int groupPosition, final int childPosition){
			holder.bar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DevInfo dev = childData.get(groupPosition).get(childPosition);
					onClickDev(dev);
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					DevInfo dev = childData.get(groupPosition).get(childPosition);
					// Returning false for a null device or a LAN placeholder gives no long-press
					// menu and lets the normal click handle the touch.
					if (dev == null || dev.sub_type == 4096) {
						return false;
					}
					onLongClickDev(dev);
					return true;
				}
			});
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	@Override
	public void finish() {
		if (pDialog != null) {
			pDialog.cancel();
			pDialog = null;
		}
		super.finish();
	}
}
