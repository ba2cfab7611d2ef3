/*
 * Drives a control screen for one bath-heater device, identified by an integer handle taken from
 * the launching intent. On each start it looks the device up through CLib, sets the title and the
 * overflow menu, and paints the indicator lights, control buttons and timer text from the device's
 * cached bath-heater state. Taps on either an indicator image or a control panel send one command
 * built from that cached state (a toggle, a wind level, power off or a timer), play a sound and
 * report a non-zero return code. The screen is repainted on start and when CallbackHandler gets a
 * refresh or offline event; other events become success or failure toasts. The fields dev and
 * bath_heater_aupu are shared by the drawing and command code, and the command paths return early
 * while they are null.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.IaBathHeaterAupu;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.common.UIHelper;
import com.ixnezo.utils.PlayVoiceUtil;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.utils.wheel.NumericWheelAdapter;
import com.ixnezo.utils.wheel.WheelView;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppliBathHeaterAUPUActivity extends BaseActivity{

	
	/**
	 * Launch extras; only the "handle" key is read from them.
	 */
	private Bundle Extras;
	/**
	 * Device handle passed to every CLib call; it stays 0 when the intent carries no extras or no
	 * "handle" key.
	 */
	private int handle = 0;
	/**
	 * Result of the last CLib.DevLookup(handle), reloaded by refreshDev and refreshBathData and
	 * null-checked by the command methods before anything is sent.
	 */
	private DevInfo dev;
	/**
	 * Cached heater state read by every drawing and command method. It is reassigned only in
	 * refreshBathData, so each toggle is computed from the state seen at the last refresh, not
	 * from the device directly.
	 */
	private IaBathHeaterAupu bath_heater_aupu;
	
	/**
	 * Main status text; the drawing code sets it to working, standby or offline.
	 */
	@ViewInject(R.id.txt_aupu_led_mainstate)
	private TextView txt_led_mainstate;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_appli_bath_aupu);
        setTitle("奥普智能浴霸");
        Extras = getIntent().getExtras();
        if(Extras != null)
        {
        	handle = Extras.getInt("handle", 0);
        }
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        initTitle();
        refreshBathData();
    }
    
	private void initTitle()
    {
		// Sets dev and, when the device is found, replaces the fixed title from onCreate with the
		// device's display name.
		refreshDev();
		
		// The click listener below matches entries by their displayed text, so the hard-coded
		// first label must stay identical to the string compared in onClick.
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
        MoreMenuData MenuData = new MoreMenuData(R.drawable.fun_dev_control_center,"奥普浴霸信息");
        data.add(MenuData);
        MenuData = new MoreMenuData(R.drawable.sys_feedback, getString(R.string.quik_configer));
        data.add(MenuData);
        MenuData = new MoreMenuData(R.drawable.fun_set_color, getString(R.string.system_settings));
        data.add(MenuData);
        MenuData = new MoreMenuData(R.drawable.sys_us, getString(R.string.sys_settings_about));
        data.add(MenuData);
        
        // The last entry depends on the user: phone users get the phone_main_title entry, while
        // everyone else, including when the lookup returns null, gets the exit entry.
        UserInfo user = CLib.UserLookup(handle);
        if(user != null && user.is_phone_user)
        {
        	MenuData = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_main_title));
        	data.add(MenuData);
        }
        else
        {
        	MenuData = new MoreMenuData(R.drawable.set_logout,getString(R.string.phone_more_exit));
        	data.add(MenuData);
        }

        
        setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {
            
            @SuppressWarnings("deprecation")
			@Override
            public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
            
            	// Dispatch is by the item's text, not its position, so two entries with the same
            	// text would both run the first matching branch.
            	if(item.equals("奥普浴霸信息"))
            	{
            		// With no device nothing happens. With no objs array the host stays null, and
            		// the offline toast is shown.
            		if (dev != null )
            		{
            			Slave slave_host = null;
            			// The host is the element of objs at index dev.idx_slave, cast to Slave.
            			if( dev.objs != null )
            				slave_host = (Slave)dev.objs[dev.idx_slave];
            			// status 2: slave online
            			if(slave_host != null && slave_host.status == 2)
            			{
	            			// Handle, serial, name and type of the host slave are passed to the
	            			// info page.
	            			Intent it = new Intent(AppliBathHeaterAUPUActivity.this,DevInfoActivity.class);
				        	it.putExtra("slave_handle", slave_host.handle);
				        	it.putExtra("slave_sn", slave_host.sn);
				        	it.putExtra("slave_name", slave_host.name);
				        	it.putExtra("slave_type", slave_host.dev_type);
				        	AppliBathHeaterAUPUActivity.this.startActivity(it);
            			}
            			else
            			{
            				AlertToast.showAlert(AppliBathHeaterAUPUActivity.this, AppliBathHeaterAUPUActivity.this.getString(R.string.sys_dev_offline));
            			}
            		}
				}
            	else if(item.equals(getString(R.string.quik_configer)))
            	{
            		UIHelper.showSmartConfigControlPage(AppliBathHeaterAUPUActivity.this, 1, 19);
            	}
            	else if (item.equals(getString(R.string.phone_more_problems)))
            	{
            	}
            	else if (item.equals(getString(R.string.sys_settings_about)))
            	{
        			Intent it = new Intent();
        			it.putExtra("handle", handle);
        			it.setClass(AppliBathHeaterAUPUActivity.this, AppAboutActivity.class);
        			startActivity(it);
            	}
            	else if (item.equals(getString(R.string.phone_more_exit)))
            	{
            		// Switching account also finishes this screen. The handle and user name are
            		// added only when the user is still found; otherwise the target starts without
            		// them.
            		Intent it = new Intent(AppliBathHeaterAUPUActivity.this,SwitchAccountActivity.class);
            		UserInfo user = CLib.UserLookup(handle);
            		if (user != null)
            		{
            			it.putExtra("handle", handle);
            			it.putExtra("username", user.username);
            			
            		}
            		startActivity(it);
            		finish();
            	}
            	else if(item.equals(getString(R.string.system_settings)))
            	{
            		Intent it = new Intent(AppliBathHeaterAUPUActivity.this,SystemSettingsActivity.class);
            		it.putExtra("handle", handle);
            		startActivity(it);
            	}
            	else if (item.equals(getString(R.string.phone_main_title)))
            	{
            		showBindTip = true;
            		finish();
            	}
            }
        });
    
    }
	
	// 刷新设备相关信息
	protected void refreshDev(){
	    // A null lookup leaves dev null and keeps the previous title.
	    dev = CLib.DevLookup(handle);
	    if(dev != null)
	    	setTitle(dev.getShowNickorName());
	}
	
	private void refreshBathData(){
		// Looked up again here so the data is current even if refreshDev was not called first.
		dev = CLib.DevLookup(handle);
		// sub_type 53: AUPU bath heater
		if(dev != null && dev.sub_type == Slave.IJ_BATHHEATER_AUPU)
		{
			// When offline, the standby look with the offline text is drawn here, and the heater
			// data is not drawn over it.
			if(!dev.is_online)
			{
				// showBathStandby sets the status to standby and may make the timer text visible,
				// so the offline text and the hidden timer must be set after it, or they would be
				// overwritten.
				showBathStandby();
				txt_led_mainstate.setText("离线");
				img_led_timer.setBackgroundResource(R.drawable.appli_aupu__led_timer_dark);
				txt_led_timer.setVisibility(View.INVISIBLE);
			}
			
			// The offline branch above ran before this assignment, so the showWorkTimer call
			// inside showBathStandby saw the previously cached state.
			bath_heater_aupu = dev.bathHeaterAupu;
			// Heater drawing happens only while online. When the device is online but
			// bathHeaterAupu is null, nothing is redrawn and the views keep their last look.
			if(bath_heater_aupu != null && dev.is_online)
			{
				// Each state field is printed to standard output on every refresh.
				System.out.println("--------bath_heater_aupu.onoff: "+bath_heater_aupu.onoff);
				System.out.println("--------bath_heater_aupu.anion: "+bath_heater_aupu.anion);
				System.out.println("--------bath_heater_aupu.light: "+bath_heater_aupu.light);
				System.out.println("--------bath_heater_aupu.ventilat: "+bath_heater_aupu.ventilat);
				System.out.println("--------bath_heater_aupu.dry: "+bath_heater_aupu.dry);
				System.out.println("--------bath_heater_aupu.wind: "+bath_heater_aupu.wind);
				System.out.println("--------bath_heater_aupu.timer: "+bath_heater_aupu.timer);
				showBathHeater();
			}
		}
	}
	
	/**
	 * The light is drawn first and in both modes because showBathStandby never touches the light
	 * views. The work or standby drawing follows, and the power button shows the close image while
	 * isPowerEnable is true.
	 */
	private void showBathHeater(){
		showWorkLight();
		if(bath_heater_aupu.onoff)
		{
			showBathWork();
		}
		else
		{
			showBathStandby();
		}
		
		if (bath_heater_aupu.isPowerEnable())
			img_oper_power.setBackgroundResource(R.drawable.v3_controller_btn_close);
		else
			img_oper_power.setBackgroundResource(R.drawable.v3_controller_btn_default);
		
	}
	
	/**
	 * Each helper sets its own group of views from one state field, so their order does not change
	 * the result.
	 */
	private void showBathWork(){
		txt_led_mainstate.setText("工作中");
		showWorkAnion();
		showWorkVenta();
		showWorkDry();
		showWorkWind();
		showWorkTimer();
	}
	
	/*负离子工作灯  负离子控制按钮*/
	private void showWorkAnion(){
		// On: the LED is dark and the panel uses the pressed selector. Off: the LED is light and
		// the panel uses the plain selector. Light, ventilation and dry follow the same pattern.
		if(bath_heater_aupu.anion)
		{
			img_led_anion.setBackgroundResource(R.drawable.appli_aupu_led_anion_dark);
			view_oper_anion.setBackgroundResource(R.drawable.broad_btn_aupu_left_press_selector);
			img_oper_anion.setBackgroundResource(R.drawable.appli_aupu_led_anion_dark);
		}
		else
		{
			img_led_anion.setBackgroundResource(R.drawable.appli_aupu_led_anion_light);
			view_oper_anion.setBackgroundResource(R.drawable.broad_btn_aupu_left_selector);
			img_oper_anion.setBackgroundResource(R.drawable.appli_aupu_led_anion);
		}
	}
	
	/*照明工作灯 照明控制按钮*/
	@ViewInject(R.id.img_aupu_state2)
	private ImageView img_led_light;
	
	@ViewInject(R.id.rel_aupu_con2_lighting)
	private View view_oper_light;
	
	@ViewInject(R.id.img_aupu_oper_light)
	private ImageView img_oper_light;
	private void showWorkLight(){
		if(bath_heater_aupu.light)
		{
			img_led_light.setBackgroundResource(R.drawable.appli_aupu_led_light_dark);
			view_oper_light.setBackgroundResource(R.drawable.broad_btn_aupu_mid_press_selector);
			img_oper_light.setBackgroundResource(R.drawable.appli_aupu_led_light_dark);
		}
		else
		{
			img_led_light.setBackgroundResource(R.drawable.appli_aupu_led_light_light);
			view_oper_light.setBackgroundResource(R.drawable.broad_btn_aupu_mid_selector);
			img_oper_light.setBackgroundResource(R.drawable.appli_aupu_led_light);
		}
	}
	
	/*换气工作灯 换气控制按钮*/
	private void showWorkVenta(){
		if(bath_heater_aupu.ventilat)
		{
			img_led_ventilat.setBackgroundResource(R.drawable.appli_aupu_led_venta_dark);
			view_oper_ventilat.setBackgroundResource(R.drawable.broad_btn_aupu_right_press_selector);
			img_oper_venta.setBackgroundResource(R.drawable.appli_aupu_led_venta_dark);
		}
		else
		{
			img_led_ventilat.setBackgroundResource(R.drawable.appli_aupu_led_venta_light);
			view_oper_ventilat.setBackgroundResource(R.drawable.broad_btn_aupu_right_selector);
			img_oper_venta.setBackgroundResource(R.drawable.appli_aupu_led_venta);
		}
	}
	
	/*干燥工作灯 干燥控制按钮*/
	private void showWorkDry(){
		if(bath_heater_aupu.dry)
		{
			img_led_dry.setBackgroundResource(R.drawable.appli_aupu_led_dry_dark);
			view_oper_dry.setBackgroundResource(R.drawable.broad_btn_aupu_left_press_selector);
			img_oper_dry.setBackgroundResource(R.drawable.appli_aupu_led_dry_dark);
		}
		else
		{
			img_led_dry.setBackgroundResource(R.drawable.appli_aupu_led_dry_light);
			view_oper_dry.setBackgroundResource(R.drawable.broad_btn_aupu_left_selector);
			img_oper_dry.setBackgroundResource(R.drawable.appli_aupu_led_dry);
		}
	}
	
	/*风暖工作灯  风暖控制按钮*/
	private void showWorkWind(){
		// Level 0 shows no wind and both panels plain; 1 presses the weak panel; 2 presses the
		// strong panel. Any other value is drawn like 0. For example, wind 2 gives the hi LED, a
		// pressed strong panel and a plain weak panel.
		if(bath_heater_aupu.wind == 0)
		{
			img_led_wind.setBackgroundResource(R.drawable.appli_aupu__led_wind_no);
			
			view_oper_weakwind.setBackgroundResource(R.drawable.broad_btn_aupu_mid_selector);
			img_oper_weak.setBackgroundResource(R.drawable.appli_aupu_led_wind_weak);
			
			view_oper_strongwind.setBackgroundResource(R.drawable.broad_btn_aupu_right_selector);
			img_oper_strong.setBackgroundResource(R.drawable.appli_aupu_led_wind_strong);
		}
		else if(bath_heater_aupu.wind == 1)
		{
			img_led_wind.setBackgroundResource(R.drawable.appli_aupu__led_wind_low);
			
			view_oper_weakwind.setBackgroundResource(R.drawable.broad_btn_aupu_mid_press_selector);
			view_oper_strongwind.setBackgroundResource(R.drawable.broad_btn_aupu_right_selector);
			
			img_oper_weak.setBackgroundResource(R.drawable.appli_aupu_led_wind_weak_dark);
			img_oper_strong.setBackgroundResource(R.drawable.appli_aupu_led_wind_strong);
		}
		else if(bath_heater_aupu.wind == 2)
		{
			img_led_wind.setBackgroundResource(R.drawable.appli_aupu__led_wind_hi);
			
			view_oper_strongwind.setBackgroundResource(R.drawable.broad_btn_aupu_right_press_selector);
			view_oper_weakwind.setBackgroundResource(R.drawable.broad_btn_aupu_mid_selector);
			
			img_oper_weak.setBackgroundResource(R.drawable.appli_aupu_led_wind_weak);
			img_oper_strong.setBackgroundResource(R.drawable.appli_aupu_led_wind_strong_dark);
		}
		else
		{
			img_led_wind.setBackgroundResource(R.drawable.appli_aupu__led_wind_no);
			
			view_oper_weakwind.setBackgroundResource(R.drawable.broad_btn_aupu_mid_selector);
			img_oper_weak.setBackgroundResource(R.drawable.appli_aupu_led_wind_weak);
			
			view_oper_strongwind.setBackgroundResource(R.drawable.broad_btn_aupu_right_selector);
			img_oper_strong.setBackgroundResource(R.drawable.appli_aupu_led_wind_strong);
		}
	}
	
	/*定时关机工作灯 ,倒计时灯-文字*/
	@ViewInject(R.id.img_aupu_led_lin3_timer)
	private ImageView img_led_timer;
	
	@ViewInject(R.id.txt_aupu_led_lin3_timer)
	private TextView txt_led_timer;
	
	/**
	 * Timer 0 gives a dark image and hidden text. A non-zero timer while on gives a bright image
	 * and visible text. A non-zero timer while off leaves both views as they were.
	 */
	private void showWorkTimer(){
		if(bath_heater_aupu != null)
		{
			if(bath_heater_aupu.timer == 0)
			{
				img_led_timer.setBackgroundResource(R.drawable.appli_aupu__led_timer_dark);
				txt_led_timer.setVisibility(View.INVISIBLE);
			}
			else if(bath_heater_aupu.onoff)
			{
				img_led_timer.setBackgroundResource(R.drawable.appli_aupu__led_timer);
				txt_led_timer.setVisibility(View.VISIBLE);
				// For example, timer 30 at 10:50 shows "11:20关".
				txt_led_timer.setText(TimerDateFormat(bath_heater_aupu.timer)+"关");
			}
		}
	}
	
	/*负离子工作灯 换气工作灯 干燥工作灯*/
	@ViewInject(R.id.img_aupu_state1)
	private ImageView img_led_anion;
	
	@ViewInject(R.id.img_aupu_state3)
	private ImageView img_led_ventilat;
	
	@ViewInject(R.id.img_aupu_state4)
	private ImageView img_led_dry;
	
	/*负离子 换气  干燥    控制按钮*/
	@ViewInject(R.id.img_aupu_oper_anion)
	private ImageView img_oper_anion;

	@ViewInject(R.id.img_aupu_oper_venta)
	private ImageView img_oper_venta;
	
	@ViewInject(R.id.img_aupu_oper_dry)
	private ImageView img_oper_dry;
	
	/*风暖方式工作灯*/
	@ViewInject(R.id.img_aupu_led_wind)
	private ImageView img_led_wind;
	
	/*点击进入后按键颜色发生改变*/
	@ViewInject(R.id.rel_aupu_con2_anion)
	private View view_oper_anion;
	
	@ViewInject(R.id.rel_aupu_con2_ventilat)
	private View view_oper_ventilat;
	
	@ViewInject(R.id.rel_aupu_con3_dry)
	private View view_oper_dry;
	
	@ViewInject(R.id.rel_aupu_con3_weakwind)
	private View view_oper_weakwind;
	
	@ViewInject(R.id.rel_aupu_con3_strongwind)
	private View view_oper_strongwind;
	
	/*风暖控制按钮   弱风  强风 */
	@ViewInject(R.id.img_aupu_oper_weak)
	private ImageView img_oper_weak;
	
	@ViewInject(R.id.img_aupu_oper_strong)
	private ImageView img_oper_strong;
	
	//开关按钮
	@ViewInject(R.id.rel_aupu_con4_power)
	private View view_oper_power;
	
	@ViewInject(R.id.img_aupu_con4_power)
	private ImageView img_oper_power;
	
	
	
	/**
	 * Resets the anion, ventilation and dry LEDs, all five control panels, the status text, the
	 * button icons and the wind LED. The light and power views are left alone, and the timer is
	 * handed to showWorkTimer.
	 */
	private void showBathStandby(){
		//所有按钮不亮
		img_led_anion.setBackgroundResource(R.drawable.appli_aupu_led_anion_light);
		img_led_ventilat.setBackgroundResource(R.drawable.appli_aupu_led_venta_light);
		img_led_dry.setBackgroundResource(R.drawable.appli_aupu_led_dry_light);
		
		view_oper_anion.setBackgroundResource(R.drawable.appli_aupu_oper_left);
		view_oper_ventilat.setBackgroundResource(R.drawable.appli_aupu_oper_right);
		view_oper_dry.setBackgroundResource(R.drawable.appli_aupu_oper_left);
		view_oper_weakwind.setBackgroundResource(R.drawable.appli_aupu_oper_mid);
		view_oper_strongwind.setBackgroundResource(R.drawable.appli_aupu_oper_right);
		
		txt_led_mainstate.setText("待机");
		
		//所有按钮变亮
		img_oper_anion.setBackgroundResource(R.drawable.appli_aupu_led_anion);
		img_oper_venta.setBackgroundResource(R.drawable.appli_aupu_led_venta);
		img_oper_dry.setBackgroundResource(R.drawable.appli_aupu_led_dry);
		img_oper_weak.setBackgroundResource(R.drawable.appli_aupu_led_wind_weak);
		img_oper_strong.setBackgroundResource(R.drawable.appli_aupu_led_wind_strong);
		
		//隐藏风暖
		img_led_wind.setBackgroundResource(R.drawable.appli_aupu__led_wind_no);
		
		//设置定时灯变灰
		showWorkTimer();
	}
	
	@SuppressLint("SimpleDateFormat")
	public String TimerDateFormat(int mins) {
		String str_time;
		// 24 * 60 = 1440 minutes in a day; integer division drops the remainder.
		if (mins >= (24 * 60)) {
			str_time = (mins / (24 * 60)) + "天";
			return str_time + "后";
		}
		if(mins == 1) {
			str_time = "即将执行";
			return str_time ;
		}
		SimpleDateFormat sd;
		sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		// The trailing 1000L makes the last multiplication long, so the millisecond offset is
		// added to the long epoch time.
		long timer = date.getTime() + mins * 60 * 1000L;
		// Characters 11 to 15 of the yyyy-MM-dd HH:mm:ss text are HH:mm, so the date and the
		// seconds are cut off.
		str_time = sd.format(timer).substring(11, 16);
        return  str_time ;
    }
	
	/*负离子 照明 换气  干燥按钮*/
	@OnClick(R.id.img_aupu_state1)
	public void onClickLedAnion(View v){
		 // The indicator images and the control panels call the same control methods, so a tap on
		 // either sends the same command.
		 onControlAnion();
	}
	
	@OnClick(R.id.img_aupu_state2)
	public void onClickLedLight(View v){
		 onControlLight();
	}
	
	@OnClick(R.id.img_aupu_state3)
	public void onClickLedVentilat(View v){
		 onControlVentilat();
	}
	
	@OnClick(R.id.img_aupu_state4)
	public void onClickLedDry(View v){
		onControlDry();
	}
	
	/*定时关机按钮*/
	@OnClick(R.id.txt_aupu_led_lin3_timer)
	public void onClickLedTimerTxt(View v){
		// Both the timer text and the timer image open the same chooser.
		showTimerChooser();
	}

	@OnClick(R.id.img_aupu_led_lin3_timer)
	public void onClickLedTimerImg(View v){
		showTimerChooser();
	}
	
	/*负离子 照明 换气  干燥     控制按钮*/
	@OnClick(R.id.rel_aupu_con2_anion)
	public void onClickOperAnion(View v){
		onControlAnion();
	}

	@OnClick(R.id.rel_aupu_con2_lighting)
	public void onClickOperLight(View v){
		onControlLight();
	}
	
	@OnClick(R.id.rel_aupu_con2_ventilat)
	public void onClickOperVentilat(View v){
		onControlVentilat();
	}
	
	@OnClick(R.id.rel_aupu_con3_dry)
	public void onClickOperAry(View v){
		onControlDry();
	}
	
	/*风暖按钮*/
	@OnClick(R.id.rel_aupu_con3_weakwind)
	public void onClickOperWeakwind(View v){
		// The check is done here because onControlwind itself does no null check.
		if(dev == null || bath_heater_aupu == null)
			return;
		// Tapping the active level turns wind off; otherwise that level is selected. With wind 1,
		// weak sends 0 and strong sends 2.
		if(bath_heater_aupu.wind == 1)
			onControlwind(0);
		else
			onControlwind(1);
	}

	@OnClick(R.id.rel_aupu_con3_strongwind)
	public void onClickOperStrongwind(View v){
		if(dev == null || bath_heater_aupu == null)
			return;
		if(bath_heater_aupu.wind == 2)
			onControlwind(0);
		else
			onControlwind(2);
	}
	
	/*开关按钮*/
	@OnClick(R.id.rel_aupu_con4_power)
	public void onClickOperPpower(View v){
		onControlPower();
	}
	
	/**
	 * Sends the negation of the cached flag and does not redraw. The new look appears only after a
	 * refresh callback reloads the state, and a non-zero return is reported through showRSErro.
	 */
	private void onControlAnion(){
		if(dev == null || bath_heater_aupu == null)
			return;
		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_opt);
		
		// For example, a cached anion of true sends false.
		int ret = CLib.ClSetIaBathHeaterAnion(handle, !bath_heater_aupu.anion);
		if(ret != 0){
			CLib.showRSErro(getBaseContext(), ret);
		}
		
	}
	
	private void onControlLight(){
		if(dev == null || bath_heater_aupu == null)
			return;
		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_opt);
		
		int ret = CLib.ClSetIaBathHeaterLight(handle, !bath_heater_aupu.light);
		if(ret != 0){
			CLib.showRSErro(getBaseContext(), ret);
		}
	}
	
	private void onControlVentilat(){
		if(dev == null || bath_heater_aupu == null)
			return;
		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_opt);
		
		// Ventilation is set through the Breath call, using the negated ventilat flag.
		int ret = CLib.ClSetIaBathHeaterBreath(handle, !bath_heater_aupu.ventilat);
		if(ret != 0){
			CLib.showRSErro(getBaseContext(), ret);
		}
	}
	
	private void onControlDry(){
		if(dev == null || bath_heater_aupu == null)
			return;
		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_opt);
		
		int ret = CLib.ClSetIaBathHeaterDry(handle, !bath_heater_aupu.dry);
		if(ret != 0){
			CLib.showRSErro(getBaseContext(), ret);
		}
	}
	
	/**
	 * The level from the callers (0, 1 or 2) is passed through unchanged.
	 */
	private void onControlwind(int wind){
		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_opt);
		
		int ret = CLib.ClSetIaBathHeaterTronic(handle, wind);
		if(ret != 0){
			CLib.showRSErro(getBaseContext(), ret);
		}
	}
	
	/**
	 * This button can only switch the heater off. While isPowerEnable is false, it shows the
	 * already-off message and sends nothing.
	 */
	private void onControlPower(){		
		if(dev == null || bath_heater_aupu == null)
			return;
		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_power_off);
		
		if(bath_heater_aupu.isPowerEnable())
		{
			// false is always sent; there is no power-on path here.
			int ret = CLib.ClSetIaBathHeaterWork(handle, false);
			if(ret != 0){
				CLib.showRSErro(getBaseContext(), ret);
			}
		}
		else
		{
			AlertToast.showAlert(this, getString(R.string.appli_off_already));
		}
	}
	
	
	/*定时弹出框*/
	private void showTimerChooser() {
		// The chooser opens only while the heater is on; otherwise the tap does nothing.
		if(bath_heater_aupu != null && bath_heater_aupu.onoff)
		{
			LayoutInflater lay_Inflater = (LayoutInflater) getApplicationContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = lay_Inflater.inflate(R.layout.plug_time_layout, null);
	        // The desp and hour wheels are hidden, so only the minute wheel is shown, and it does
	        // not wrap around.
	        WheelView desp = (WheelView) ViewUtils.findViewById(this,view, R.id.desp);
	        desp.setVisibility(View.GONE);
	        WheelView wheel_time = (WheelView) ViewUtils.findViewById(this, view, R.id.hour);
	        wheel_time.setVisibility(View.GONE);
	        final WheelView mins = (WheelView) ViewUtils.findViewById(this, view, R.id.mins);
	        mins.setVisibility(View.VISIBLE);
	        mins.setCyclic(false);
	        
	        mins.setAdapter(new NumericWheelAdapter(this, 0, 60,7));
	        if (bath_heater_aupu != null)
	        	mins.setCurrentItem(bath_heater_aupu.timer);
	        addChangingListener(mins,getString(R.string.appli_timer_min));

	        
	        CustomDialog showNotice = new CustomDialog(this);
	        showNotice.setTitle(getString(R.string.appli_timer_title)).setView(view)
	                .setPositiveButton(getString(R.string.common_ok), new CustomDialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
	                    	
	        	    		// Checked again because a refresh while the dialog is open can set the
	        	    		// cached state to null.
	        	    		if(bath_heater_aupu == null)
	        	    		{
	        	    			dialog.dismiss();
	        	    			return;
	        	    		}
	        	    		PlayVoiceUtil.PlayVoice(getBaseContext(), 100, R.raw.air_opt);
	        	    		// The wheel's current item index is sent as the timer value; the
	        	    		// screen changes only when a later callback redraws it.
	        	    		int ret = CLib.ClSetIaBathHeaterTimer(handle, mins.currentItem);
	        	    		if(ret != 0)
	        	    		{
	        	    			CLib.showRSErro(getBaseContext(), ret);
	        	    		}
	                        dialog.dismiss();
	                    }
	                }).setNegativeButton(getString(R.string.common_cancle), null).show();
		}
		
	}
	
    private void addChangingListener(final WheelView wheel, final String label) {
        
    }
	
	
	/*全局的所有的回调事件都在CallbackHandler中，可以在这个函数中对对应的event进行判断 */
    @Override
    public void CallbackHandler(int event, int obj_handle, int err_no) {
        // The base handler runs first for every event, then this screen adds its own handling.
        super.CallbackHandler(event, obj_handle, err_no);
        System.out.println("-----------event: "+event);
        switch (event) {
            // Event 2 draws the same offline look as the offline branch of refreshBathData, with
            // the same order: standby first, then the offline text and hidden timer.
            case 2:
            	/*显示离线图片*/
            	showBathStandby();
            	txt_led_mainstate.setText("离线");
            	img_led_timer.setBackgroundResource(R.drawable.appli_aupu__led_timer_dark);
            	txt_led_timer.setVisibility(View.INVISIBLE);
            	break;
            // Event 4 reloads the device and redraws, so this is where the effects of the commands
            // above become visible.
            case 4:
                refreshDev();
                refreshBathData();
            	break;
			case 1001:
                AlertToast.showAlert(AppliBathHeaterAUPUActivity.this, getString(R.string.common_success));
				break;
            case 1002:
                AlertToast.showAlert(AppliBathHeaterAUPUActivity.this, getString(R.string.common_fail));
				break;
			// Success codes 1068 to 1074 pair with failure codes 1075 to 1081, each failure being
			// its success plus 7: 1068/1075 power off, 1069/1076 light, 1070/1077 anion, 1071/1078
			// ventilation, 1072/1079 dry, 1073/1080 wind, 1074/1081 timer.
			case 1069:
				AlertToast.showAlert(this, "设置照明成功！");
				break;	
			case 1076:
				AlertToast.showAlert(this, "设置照明失败！");
				break;			
			case 1070:
				AlertToast.showAlert(this, getString(R.string.appli_info_anion_ok));
				break;	
			case 1077:
				AlertToast.showAlert(this, getString(R.string.appli_info_anion_fail));
				break;	
			case 1071:
				AlertToast.showAlert(this, "设置换气成功！");
				break;	
			case 1078:
				AlertToast.showAlert(this, "设置换气失败！");
				break;			
			case 1072:
				AlertToast.showAlert(this, "设置干燥成功！");
				break;
			case 1079:
				AlertToast.showAlert(this, "设置干燥失败！");
				break;
			case 1073:
				AlertToast.showAlert(this, "设置风暖成功！");
				break;
			case 1080:
				AlertToast.showAlert(this, "设置风暖失败！");
				break;				
			case 1074:
				AlertToast.showAlert(this, getString(R.string.appli_info_timer_ok));
				break;	
			case 1081:
				AlertToast.showAlert(this, getString(R.string.appli_info_timer_fail));
				break;
			case 1068:
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_off_ok));	
				break;
			case 1075:
				AlertToast.showAlert(this, getString(R.string.appli_info_ycyt_power_off_fail));
				break;
            // Events not listed, for example 3, are ignored here after the base handler has run.
            default:
                break;
        }
    }
}
