/*
 * Entry screen that starts CLibService, goes fullscreen and sends the user on to the next screen.
 * If CLib reports the stored current user as already logged in, gotoPage runs at once. Otherwise a
 * runnable posted for 3000 ms picks the switch-account, phone login or phone registration screen
 * from the not_first_login preference and the stored user. gotoPage saves the user to SQLite,
 * sends phone users through BridgeActivity and other users to a screen chosen by their first
 * device's sub_type, then sets not_first_login. CallbackHandler records login events in
 * isLoginSuccess and obj_handle.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.Log;

public class SplashActivity extends BaseActivity {

	@ViewInject(R.id.RelativeLayout_inteligent_center_page)
	private View splash_bg;
	private boolean isLoginSuccess;
	private int obj_handle;
	private UserInfo cur_user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_splash);
		// The library lives in CLibService; the app's start brings it up.
		startService(new Intent(this, CLibService.class));

		ActivityManagement.getInstance().finishOtherActivity(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setTitleVisibility(false);
		isLoginSuccess =false;
		splash_bg.setBackgroundResource(R.drawable.fullimg_welcome);

		this.gotoNotV3DifPage();
		Log.Activity.e("------------版本信息------------------");
		Log.Activity.e( "--------------------------------------");
		Log.Activity.e( "--------------------------------------");
		Log.Activity.e( "SERVER_IP: , DEFAULT_VENDER_ID: nologo, Appptype: public");
		Log.Activity.e(",IS_AIRPLUG_ONLY:  false, IS_AIRPLUG_DEVICELOGIN: false, SUPPORT_IA_CHIFFOA9: true, SUPPORT_IA_YCYTOil: true, SUPPORT_IA_YCYTOil_ONLY: false");
		Log.Activity.e("v3_phone_user： " +ihomePref.getBoolean("v3_phone_user", false));
		Log.Activity.e("--------------------------------");
	}

	protected void gotoNotV3DifPage(){
		cur_user = SQLiteUtils.get_current_user(this);
		if (cur_user != null) {
			//直接判断这个用户是否已经登录了
			UserInfo user = CLib.UserLookupbyUsername(cur_user.username);
			if(user!=null && user.is_login){
				gotoPage(user, user.UserHandle);
				return;
			}
		}
		// The Handler is created on the UI thread in onCreate, so the runnable runs there after
		// 3000 ms and finishes the splash once it has started the next screen.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			public void run() {
				Intent intent = new Intent();

				Bundle bundle = new Bundle();
				// Once not_first_login is true, a stored user goes to SwitchAccountActivity with
				// its username and password filled in, and no stored user goes to
				// PhoneLoginActivity; before that, PhoneInputNumActivity opens with isRegister set
				// to true.
				if(ihomePref.contains("not_first_login") && ihomePref.getBoolean("not_first_login", false)){
					 if(cur_user != null){
						 bundle.putString("username", cur_user.username);
						 bundle.putString("password", cur_user.password);
						 intent.setClass(SplashActivity.this, SwitchAccountActivity.class);
					 }else
						intent.setClass(SplashActivity.this, PhoneLoginActivity.class);

				 }else{
					 bundle.putBoolean("isRegister", true);
					 intent.setClass(SplashActivity.this, PhoneInputNumActivity.class);
				 }
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		};
		handler.postDelayed(runnable, 3000);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
    protected void onResume() {
        super.onResume();
    }

        /**
         * obj_handle is the UserHandle passed by the caller; phone users get it as "handle" in
         * BridgeActivity, with the target activity passed by name in "class".
         */
        private void gotoPage(UserInfo user, int obj_handle){
            SQLiteUtils.update_or_insert_user(this, user, true, user.getUserType());
            if(user.is_phone_user){

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("handle", obj_handle);
                    bundle.putString("class", PhoneSlaveListActivity.class.getName());
                    intent.setClass(this, BridgeActivity.class);

                    intent.putExtras(bundle);
                    startActivity(intent);

            }
            else if(user.dev!=null&&user.dev.length>0){
            	gotoPageByType(user.dev[0]);
            }
            // commit writes the flag synchronously, and from then on the delayed path in
            // gotoNotV3DifPage no longer opens the registration screen.
            ihomePref.edit().putBoolean("not_first_login", true).commit();
        }
	
	
	/** 
     * 根据子设备类型跳转到相应页面
     * @param dev	设备
     */
    public void gotoPageByType(DevInfo dev ) {
    	// A null device starts nothing and leaves the splash open.
    	if(dev!=null) {
        	int handle = dev.handle;
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Each case only fills the bundle and the target class, and the bundle is attached
            // once after the switch, so the extra putExtras calls in some cases change nothing.
            // The default branch takes any sub_type not listed and opens MainPageActivity with the
            // handle.
            switch (dev.sub_type) {
            default :
    			bundle.putInt("handle", handle);
    			intent.setClass(this, MainPageActivity.class);
    			break;

    		case 0x08:
            	// When dev.objs is null a new Slave is used, so slave_handle stays 0 and the name
            	// comes from that fresh object. Otherwise the first entry of objs is used, and the
            	// device handle goes separately as dev_handle.
            	int slave_handle = 0;
            	Slave slave = new Slave();
            	if (dev.objs != null) {
            		slave = (Slave) dev.objs[0];
            		slave_handle = slave.handle;
            	}

            	bundle.putInt("dev_handle", dev.handle);
			    bundle.putInt("handle", slave_handle);
			    bundle.putString("name", slave.name);
			    intent.setClass(this, PlugInforActivity.class);
    			break;

    		case 3:
        		// has_ir decides between Video003YTabActivity and CameraListActivity, the latter
        		// with isHostCamera set to true.
        		if(dev.has_ir) {
        			bundle.putInt("handle", handle);
        			intent.setClass(this, Video003YTabActivity.class);
        		} else {
        			bundle.putInt("handle", handle);
        			bundle.putBoolean("isHostCamera", true);
        			intent.setClass(this, CameraListActivity.class);
        		}

    			break;
    		case 1:
    			bundle.putInt("handle", handle);
    			intent.setClass(this, IRTabActivity.class);
    			break;
    		case 48:
    			bundle.putInt("handle", handle);
    			intent.setClass(this, AppliAirConditionActivity.class);
    			break;
    		case 49:
    			// Whether the waterHeaterA9 object is present picks AppliChiffoActivity over
    			// AppliWaterHeaterActivity; case 50 does the same with airHeaterYcyt.
    			if(dev.waterHeaterA9 != null) {
    				bundle.putInt("handle", handle);
    				intent.setClass(this, AppliChiffoActivity.class);
    			} else {
    				bundle.putInt("handle", handle);
        			intent.setClass(this, AppliWaterHeaterActivity.class);
    			}

    			break;
    		case 50:
    			if(dev.airHeaterYcyt != null) {
    				bundle.putInt("handle", handle);
        			intent.setClass(this, AppliAirHeaterOilYcytActivity.class);
    			} else {
    				bundle.putInt("handle", handle);
        			intent.setClass(this, AppliAirHeaterActivity.class);
    			}

    			break;
    		case 51:
    			bundle.putInt("handle", handle);
    			intent.setClass(this, AppliAirCleanerActivity.class);
    			break;

    		case 16:
    			bundle.putInt("handle", handle);
    			intent.putExtras(bundle);
    			intent.setClass(this, AirPlugTabActivity.class);
                break;
    		case 19:
                bundle.putInt("handle", handle);
                intent.setClass(this, AppliUDPAirCleanerActivity.class);
                break;
            case 52:
                bundle.putInt("handle", handle);
                intent.putExtras(bundle);
                intent.setClass(this, AppliEletricFanActivity.class);
                break;
            case 53:
                bundle.putInt("handle", handle);
                intent.putExtras(bundle);
                intent.setClass(this, AppliBathHeaterAUPUActivity.class);
                break;
    		}
            intent.putExtras(bundle);
            startActivity(intent);
            // finish removes the splash from the back stack, so Back from the device screen does
            // not return here.
            finish();
    	}
    }
    
    @Override
    public void CallbackHandler(int event, int obj_handle, int err_no){    	
    	super.CallbackHandler(event, obj_handle, err_no);    		
    	// Event 11 clears isLoginSuccess; events 2 and 3 set it and keep the handle that came with
    	// the event.
    	switch(event) {
    	case 11:
    		isLoginSuccess =false;
    		break;    		
    	case 2:
    	case 3:
    		isLoginSuccess =true;
    		this.obj_handle =obj_handle;
    		break; 
    	default:
    		break;
    	}
    }

}
