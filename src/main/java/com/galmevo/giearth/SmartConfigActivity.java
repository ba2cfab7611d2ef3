/*
 * Runs a smart-config flow that broadcasts the SSID and password entered here so that a new device
 * can join Wi-Fi, then waits for that device to appear on the LAN. doStartConfig saves a snapshot
 * of the LAN devices of the requested subtype, then starts a 120-second countdown with a ring
 * animation and one of two broadcast calls. CallbackHandler compares later LAN lists against the
 * snapshot, registers a user for the new device and follows its login. curStat moves through IDLE,
 * CONFIGING and TRY_LOGING in that order. When the countdown ends or the login fails, the page
 * returns to IDLE and shows the error image.
 */
package com.galmevo.giearth;

import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.LanDevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.WifiConnect;
import com.ixnezo.view.DrawRingView;

import java.util.ArrayList;

public class SmartConfigActivity extends BaseActivity {
	/**
	 * Password given to each user created here for a newly found device.
	 */
	private final String commonPassword = "123456";
	
	private static final int misPerSec = 1000;
	private static final int maxConfigTime = 120;
	/**
	 * onTick stops broadcasting when this many seconds are left, which is 90 seconds into the
	 * 120-second run.
	 */
	private static final int timeFinishedToStop = 30;

	private static final int STAT_IDLE = 0;
	private static final int STAT_CONFIGING = 1;
	private static final int STAT_TRY_LOGING = 2;

    private Button             btnStart;
    private DrawRingView       waterCircleView;
    private EditText		   etSsid;
    private EditText 		   etPassword;
    private ImageView		   errImageView;

    private int				   curStat;
    private int 			   newUserHandle;
    
    private CountDownTimer     cdtimer;
    private LanDevInfo	       newDevInfo;
    private ArrayList<LanDevInfo> baseList;
    
