/*
 * Shows a socket's nickname and serial number and lets the user start cloud matching or another
 * matching method in SmartSocketMatchActivity. init reads the handle, serial and flags from the
 * intent, looks up DevInfo, and fills in the fields; if no device is found, the screen closes. The
 * default nickname depends on whether the device's user is a phone user. Before moving to
 * matching, the name field must be non-empty, and unless isLongChangematch is set, it is sent to
 * CLib as the nickname.
 */
package com.galmevo.giearth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartSocketEditInfoActivity extends BaseActivity{
	@ViewInject(R.id.rl_smart_socket_info_entry)
	private RelativeLayout rl_info_page;
	@ViewInject(R.id.edit_socket_name)
	private EditText etDevName;
	@ViewInject(R.id.edit_socket_sn)
	private EditText etDevSn;
	private String nickName;
	private boolean isNewDev;
	private int dev_handle;
	/**
	 * Records which match button was pressed; forwarded as isCloudMatch.
	 */
	private boolean isObjecCloudMatch;
	private ProgressDialog pDialog;
	private boolean isPhoneUser = false;
	private long dev_sn = 0;

    /**
     * When true, the name field is locked and the nickname is not sent to CLib.
     */
    private boolean isLongChangematch;
	
	@OnClick(R.id.btn_begin_cloud_match)
	public void clickBeginMatch(View vg)
	{
		startPageToMatch(true);
	}
	
	@OnClick(R.id.btn_other_way_match)
	public void clickOtherWayMatch(View vg)
	{
		startPageToMatch(false);
	}
	
	@OnClick(R.id.btn_next_match)
	public void clickNextMatch(View vg)
	{
		// New devices continue to AirPlugTabActivity with their handle; either way this screen
		// closes.
		if (isNewDev) 
		{
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putInt("handle",dev_handle);
			bundle.putBoolean("is_from_list", false);
			intent.putExtras(bundle);
			intent.setClass(this, AirPlugTabActivity.class);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_socket_edit_info_entry);
        init();
    }
	
	private void init()
	{
		setTitleVisibility(true) ;
		setTitle(getString(R.string.socket_edit));		
		Intent intent = getIntent();
		dev_handle = intent.getIntExtra("dev_handle", 0);
		dev_sn  = intent.getLongExtra("dev_sn", 0L);
		isNewDev = intent.getBooleanExtra("is_new_config_dev", false);
		isLongChangematch=intent.getBooleanExtra("isLongChangematch", false);
		DevInfo dev = CLib.DevLookup(dev_handle);
		if (dev == null)
		{
			AlertToast.showAlert(this, getString(R.string.error_param)+"---> devInfo==null");
			finish();			
		}
		else
		{
			// A serial of 0 from the intent falls back to the serial in DevInfo.
			if (dev_sn == 0)
			{
				dev_sn = dev.sn;
			}
			setDevNicknameText(dev);
			setDevSnText(dev_sn);
			etDevSn.setInputType(InputType.TYPE_NULL);
			initEditInputType(etDevName);
			setPageHideSoftWare();
		}
	}
	
	private void setDevNicknameText(DevInfo dev)
	{
		UserInfo userInfo = CLib.UserLookupbyDeviceHandle(dev.handle);
		// Without a phone user, the name is the default name plus the locally saved device count
		// plus one; e.g. 2 saved devices give suffix 3.
		if (userInfo == null || !userInfo.is_phone_user) 
		{
			int numCount = 1;
			ArrayList<DevInfo> devList = SQLiteUtils.get_all_v3_devs(getBaseContext());
			if (devList != null)
			{
				numCount = numCount + devList.size();
			}
			nickName = getString(R.string.smart_socket_default_name)+numCount;
			etDevName.setText(nickName);
		}
		else 
		{
			this.isPhoneUser = true;
			// A non-empty nickname is kept. A device name made only of digits is replaced by the
			// plain default name; any other device name is used as-is.
			if (dev.nickname != null && !dev.nickname.equals("")) 
			{
				nickName = dev.nickname;
			}
			else if(isFigure(dev.name))
			{
                nickName = getString(R.string.smart_socket_default_name);
			}
            else
            {
                nickName = dev.name;
            }
			etDevName.setText(nickName);
		}
	}
	
	private void setDevSnText(long dev_sn)
	{
		String displayStr = MyUtils.formatSnShow(dev_sn);
		// A null or empty formatted serial is shown as "unknown device".
		if (displayStr == null || displayStr.equals(""))
		{
			displayStr = "unknown device";
		}
		etDevSn.setText(displayStr);
		
	}
	
	private void initEditInputType(EditText et)
	{
		if(isLongChangematch)
		{
			et.setInputType(InputType.TYPE_NULL);
		}
		else
		{
			et.addTextChangedListener(new TextWatcher()
		{
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s)
			{
				// Same backward newline removal as the configuring screen: each Enter is deleted
				// and the keyboard hidden.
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
	}
	
	private void startPageToMatch(boolean isCloudMatch)
	{
		isObjecCloudMatch = isCloudMatch;
		hideSoftware();
		// On an empty name, only the toast from checkEditInput appears and the screen stays.
		if (checkEditInput())
		{	
			if (!isLongChangematch)
			{
				CLib.ClUserModifyNickname(dev_handle, nickName);
			}
			gotoMatchPage();
		}
	}
	
	private boolean checkEditInput()
	{
		boolean ret = true;
		String devName = etDevName.getText().toString();
		if (devName == null || devName.equals(""))
		{
			AlertToast.showAlert(this, getString(R.string.sys_settings_nickname_desp));
			ret = false;
		} 
		else 
		{
			// The field's text overwrites the default nickname computed in setDevNicknameText.
			nickName = devName;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Hides the keyboard on touch-down but still passes the event to the default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			hideSoftware();
		}
		return super.onTouchEvent(event);
	}
	private void gotoMatchPage() 
	{
		// The dialog is dismissed only if it exists and is showing.
		if (pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
		Intent intentToMatch = new Intent(this, SmartSocketMatchActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isCloudMatch", this.isObjecCloudMatch);
		bundle.putInt("dev_handle", dev_handle);
		bundle.putString("dev_nickname", nickName);
		bundle.putBoolean("is_new_config_dev", isNewDev);
		bundle.putBoolean("isPhoneUser", isPhoneUser);
		intentToMatch.putExtras(bundle);
		startActivity(intentToMatch);
	}

	@Override
	public void finish() 
	{
		if (pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}
		super.finish();
	}

	@Override 
	protected void CallbackHandler(int event, int obj_handle, int err_no)
	{
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {
		// A failed nickname update only closes a showing progress dialog.
		case AirPlug.SAE_SET_NICK_NAME_FAILED:
			if (pDialog != null && pDialog.isShowing())
			{
				pDialog.dismiss();
			}
			break;
		}
	}
	
	private void setPageHideSoftWare()
	{
		rl_info_page.setOnTouchListener(new View.OnTouchListener() 
		{
			
			// Returning true consumes every touch on the info container after hiding the keyboard.
			public boolean onTouch(View v, MotionEvent event)
			{
				hideSoftware();
				return true;
			}
		});
	}
	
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
	
	//正则验证一个字符串是否全是数字
	private boolean isFigure(String str){
		//Pattern.compile创建一个正则表达式"[0-9]{1,}"，并将此正则表达式“编译”到新模式中。
		Pattern pattern = Pattern.compile("[0-9]{1,}");
		
		//根据str生成一个Matcher 对象,用于查找
		Matcher match = pattern.matcher(str);
		// matches() requires the whole string to be digits: "123" is true, while "12a" and "" are
		// false.
		return match.matches();
	}
}
