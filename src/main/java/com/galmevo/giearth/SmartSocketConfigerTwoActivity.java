/*
 * Runs a Wi-Fi provisioning screen for a smart socket. The user confirms the phone's current SSID
 * and types a password, and the button then starts a native smart-config broadcast through CLib.
 * Just before starting, it takes a snapshot of the LAN probe list in base_dev. A 120-second
 * countdown labels the button and stops the broadcast when 30 seconds remain; when the countdown
 * ends, it shows the failure panel. While configuring, event 901 makes setLanDev compare a fresh
 * probe list against the snapshot and pass the first new device of the target type to
 * configSuccess. Callback events 3 and 11 then lead to the edit-info screen or back to failure,
 * with isConfigurating and newDevSn as the state these callbacks share.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.OperResult;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.WifiConnect;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.DrawRingView;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class SmartSocketConfigerTwoActivity extends BaseActivity 
{
	private static final String TAG="SmartSocketConfigerTwoActivity  ";
	/**
	 * Total countdown in milliseconds (120000 = 120 s) ticking every COUNT_SPACE ms, so the button
	 * label counts down in whole seconds.
	 */
	private static final int COUNT_DOWN = 120000;
	private static final int COUNT_SPACE = 1000;
	private static final String DEFAULT_PASSWORD = "123456";
	/**
	 * Measured in seconds remaining. Once stopConfig runs, isConfigurating is false, so later 901
	 * events no longer rescan the LAN.
	 */
	private static final int STOP_CONFIG_TIME = 30;
    /**
     * Nonzero only between configSuccess and the next configFail; events 3 and 11 are ignored
     * while it is 0.
     */
    private long newDevSn=0;
    private boolean isConfigurating=false;
    /**
     * True when the intent carried a nonzero user_handle. configSuccess uses it to choose between
     * a direct AirPlug login and adding the device under that user.
     */
    private boolean isPhoneUser = false;
    private int user_handle;
    /**
     * Probe-list snapshot taken before the broadcast; devices already in it are never treated as
     * newly configured.
     */
    private LanDevInfo[] base_dev;	
    private LanDevInfo[] lan_dev;
    private int dev_type;
    private int targetDeviceType = Slave.IJ_808;
    private CountDownTimer cDownTimer;
    private String ssid, pwd;
    
    @ViewInject(R.id.smart_socket_configer_wifiname)
    private EditText etSsid;
    @ViewInject(R.id.smart_socket_configer_wifipwd)
    private EditText etPwd;
    @ViewInject(R.id.smart_socket_configer_begin)
    private Button btnBegin;
    @ViewInject(R.id.smart_socket_configer_wave)
    private RelativeLayout rlWaveView;
    @ViewInject(R.id.smart_socket_configer_ring_img)
    private DrawRingView drvWave;
    @ViewInject(R.id.smart_socket_configer_fail)
    private RelativeLayout rlConfigFail;
    @ViewInject(R.id.configer_fail_why)
    private TextView tvFailWhy;
    
    /**
     * Installs the listener on btnBegin instead of handling the click itself. An empty SSID only
     * shows a toast and starts nothing.
     */
    public void configOnclick(View vg) {
		btnBegin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				ssid = etSsid.getText().toString();
				pwd = etPwd.getText().toString();
				if (ssid ==null || ssid.equals("")) 
				{
					AlertToast.showAlert(SmartSocketConfigerTwoActivity.this, getString(R.string.quik_config_null_ssid));
					return;
				}
				// The snapshot must be taken before startConfig so that DeviceExist can exclude
				// devices that were already on the LAN.
				base_dev = CLib.ClGetProbeList();
				startConfig();
			}
		});
	}
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_socket_configer_two);
        init();
        this.setCancelSoftwareListener();
    }
	
	private void init() 
	{
		setTitle(getString(R.string.connect_socket));
		setTitleVisibility(true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A missing extra defaults to 0, which means there is no phone user.
		user_handle = this.getIntent().getIntExtra("user_handle", 0);
		dev_type=this.getIntent().getIntExtra("dev_type", 0);

        if(dev_type == Slave.IJ_BATHHEATER_AUPU){
            setTitle(getString(R.string.smart_config_step1_title).replace(getString(R.string.common_replace_char), getString(R.string.oem_ia_bathheater_aupu)));
        }

		if (user_handle != 0)
		{
			isPhoneUser = true;
		}

		rlWaveView.setVisibility(View.VISIBLE);
		rlConfigFail.setVisibility(View.GONE);
		btnBegin.setText(getString(R.string.config_begin));
		configOnclick(btnBegin);
		WifiConnect wifiConnect = new WifiConnect(this);
		String ssid = wifiConnect.getSSID();
		// A null SSID or the literal "NULL" counts as not connected to Wi-Fi. In that branch
		// initTimer is skipped, so cDownTimer stays null, and finish() checks for that.
		if (ssid == null || ssid.equals("NULL")) 
		{
			AlertToast.showAlert(this, getString(R.string.check_wifi));
			finishPage();
		} 
		else
		{
			etSsid.setText(ssid);
			initTimer();
			// The SSID field is read-only, but the newline-stripping watcher is still attached to
			// it.
			etSsid.setInputType(InputType.TYPE_NULL);
			initEditInputType(etSsid);
			initEditInputType(etPwd);
		}
	}
	
	private void initTimer()
	{
		cDownTimer = new CountDownTimer(COUNT_DOWN, COUNT_SPACE)
		{
			
			public void onTick(long millisUntilFinished) 
			{
				// Integer division means any remaining time from 30999 down to 30000 ms matches
				// 30.
				if ( (millisUntilFinished/1000) == STOP_CONFIG_TIME ) 
				{
					stopConfig();
				}
				btnBegin.setText(String.valueOf(millisUntilFinished/1000));
			}
			
			public void onFinish() 
			{
				// The button becomes clickable again so the user can retry.
				setClickable(true);
				btnBegin.setText(getString(R.string.config_begin));
				cancalWaveAnimation();
				configFail();
			}
		};
	}
	
	private void initEditInputType(EditText et)
	{
		et.addTextChangedListener(new TextWatcher()
		{
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) 
			{
				// Scans backward so that removing a character never shifts a position that has not
				// been checked yet. Each newline is deleted and the keyboard hidden, which makes
				// Enter close input rather than add a line.
				for (int i = s.length();i > 0; i--)
		        {
		            if (s.subSequence(i-1, i).toString().equals("\n")) 
		            {
		                s.replace(i-1, i, "");
		                hideSoftware();
		            }
		        }
			}
		});
	}
	
	private void startConfig()
	{
		int ret;
			// The Aupu bath heater uses ClStartSmartConfig; every other dev_type uses the
			// multicast/broadcast variant.
			if(dev_type == Slave.IJ_BATHHEATER_AUPU)
			{	
				ret = CLib.ClStartSmartConfig(ssid,pwd);
			}
			else
			{
				ret = CLib.ClStartSmartMboardcastConfig(ssid,pwd);
			}
		 // On a nonzero return there is only a toast: the timer does not start and the button
		 // stays clickable.
		 if (ret == 0) 
		{
			showWaveAnimation();
			setClickable(false);
			cDownTimer.start();
			this.isConfigurating=true;
			// The password is locked while configuring; configFail restores TYPE_CLASS_TEXT.
			etPwd.setInputType(InputType.TYPE_NULL);
		}
		else
		{
			AlertToast.showAlert(SmartSocketConfigerTwoActivity.this, getString(R.string.config_fail));
		}
	}
	
	private void configFail()
	{
		rlWaveView.setVisibility(View.GONE);
		rlConfigFail.setVisibility(View.VISIBLE);
		// Clearing the serial makes late events 3 and 11 ignore this attempt.
		newDevSn=0;
		// The guard avoids a second ClStopSmartConfig if stopConfig already ran with 30 s
		// remaining.
		if(isConfigurating)
		{
			this.isConfigurating=false;
			CLib.ClStopSmartConfig();
		}
		etPwd.setInputType(InputType.TYPE_CLASS_TEXT);
		// The listener is reinstalled on each failure. Dialog OK swaps the panels back but does
		// not restart configuration.
		tvFailWhy.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				CustomDialog cDialog = new CustomDialog(SmartSocketConfigerTwoActivity.this);
				cDialog.setCancelable(true).setTitle(getString(R.string.kind_remind)).setMessage(getString(R.string.remind_content)).
				setPositiveButton(getString(R.string.positive_ok), new CustomDialogInterface.OnClickListener() {
					
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						dialog.dismiss();
						rlConfigFail.setVisibility(View.GONE);
						rlWaveView.setVisibility(View.VISIBLE);
					}
				});
				cDialog.show();
			}
			
		});
	}

	private void setCancelSoftwareListener() {
		rlWaveView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				// Acts only on ACTION_DOWN when a focused view has a window token; only then does
				// it return true and consume the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					ret = true;
				}
				return ret;
			}
		});
	}

    /**
     * Records the serial for the event 3 and 11 handlers. If CLib already has a user for this
     * serial, the device counts as known: a toast is shown and the screen closes.
     */
    private void configSuccess(long dev_sn) 
    {
		this.newDevSn=dev_sn;
		UserInfo user = CLib.UserLookupBySn(dev_sn);
		if(user != null)
		{
			AlertToast.showAlert(this, getString(R.string.finish_config));
			finishPage();
			return;
		}
		if(!isPhoneUser)
		{
			// The login result arrives later through CallbackHandler as event 3 or 11.
			AirPlug.AirPlugLogin(dev_sn, DEFAULT_PASSWORD, false);	
		}
		else
		{
			OperResult opret = CLib.ClUserAddDev(user_handle, String.valueOf(dev_sn), DEFAULT_PASSWORD);
			// If adding fails or returns a non-integer output, this returns before stopConfig, so
			// the broadcast continues until the countdown stops it.
			if (opret == null || opret.ret != 0 || opret.out_data_type != 1)
			{
				return;
			}
			devInfoReady(opret.int_out);
		}
		this.stopConfig();
	}

	private void stopConfig()
	{
		this.isConfigurating=false;
		CLib.ClStopSmartConfig();
	}
	
	private void showWaveAnimation()
	{
		drvWave.startAnim();
	}
	
	private void cancalWaveAnimation()
	{
		drvWave.stopAnim();
	}
	
	private void setClickable(boolean canClick)
	{
		btnBegin.setClickable(canClick);
	}
	
	private void finishPage()
	{
		// Closes the step-one activity as well, so Back does not return to it.
		ActivityManagement.getInstance().finishActivity(SmartSocketConfigerOneActivity.class);
		this.finish();
	}
	/**
	 * Reports at most one device per call: the first probed device that is absent from the
	 * snapshot and has type targetDeviceType.
	 */
	private void setLanDev() 
	{
		lan_dev = CLib.ClGetProbeList();
		if (lan_dev != null)
		{
			for (int i = 0; i < lan_dev.length; i++) 
			{
				if (!DeviceExist(lan_dev[i].dev_sn) && targetDeviceType == lan_dev[i].dev_type) 
				{
					configSuccess(lan_dev[i].dev_sn);
					return;
				}
			}
		}
	}
	
	/**
	 * A null snapshot makes every device count as new. A match does not end the loop, but the
	 * result is the same.
	 */
	private boolean DeviceExist(long t_devsn) 
	{
		boolean ret=false;
		if (base_dev != null) 
		{
			for (int i = 0; i < base_dev.length; i++) 
			{
				if (t_devsn == base_dev[i].dev_sn) 
				{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	@Override
	public void finish() 
	{
		// Besides closing, this stops a running broadcast and the animation. Cancelling the timer
		// keeps onTick/onFinish from touching a closed screen.
		super.finish();
		if(this.isConfigurating)
		{
			CLib.ClStopSmartConfig();
		}
		this.cancalWaveAnimation();
		if (cDownTimer != null)
		{
			cDownTimer.cancel();
		}
	}

	private void gotoEditInfo(int dev_hadle, long dev_sn) 
	{
		AlertToast.showAlert(SmartSocketConfigerTwoActivity.this, getString(R.string.finish_config));
		Intent intentToEditInfo = new Intent(SmartSocketConfigerTwoActivity.this, SmartSocketEditInfoActivity.class);
		intentToEditInfo.putExtra("dev_handle", dev_hadle);
		intentToEditInfo.putExtra("dev_sn", dev_sn);
		intentToEditInfo.putExtra("is_new_config_dev", true);
		
		startActivity(intentToEditInfo);
		finishPage();
	}
	
	@Override
    public void CallbackHandler(int event, int obj_handle, int err_no)
    {
   	 super.CallbackHandler(event, obj_handle, err_no);
   	 System.out.println("evevt="+event+"  obj_handle="+obj_handle+"  callback_handle="+err_no);
        switch (event)
        {
        // Event 3 proceeds only when the user found for newDevSn has this handle and is logged in.
        case 3:
        	if (newDevSn!=0) 
        	{
        		UserInfo user=CLib.UserLookupBySn(newDevSn);
    			if (user!=null && user.UserHandle==obj_handle && user.is_login==true) 
    			{
    				devInfoReady(obj_handle);
    			}
			}
        	break;
        // Event 11 removes the user entry created for the new serial and shows the failure panel,
        // but only if the handle matches.
        case 11://fail
        	if (newDevSn!=0) 
        	{
        		UserInfo user=CLib.UserLookupBySn(newDevSn);
    			if (user!=null && user.UserHandle==obj_handle) 
    			{
    				CLib.DeleteUserBySn(newDevSn);
    				configFail();
    			}
    		}
        	break;
        // Event 901 triggers a LAN rescan, but only while the broadcast is active.
        case 901:
        	if(this.isConfigurating)
        	{
        		this.setLanDev();
        	}
        	break;
        }
    }

	/**
	 * Returns silently unless DevInfo exists and has an airPlug. It opens the edit screen first,
	 * then saves the device to local SQLite for non-phone users; calling finish() there does not
	 * stop this method.
	 */
	private void devInfoReady(int obj_handle)
    {
        DevInfo devInfo=CLib.DevLookup(obj_handle);
        if (devInfo==null||devInfo.airPlug==null) {
            return;
        }
        gotoEditInfo(obj_handle, newDevSn);
        if(!isPhoneUser)
        {
	        SQLiteUtils.update_or_insert_v3_dev(SmartSocketConfigerTwoActivity.this, devInfo);
        }
    }
    
    /**
     * The guard skips hiding when nothing is focused or there is no input manager.
     */
    private void hideSoftware()
    {
    	InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null
				&& manager != null)
		{
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
}