    private int configType;
    private int subtype;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_smartconfig);
		initPageDatas();
        setTitle(getString(R.string.sc_title));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onEveryButtonClicked(View v) {
			// Clicks are ignored while configuring or logging in. In idle, any click clears the
			// error image, but only the start button begins configuration, so a click on the
			// password field does nothing more.
			if (curStat == STAT_IDLE)
		{
    		showErrorImage(false);
			if (v.equals(btnStart))
			{
				doStartConfig();
			}        
		}
	}


	@Override
	protected void onBackBtnClick() {
        LanDevInfo.stopSmartConfig();
		stopTimerAndAnim();
		super.onBackBtnClick();
	}


	protected void jumpToControlPage(int handle) {
        LanDevInfo.stopSmartConfig();
		stopTimerAndAnim();
		// With a zero handle the page stays open, with broadcasting and the countdown already
		// stopped. Any other value closes the page through the back-button path.
		if (handle != 0)
		{
			super.onBackBtnClick();
		}
	}


	private String getWifissid()
    {
        WifiConnect wifiConnect = new WifiConnect(this);
        // Returns null whenever Wi-Fi is not enabled, and initPageDatas treats that as having no
        // network.
        if( wifiConnect.checkState() == WifiManager.WIFI_STATE_ENABLED )
        {   
            return wifiConnect.getSSID();
        }
        else
        {
        	return null;
        }
    }
	


	private void initPageDatas()
    {
		Bundle extras = getIntent().getExtras();
    	if (extras != null)
    	{
    		// Missing extras give 0 for both fields. Any configType other than 1 selects the
    		// multicast broadcast in doStartConfig, and subtype filters the LAN device lists.
    		configType = extras.getInt("configType", 0);
    		subtype = extras.getInt("subtype", 0);
    	}
    	else
    	{
    		configType = 0;
    		subtype = 0;
    	}
        
        btnStart = (Button) findViewById(R.id.btn_start);
        waterCircleView = (DrawRingView) findViewById(R.id.watercircle);
        etSsid = (EditText) findViewById(R.id.et_ssid);
        etPassword = (EditText) findViewById(R.id.et_pass);
        errImageView = (ImageView)findViewById(R.id.errImage);
        // TYPE_NULL stops the keyboard from editing the SSID, so the field just shows the current
        // network name.
        etSsid.setInputType(InputType.TYPE_NULL);
        btnStart.setOnClickListener(getCommonButtonOnclickListener());
        etPassword.setOnClickListener(getCommonButtonOnclickListener());

        String ssid = getWifissid();
        resetToIDLE();
        showErrorImage(false);
        // The literal "NULL" is handled like a missing SSID: the field is emptied and the error
        // image shown, so doStartConfig will later refuse to start.
        if ((ssid == null) || ssid.equals("NULL"))
        {
        	etSsid.setText("");
        	showErrorImage(true);
        }
        else
        {
        	etSsid.setText(ssid);
        }
	}

	private void showErrorImage(boolean show)
	{
    	// Clearing the text removes the countdown digits that onTick writes on the button.
    	btnStart.setText("");
    	if (show)
    	{
        	btnStart.setBackgroundResource(R.drawable.sc_btn_fail);
        	errImageView.setVisibility(View.VISIBLE);
    	}
    	else
    	{
        	btnStart.setBackgroundResource(R.drawable.smart_config_start);
        	errImageView.setVisibility(View.GONE);
    	}
	}


	private void resetToIDLE()
	{
		// Does not hide the error image, so callers that want it shown call showErrorImage
		// afterwards.
		stopTimerAndAnim();
		curStat = STAT_IDLE;
		btnStart.setBackgroundResource(R.drawable.smart_config_start);
		etPassword.setEnabled(true);
	}


	private void stopTimerAndAnim()
	{
		if (cdtimer != null)
		{
			cdtimer.cancel();
			cdtimer = null;
		}
		waterCircleView.stopAnim();
	}
	
	
	private void startTimerAndAnim(int sec)
	{
		stopTimerAndAnim();
        showErrorImage(false);
		// A 120-second run is 120000 ms with a 1000 ms interval, and each tick writes the whole
		// seconds left (119, 118, ...) on the button.
		cdtimer = new CountDownTimer( sec * misPerSec, misPerSec)
        {
            public void onTick( long millisUntilFinished)
            {
            	// At 30 seconds left the broadcast stops, so the last 30 seconds only wait for the
            	// device to appear.
            	if ((millisUntilFinished / misPerSec) == timeFinishedToStop)
            	{
                    CLib.ClStopSmartConfig();
            	}
            	btnStart.setBackgroundResource(R.drawable.welcome1);
                btnStart.setText( String.valueOf( millisUntilFinished / misPerSec));
                btnStart.setTextColor( Color.WHITE);
            }

            public void onFinish()
            {
            	stopTimerAndAnim();
            	// stopTimerAndAnim skips the cancel once cdtimer is null, so calling it again
            	// through resetToIDLE only stops the animation again.
            	resetToIDLE();
                showErrorImage(true);
            }
        }.start();
    	waterCircleView.setRingColor(getResources().getColor(R.color.main_color));
	    waterCircleView.startAnim();
	}


	private void doStartConfig()
    {
		String ssid = etSsid.getText().toString();
		String password = etPassword.getText().toString();
		
        if (curStat == STAT_IDLE)
        {
            // An empty SSID shows the error image and leaves the state idle, with no timer
            // started.
            if ((ssid == null) || (ssid.length() == 0))
            {
                showErrorImage(true);
                return;
            }
            etPassword.setEnabled(false);
        	startTimerAndAnim(maxConfigTime);
            curStat = STAT_CONFIGING;
            
            // The snapshot is taken before broadcasting. A device that joins afterwards is
            // therefore the one missing from baseList when event 901 arrives.
            baseList = LanDevInfo.getCurrLanDeviceBySubtype(subtype);
            if (configType == 1)
            {
            	LanDevInfo.start6621SmartConfig(ssid, password);
            }
            else
            {
            	CLib.ClStartSmartMboardcastConfig(ssid, password);
            }
            
        }
    }


	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		switch (event)
		{
		case 901:
			if (curStat == STAT_CONFIGING)
			{
				// Gets a device of this subtype that is not in the snapshot, or null. On null the
				// state stays CONFIGING, and a later 901 tries again.
				newDevInfo = LanDevInfo.GetNewDeviceWithOldListAndSubType(baseList, subtype);
				if (newDevInfo != null)
				{//添加用户
					UserInfo new_user = new UserInfo();
					// The user is named after the device serial, so events 1 and 11 can find it
					// again with UserLookupbyUsername.
					new_user.username = ""+newDevInfo.dev_sn;
					new_user.password = commonPassword;
					
					CLib.AddUser(new_user);
					newUserHandle = new_user.UserHandle;
					if (newUserHandle != 0)
					{
						jumpToControlPage(obj_handle);
					}
					// The state moves on even when AddUser returned a zero handle, so later login
					// events are matched against this device.
					curStat = STAT_TRY_LOGING;
				}
			}
			break;
			
		case 1:
		case 11:
			// Only a user whose handle equals obj_handle is removed, so events for other users are
			// ignored. A match ends the attempt in IDLE with the error image shown.
			if (curStat == STAT_TRY_LOGING)
			{
				//trylogin fail
				UserInfo uInfo = CLib.UserLookupbyUsername(""+newDevInfo.dev_sn);
				if( uInfo != null )
				{
					if( uInfo.UserHandle == obj_handle)
					{
						CLib.removeUserByUserHandle(obj_handle);
						
						resetToIDLE();
						showErrorImage(true);
					}
				}
				
			}
			break;
			
		case 3:
			if (curStat == STAT_TRY_LOGING)
			{
				//trylogin success
				UserInfo uInfo = CLib.UserLookupbyObjectHandle(newUserHandle);
				if( uInfo != null )
				{
					if( uInfo.UserHandle == obj_handle)
					{
						jumpToControlPage(obj_handle);
					}
				}
				
			}
			break;

		default:
			break;
		}
	}
}
