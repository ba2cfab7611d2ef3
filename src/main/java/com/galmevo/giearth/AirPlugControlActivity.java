/*
 * Shows and drives an air-conditioner plug on a remote-control-styled screen. The plug is looked
 * up by the integer handle passed in the intent. refreshAirPlug fetches the device's AirPlug, and
 * refreshController repaints the mode, temperature, wind, wind-direction and timer indicators from
 * its fields. Button handlers send a command, copy the requested value into the local AirPlug and
 * repaint at once. CallbackHandler repaints again or shows a toast when the library reports
 * events. A java.util.Timer asks the plug to refresh its timer data every 20 seconds, and a
 * background TimeOutThread posts to myMessageHandler to animate the wind LED while wind is
 * automatic.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.EnvMonitorInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AirPlugControlActivity extends BaseActivity 
{
	/**
	 * Intent extras from onCreate; only the "handle" key is read.
	 */
	private Bundle Extras;
	/**
	 * Device handle passed to CLib lookups and forwarded to the timer screen; it stays 0 when the
	 * intent carries no extras or no "handle" key.
	 */
	private int handle = 0;
	private DevInfo dev;
	private AirPlug aplug;
	/**
	 * At most one running instance is reached through refreshController, because setLEDLine1 calls
	 * setViewsStandby, which stops the running thread before setWind may start a new one.
	 */
	private TimeOutThread timerthead;
	private EnvMonitorInfo env_info;
	/**
	 * Created in refreshTimer on each onStart and cancelled in onStop.
	 */
	private Timer mTimer;
	// view
	@ViewInject(R.id.img_v3_state1)
	private ImageView img_v3_state_auto;
	@ViewInject(R.id.img_v3_state2)
	private ImageView img_v3_state_cold;
	@ViewInject(R.id.img_v3_state3)
	private ImageView img_v3_state_weet;
	@ViewInject(R.id.img_v3_state4)
	private ImageView img_v3_state_heat;
	@ViewInject(R.id.img_v3_state5)
	private ImageView img_v3_state_wind;

	@ViewInject(R.id.rel_v3_con1_temper_up)
	private View view_oper_temperup;
	@ViewInject(R.id.rel_v3_con1_temper_down)
	private View view_oper_temperdown;
	@ViewInject(R.id.rel_v3_con1_power)
	private View view_oper_power;
	@ViewInject(R.id.rel_v3_con1_mode)
	private View view_oper_mode;
	@ViewInject(R.id.rel_v3_con2_wind)
	private View view_oper_wind;
	@ViewInject(R.id.rel_v3_con2_windto)
	private View view_oper_windto;
	@ViewInject(R.id.rel_v3_con2_timer)
	private View view_oper_timer;
	
	
	@ViewInject(R.id.rel_v3_control)
	private View view_v3;
	
	@ViewInject(R.id.txt_v3_led_lin3_timer)
	private TextView txt_v3_led_lin3_timer;
	
	@ViewInject(R.id.img_v3_con_power)
	private ImageView img_v3_con_power;
	@ViewInject(R.id.img_v3_led_wind)
	private ImageView img_v3_led_wind;
	@ViewInject(R.id.img_v3_led_lin3_sleep)
	private ImageView img_v3_led_lin3_sleep;
	@ViewInject(R.id.img_v3_led_lin3_windto)
	private ImageView img_v3_led_lin3_windto;
	@ViewInject(R.id.img_v3_led_lin3_timer)
	private ImageView img_v3_led_lin3_timer;
	@ViewInject(R.id.txt_v3_led_temper)
	private TextView txt_v3_led_temper;	
	
	@ViewInject(R.id.txt_room_temper)
	private TextView txt_room_temper;
	@ViewInject(R.id.txt_out_temper)
	private TextView txt_out_temper;
	
	/**
	 * Message code TimeOutThread uses to ask the UI thread to change the wind LED frame.
	 */
	private static final int MSGWHAT_DEADTIME = 0x100;
	
	/**
	 * Built during activity construction on the main thread, so its callback runs on the UI thread
	 * and may touch views that TimeOutThread may not.
	 */
	Handler myMessageHandler = new Handler(new Handler.Callback()
	{
		
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			
				case MSGWHAT_DEADTIME:
					// arg1 cycles 0, 1, 2 from TimeOutThread, so the LED steps through low, mid
					// and high and then repeats; other values leave it unchanged.
					switch(msg.arg1)
					{
						case 0:
							img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_low);
						break;
						case 1:
							img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_mid);
						break;
						case 2:
							img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_hi);
						break;
						default:
						break;
					}
					
				break;
				default:
					break;
			}

			// Returning false lets the Handler's own handleMessage also see the message.
			return false;
		}
	});
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_v3_controller);
        setTitleVisibility(false);
        
        Extras = getIntent().getExtras();
		if(null != Extras)
		{
		    handle = Extras.getInt("handle", 0);
		}
		System.out.println("-----------handle: " + Integer.toHexString(handle));
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Standby visuals are applied first, so the screen has a defined look even when the device
    	// or its AirPlug cannot be found.
    	setViewsStandby();
    	refreshAirPlug();
    	refreshTimer();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// onStart schedules a new Timer each time.
    	mTimer.cancel();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if(timerthead != null && !timerthead.getStop())
		{
			timerthead.setStop(true);
		}
    }
    
    private void refreshTimer()
    {
    	mTimer = new Timer();  
    	// The task runs on the Timer's own thread, not the UI thread: first after 1 second, then
    	// every 20 seconds, and it does nothing until aplug has been found.
    	mTimer.schedule(new TimerTask()
    	{
  		  public void run()  
  		  {  
  			if(aplug != null) 
  		 	{
  		 		aplug.RefreshAirPlugTimer();
  		 	}
  		  }  
  		 }, 1000,20000);
    }
    
    /**
     * Re-reads the device for handle each time, so aplug can become non-null later when a callback
     * arrives; if the lookup fails, aplug keeps its previous value.
     */
    private void refreshAirPlug()
    {
    	dev = CLib.DevLookup(handle);
	    if(dev != null)
	    {
	    	aplug = dev.airPlug;
	    	System.out.println("-----------aplug: " + aplug);
	    	if(aplug != null)
	    	{
	    		refreshController();
	    	}
	    }
    }
    
    /**
     * Requires a non-null aplug. When the plug is on, setLEDLine1 runs first because it resets
     * everything to standby, and the lit state is then drawn over that reset.
     */
    private void refreshController()
    {
    	setAttribute();
    	if(aplug.onoff)
		{
			img_v3_con_power.setBackgroundResource(R.drawable.v3_controller_btn_close);
			setLEDLine1();
			setImgEnable();
			setLEDLine2();
			setLEDLine3();
		}
		else
		{
			img_v3_con_power.setBackgroundResource(R.drawable.v3_controller_btn_open);
			setViewsStandby();
		}
    }
    //设置按钮可点击
    private void setImgEnable()
    {
    	view_oper_temperup.setBackgroundResource(R.drawable.broad_btn_v3_small_selector);
		view_oper_temperdown.setBackgroundResource(R.drawable.broad_btn_v3_small_selector);
		view_oper_power.setBackgroundResource(R.drawable.broad_btn_v3_power_selector);
		view_oper_mode.setBackgroundResource(R.drawable.broad_btn_v3_mode_selector);
		view_oper_wind.setBackgroundResource(R.drawable.broad_btn_v3_small_selector);
		view_oper_windto.setBackgroundResource(R.drawable.broad_btn_v3_small_selector);
		view_oper_timer.setBackgroundResource(R.drawable.broad_btn_v3_small_selector);
    }
    private void setLEDLine3()
    {
    	setSleep();
    	setWindTo();   	
    }
    private void setSleep()
    {
    	img_v3_led_lin3_sleep.setVisibility(View.GONE);
    }
    /**
     * When the plug is on, only the pending switch-off timer is shown, and when it is off, only
     * the pending switch-on timer. The label fills two placeholders in a template string: the time
     * text and an on/off description.
     */
    private void setTimer()
    {
    	if(aplug != null)
    	{
	    	if(aplug.onoff)
	    	{
	    		if(aplug.off_effect)
	    		{
	    			img_v3_led_lin3_timer.setBackgroundResource(R.drawable.v3_controller_led_timer_dark);
	    			txt_v3_led_lin3_timer.setVisibility(View.VISIBLE);
	    			txt_v3_led_lin3_timer.setText(getString(R.string.v3_layout_timer).replace(getString(R.string.common_replace_char), getLastOffTimer()).replace(getString(R.string.common_replace_char_y), getString(R.string.v3_timer_desp_off)));
	    		}
	    		else
	    		{
	    			img_v3_led_lin3_timer.setBackgroundResource(R.drawable.v3_controller_led_timer);	
	    			txt_v3_led_lin3_timer.setVisibility(View.INVISIBLE);
	    		}
	    	}
	    	else
	    	{
	    		if(aplug.on_effect)
	    		{
	    			img_v3_led_lin3_timer.setBackgroundResource(R.drawable.v3_controller_led_timer_dark);	 
	    			txt_v3_led_lin3_timer.setVisibility(View.VISIBLE);
	    			txt_v3_led_lin3_timer.setText(getString(R.string.v3_layout_timer).replace(getString(R.string.common_replace_char), getLastOnTimer()).replace(getString(R.string.common_replace_char_y), getString(R.string.v3_timer_desp_on)));
	    		}
	    		else
	    		{
	    			img_v3_led_lin3_timer.setBackgroundResource(R.drawable.v3_controller_led_timer);
	    			txt_v3_led_lin3_timer.setVisibility(View.INVISIBLE);
	    		}
	    	}
    	}
    }
	/**
	 * Returns the day count with a fixed suffix when days remain. Otherwise it returns hours and
	 * minutes as "HH:MM", for example hour 7 and min 5 give "07:05". When all three are zero, it
	 * returns an empty string and also resets the timer LED and hides its label as a side effect.
	 */
	public String getLastOnTimer()
	{
	    String str_time = "";
		if (aplug.next_on_day > 0)
		{
		    str_time = aplug.next_on_day + "天后";
		}
		else
		{
		    if (aplug.next_on_hour > 0 || aplug.next_on_min > 0)
		    {
				str_time = hourminFormat(aplug.next_on_hour) + ":" + hourminFormat(aplug.next_on_min);
		    }
		    else
		    {
				img_v3_led_lin3_timer.setBackgroundResource(R.drawable.v3_controller_led_timer);						
    			txt_v3_led_lin3_timer.setVisibility(View.INVISIBLE);
		    }
		}
	    return str_time;
	}
	/**
	 * Mirrors getLastOnTimer using the next_off_* fields, including the same LED reset when no
	 * time remains.
	 */
	public String getLastOffTimer()
	{
	    String str_time = "";
		if (aplug.next_off_day > 0)
		{
		    str_time = aplug.next_off_day + "天后";
		}
		else
		{
		    if (aplug.next_off_hour > 0 || aplug.next_off_min > 0)
		    {
				str_time = hourminFormat(aplug.next_off_hour) + ":" + hourminFormat(aplug.next_off_min);
		    }
		    else
		    {
				img_v3_led_lin3_timer.setBackgroundResource(R.drawable.v3_controller_led_timer);						
    			txt_v3_led_lin3_timer.setVisibility(View.INVISIBLE);
		    }
		}
	    return str_time;
	}
	/**
	 * Pads to at least two digits: 3 gives "03" and 12 stays "12".
	 */
	public String hourminFormat(int res)
	{
	    final DecimalFormat nf = new DecimalFormat("00");
	    return nf.format(res);
	}
    private void setLEDLine2()
    {
    	txt_v3_led_temper.setVisibility(View.VISIBLE);
    	// The target temperature replaces the standby text that setViewsStandby wrote into this
    	// same view.
    	txt_v3_led_temper.setText(aplug.temp+"℃");
    	setWind();
    }
    /**
     * Starts a new animation thread each call without checking for one already running. The only
     * caller is setWind case 0, and it is reached after setViewsStandby has stopped any running
     * thread.
     */
    private void showLedAutoWind()
    {
    	timerthead = new TimeOutThread();
		timerthead.start();
    }
    private void setWind()
    {
    	// The wind values map to the dialog order in showChooseWindDialog: 0 auto, 1 high, 2 mid,
    	// 3 low. Every fixed speed stops the auto animation, because it would otherwise overwrite
    	// the chosen static icon every second.
    	switch(aplug.wind)
    	{
    		case 0://自动
    			showLedAutoWind();
    		break;
    		case 1://高速
    			if(timerthead != null && !timerthead.getStop())
    			{
    				timerthead.setStop(true);
    			}
    			img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_hi);
    		break;
    		case 2://中速
    			if(timerthead != null && !timerthead.getStop())
    			{
    				timerthead.setStop(true);
    			}
    			img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_mid);
    		break;
    		case 3://低速
    			if(timerthead != null && !timerthead.getStop())
    			{
    				timerthead.setStop(true);
    			}
    			img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_low);
    		break;
    		default:
    			if(timerthead != null && !timerthead.getStop())
    			{
    				timerthead.setStop(true);
    			}
    		break;
    	}
    }
    private void setWindTo()
    {
    	// A value of 0 shows the dark icon, and any other value shows the normal icon.
    	// showChooseWindToDialog toggles between 0 and 1 based on the same test.
    	switch(aplug.wind_direct)
    	{
    		case 0:
    			img_v3_led_lin3_windto.setBackgroundResource(R.drawable.v3_controller_led_windto_dark);
    		break;
    		default:
    			img_v3_led_lin3_windto.setBackgroundResource(R.drawable.v3_controller_led_windto);
    		break;
    	}
    }
    private void setLEDLine1()
    {
    	setViewsStandby();
    	// Mode numbers match the item order in showChooseModeDialog (0 auto, 1 cool, 2 dry, 3 fan,
    	// 4 heat), so the chosen index can be stored as the mode directly. Other values leave
    	// every mode LED in its standby look.
    	switch(aplug.mode)
    	{
    		case 0://自动
    			img_v3_state_auto.setBackgroundResource(R.drawable.v3_controller_led_auto_dark);
    		break;
    		case 1://制冷
    			img_v3_state_cold.setBackgroundResource(R.drawable.v3_controller_led_cold_dark);
    		break;
    		case 2://除湿
    			img_v3_state_weet.setBackgroundResource(R.drawable.v3_controller_led_weet_dark);
    		break;
    		case 3://送风
    			img_v3_state_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_dark);
    		break;
    		case 4://制热
    			img_v3_state_heat.setBackgroundResource(R.drawable.v3_controller_led_heat_dark);
    		break;
    	}
    	
    }
    /**
     * Also called alone for event 30. It repaints the room temperature from the plug and the
     * outdoor temperature from the environment monitor of the same handle; the outdoor text stays
     * as it was when that lookup returns null.
     */
    private void setAttribute()
    {
    	if(aplug != null)
    	{
    		txt_room_temper.setText(aplug.room_temp+"℃");
    		env_info = CLib.ClEnvMonitorGetInfo(handle);
        	if(env_info != null)
        	{
        		txt_out_temper.setText(env_info.temperature+"℃");
        	}
        	setTimer();
    	}
    }
    
    /**
     * Resets every indicator and button to its off look and stops the wind animation thread. It is
     * used both for power-off and as the base before drawing the powered-on state.
     */
    public void setViewsStandby()
    {
    	img_v3_state_auto.setBackgroundResource(R.drawable.v3_controller_led_auto);
    	img_v3_state_cold.setBackgroundResource(R.drawable.v3_controller_led_cold);
    	img_v3_state_weet.setBackgroundResource(R.drawable.v3_controller_led_weet);
    	img_v3_state_heat.setBackgroundResource(R.drawable.v3_controller_led_heat);
    	img_v3_state_wind.setBackgroundResource(R.drawable.v3_controller_led_wind);
    	
    	view_oper_temperup.setBackgroundResource(R.drawable.v3_controller_btn_small);
    	view_oper_temperdown.setBackgroundResource(R.drawable.v3_controller_btn_small);
    	view_oper_power.setBackgroundResource(R.drawable.v3_controller_btn_power);
    	view_oper_mode.setBackgroundResource(R.drawable.v3_controller_btn_mode);
    	view_oper_wind.setBackgroundResource(R.drawable.v3_controller_btn_small);
    	view_oper_windto.setBackgroundResource(R.drawable.v3_controller_btn_small);
    	view_oper_timer.setBackgroundResource(R.drawable.v3_controller_btn_small);
    	
    	txt_v3_led_temper.setText("待机");
    	txt_v3_led_temper.setVisibility(View.VISIBLE);
    	img_v3_led_wind.setBackgroundResource(R.drawable.v3_controller_led_wind_no);
    	img_v3_led_lin3_windto.setBackgroundResource(R.drawable.v3_controller_led_windto);
    	img_v3_led_lin3_sleep.setBackgroundResource(R.drawable.v3_controller_led_sleep);
    	if(timerthead != null && !timerthead.getStop())
		{
			timerthead.setStop(true);
		}
    }

	@OnClick(R.id.img_v3_state1)
  	public void onClickLEDStateAuto(View v)
  	{
		// Each mode LED acts only while the plug is on, and only when MyUtils.isFastDoubleClick()
		// returns true.
		if(aplug != null && aplug.onoff)
		{
			if (MyUtils.isFastDoubleClick())
		      {
		        // The local mode is set and the screen repainted whatever ret is, so the display
		        // shows the requested mode even when the command reports an error.
		        int ret = aplug.SaAirCtrlMode(getBaseContext(), (byte) 0);
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.mode = 0;
	   			refreshController();
		      }
		}
  	}
    @OnClick(R.id.img_v3_state2)
  	public void onClickLEDStateCold(View v)
  	{
  		if(aplug != null && aplug.onoff)
		{
    		 if (MyUtils.isFastDoubleClick())
		      {
		   		int ret = aplug.SaAirCtrlMode(getBaseContext(), (byte) 1);
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.mode = 1;
		  		refreshController();
		      }
		}
  	}
    @OnClick(R.id.img_v3_state3)
  	public void onClickLEDStateWeet(View v)
  	{
  		if(aplug != null && aplug.onoff)
		{
    		 if (MyUtils.isFastDoubleClick())
		      {
		   		int ret = aplug.SaAirCtrlMode(getBaseContext(), (byte) 2);
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.mode = 2;
		  		refreshController();
		      }
		}
  	}
    @OnClick(R.id.img_v3_state4)
  	public void onClickLEDStateHeat(View v)
  	{
  		if(aplug != null && aplug.onoff)
		{
   		 	if (MyUtils.isFastDoubleClick())
		    {
		   		// Heat sends mode 4 and the wind LED sends 3, matching the mode numbering used by
		   		// setLEDLine1.
		   		int ret = aplug.SaAirCtrlMode(getBaseContext(), (byte) 4);
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.mode = 4;
		  		refreshController();
		    }
		}
  	}
    @OnClick(R.id.img_v3_state5)
  	public void onClickLEDStateWind(View v)
  	{
  		if(aplug != null && aplug.onoff)
		{
   		 	if (MyUtils.isFastDoubleClick())
		    {
		   		int ret = aplug.SaAirCtrlMode(getBaseContext(), (byte) 3);
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.mode = 3;
		  		refreshController();
		    }
		}
  	}
    
    
    @OnClick(R.id.rel_v3_con1_temper_up)
	public void onClickTemperUp(View v)
	{
		// Raising is allowed only from LOW up to one below MAX, so the new value never exceeds
		// MAX; when temp equals MAX, the click does nothing.
		if(aplug != null && aplug.onoff && aplug.temp >= AirPlug.AIRPLUG_TEMPER_LOW && aplug.temp < AirPlug.AIRPLUG_TEMPER_MAX)
		{
			 if (MyUtils.isFastDoubleClick())
		    {
		    	// The byte cast keeps only the low 8 bits, which holds any temperature from 0 to
		    	// 127 unchanged.
		    	int ret = aplug.SaAirCtrlTemp(getBaseContext(), (byte) (aplug.temp+1));
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.temp += 1;
		  		refreshController();
		    }
	    }
	}
    
	@OnClick(R.id.rel_v3_con1_temper_down)
	public void onClickTemperDown(View v)
	{
		// Lowering is allowed only from one above LOW up to MAX, so the new value never drops
		// below LOW.
		if(aplug != null && aplug.onoff && aplug.temp > AirPlug.AIRPLUG_TEMPER_LOW && aplug.temp <= AirPlug.AIRPLUG_TEMPER_MAX)
		{
			 if (MyUtils.isFastDoubleClick())
		    {
		    	int ret = aplug.SaAirCtrlTemp(getBaseContext(), (byte) (aplug.temp-1));
		  		if(ret != 0)
		  		{
		  			CLib.showRSErro(getBaseContext(), ret);
		  		}
		  		aplug.temp -= 1;
		  		refreshController();
		    }
		}
	}
    
    @OnClick(R.id.rel_v3_con1_power)
	public void onClickPower(View v)
	{
		if(aplug != null)
		{
	  		// Sends the opposite of the current power state. Unlike the other controls, it changes
	  		// no local field, so the screen updates only when a later callback makes
	  		// refreshAirPlug re-read the device.
	  		int ret = aplug.SaAirCtrlPower(getBaseContext(), !aplug.onoff);
	  		if(ret != 0)
	  		{
	  			CLib.showRSErro(getBaseContext(), ret);
	  		}
		}
	}

	@OnClick(R.id.rel_v3_con1_mode)
	public void onClickMode(View v)
	{
		if(aplug != null && aplug.onoff)
		{
		    if (MyUtils.isFastDoubleClick())
		    {
				showChooseModeDialog();
				
		    }
		}
	}
    
	@OnClick(R.id.rel_v3_con1_intell)
	public void onClickIntell(View v)
	{
		if(aplug != null && aplug.onoff)
		{
		    MyUtils.isFastDoubleClick();
		}
		// The toast shows on every click, even when no plug is found or the plug is off.
		AlertToast.showAlert(getBaseContext(), "你点击“智能”");
	}
	@OnClick(R.id.rel_v3_con2_wind)
	public void onClickWind(View v)
	{
		if(aplug != null && aplug.onoff)
		{
		    if (MyUtils.isFastDoubleClick())
		    {
		    	showChooseWindDialog();
		    }
		}
	}
	@OnClick(R.id.rel_v3_con2_windto)
	public void onClickWindTo(View v)
	{
		if(aplug != null && aplug.onoff)
		{
		    if (MyUtils.isFastDoubleClick())
		    {
		    	showChooseWindToDialog();
		    }
		}
	}
	@OnClick(R.id.rel_v3_con2_timer)
	public void onClickTimer(View v)
	{
	    // Opens the timer list for the same handle under the "handle" key, which is the key
	    // onCreate reads.
	    Intent intentToTimer = new Intent(this, SmartSocketTimerListActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putInt("handle", handle);
	    intentToTimer.putExtras(bundle);
	    startActivity(intentToTimer);
	}
    
    private void showChooseModeDialog() 
    {
    	String[] items = new String[5];
		
		items[0] = getString(R.string.v3_mode_auto);
		items[1] = getString(R.string.v3_mode_cool);
		items[2] = getString(R.string.v3_mode_weet);
		items[3] = getString(R.string.v3_mode_wind);
		items[4] = getString(R.string.v3_mode_heat);
		
		int mode_index = aplug.mode;
		// An out-of-range stored mode preselects the first item (auto) instead of passing a bad
		// index to the dialog.
		if(mode_index < 0 || mode_index > 4) mode_index = 0;

	    new CustomDialog(this).setTitle(getString(R.string.appli_mode_title)).setCancelable(true).
	    setSingleChoiceItems(items, mode_index, new CustomDialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
			{
				if(aplug != null && MyUtils.isFastDoubleClick())
		    {
		    	// which is the clicked row index 0 to 4 and is sent as the mode number unchanged.
		    	// The dialog closes even when the double-click check blocks the command.
		    	int ret = aplug.SaAirCtrlMode(getBaseContext(), (byte) which);
        		if(ret != 0)
        		{
        			CLib.showRSErro(getBaseContext(), ret);
        		}
        		aplug.mode = which;
	           	refreshController();
		    }
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
    }
    
    private void showChooseWindDialog() 
    {
		String[] items = new String[4];
			
		items[0] = getString(R.string.v3_wind_auto);
		items[1] = getString(R.string.v3_wind_hi);
		items[2] = getString(R.string.v3_wind_mid);
		items[3] = getString(R.string.v3_wind_low);
		
		int wind_index = aplug.wind;
		// Wind values outside 0 to 3 preselect auto.
		if(wind_index < 0 || wind_index > 3) wind_index = 0;

	    new CustomDialog(this).setTitle(getString(R.string.appli_wind_title)).setCancelable(true).
	    setSingleChoiceItems(items, wind_index, new CustomDialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(CustomDialogInterface dialog, int which, CharSequence item) 
			{
				if(aplug != null && MyUtils.isFastDoubleClick())
			  		{
				    	int ret = aplug.SaAirCtrlWind(getBaseContext(), (byte) which);
		        		if(ret != 0)
		        		{
		        			CLib.showRSErro(getBaseContext(), ret);
		        		}
		        		aplug.wind = which;
		        		refreshController();
			  		}
					dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
    }
    
    /**
     * No dialog is shown: the method flips the wind direction straight away, 0 becoming 1 and any
     * other value becoming 0, and repaints whatever the command returns.
     */
    private void showChooseWindToDialog() 
    {
    	if(aplug != null && aplug.onoff)
    	{
    		int winto = aplug.wind_direct==0?1:0;
	    	int ret = aplug.SaAirCtrlWindDirect(getBaseContext(), (byte) winto);
    		if(ret != 0)
    		{
    			CLib.showRSErro(getBaseContext(), ret);
    		}
    		aplug.wind_direct = winto;
    		refreshController();
       	}
    }
    
    

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no)
	{
		// The base class handles the event first; the switch below only adds screen updates and
		// toasts.
		super.CallbackHandler(event, obj_handle, err_no);
		System.out.println("-----controller event: " + event);
		switch (event)
		{
			// Event 4 reloads the device in the same way as SAE_INFO_MODIFY. Event 30 only
			// repaints the temperatures and timer line, not the mode or wind indicators.
			case 4:
				refreshAirPlug();
			break;
			case 30:
				setAttribute();
			break;
			case AirPlug.SAE_INFO_MODIFY:
				refreshAirPlug();
			break;
			case AirPlug.SAE_AIR_CTRL_OK:
			case AirPlug.SAE_CTRL_LED_OK:
				AlertToast.showAlert(getBaseContext(), "控制成功！");
			break;
			case AirPlug.SAE_AIR_CTRL_FAILED:
			case AirPlug.SAE_CTRL_LED_FAILED:
				AlertToast.showAlert(getBaseContext(), "抱歉，控制失败！");
			break;
			case AirPlug.SAE_SET_NICK_NAME_FAILED:
				AlertToast.showAlert(getBaseContext(), "抱歉，密码设置失败！");
			break;
			case AirPlug.SAE_SET_NICK_NAME_OK:
				AlertToast.showAlert(getBaseContext(), "密码设置成功！");
			break;
			// The edit screen receives the callback's obj_handle under "dev_handle", a different
			// key from the "handle" used elsewhere on this screen.
			case AirPlug.SAE_AIR_CTRL_NOT_MATCH:
				Intent intentToEditInfo = new Intent(this, SmartSocketEditInfoActivity.class);
		        intentToEditInfo.putExtra("dev_handle", obj_handle);
		        startActivity(intentToEditInfo);
		        AlertToast.showAlert(getBaseContext(), "未匹配，请先匹配该壁挂宝！");
			break;
		}

		
	}
	
	/**
	 * Background loop for the auto-wind animation. It never touches views itself and only posts
	 * messages to myMessageHandler. The loop exits after setStop(true) once the current sleep
	 * ends.
	 */
	public class TimeOutThread extends Thread
	{
		private int time;
		private boolean stop = false;
		public void setStop(boolean stop)
		{
			this.stop = stop;
		}

		public boolean getStop()
		{
			return this.stop;
		}
		public void setTime(int time)
		{
			this.time = time;
		}

		public int getTime()
		{
			return this.time;
		}

		public TimeOutThread()
		{
			time = 0;
		}

		public TimeOutThread(int time)
		{
			this.time = time;
		}	

		/**
		 * Each pass posts the current frame and then waits one second. setStop(true) is seen at
		 * the next loop check, so one more frame may still be posted after stopping.
		 */
		public void run()
		{
			while (!this.stop)
			{
				try
				{
					Message msg = new Message();
					msg.what = MSGWHAT_DEADTIME;
					msg.arg1 = time;
					myMessageHandler.sendMessage(msg);
						
					Thread.sleep(1000);
				} 
				catch (InterruptedException e)
				{
					// Restores the interrupt flag. The loop does not exit on interrupt and keeps
					// running until stop is set.
					Thread.currentThread().interrupt();
				}
				// The frame index cycles 0, 1, 2, 0; starting from 0 it posts 0, then 1, then 2,
				// matching the low, mid and high cases in the handler.
				time = ++time%3 ;
			}
		}
	}
}
