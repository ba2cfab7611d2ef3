/*
 * Shows the first step of socket configuration. It leaves at once with a toast unless Wi-Fi is
 * enabled, reads user_handle and dev_type from the extras, and changes the tip and title for one
 * device type. Its OK button opens SmartSocketConfigerTwoActivity and passes both values on.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.WifiConnect;
import com.ixnezo.view.AlertToast;

public class SmartSocketConfigerOneActivity extends BaseActivity 
{
	@ViewInject( R.id.text_config_dec )
	TextView txt_config_desp;
	@ViewInject( R.id.config_img )
	ImageView img_config;
	private int user_handle;
	private int dev_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_socket_configer_one);
		init();
		setViews();
	}
	
	private void init()
	{
		setTitle( getString(R.string.connect_socket));
		setTitleVisibility(true);
		//检查WIFI网络连
		WifiConnect wifiConnect = new WifiConnect( this );
		if( wifiConnect.checkState() != WifiManager.WIFI_STATE_ENABLED )
		{   
			AlertToast.showAlert(this, getString(R.string.check_wifi));
			// finish does not end this method, so the extras are still read.
			finish();
		}
		
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) 
		{
			user_handle = bundle.getInt("user_handle");
			// Without extras both fields stay 0. dev_type also defaults to 0 when only that key is
			// missing.
			dev_type = bundle.getInt("dev_type", 0);
		}
	}
	
	private void setViews()
	{
		switch (dev_type) 
		{
		case Slave.IJ_BATHHEATER_AUPU://浴霸设备
		{
			// The placeholder string in the tip and title texts is replaced by the device name,
			// and the picture is hidden for this type.
			txt_config_desp.setText(getString(R.string.smart_config_pageone_tips).replace(getString(R.string.common_replace_char), getString(R.string.oem_ia_bathheater_aupu)));
			img_config.setVisibility(View.GONE);
			setTitle(getString(R.string.smart_config_step1_title).replace(getString(R.string.common_replace_char), getString(R.string.oem_ia_bathheater_aupu)));
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 点击进入下一页/配置
	 * @param v
	 */
	@OnClick(R.id.btn_ok)
	public void toQuikTwoPage(View v )
	{
		Intent intentToSSCTwo = new Intent( this, SmartSocketConfigerTwoActivity.class );	
		// The next page receives the same dev_type and user_handle that init read.
		intentToSSCTwo.putExtra( "dev_type", dev_type );
		intentToSSCTwo.putExtra( "user_handle", user_handle );
		intentToSSCTwo.putExtra( "user_handle", user_handle );
		startActivity(intentToSSCTwo);
	}

}
