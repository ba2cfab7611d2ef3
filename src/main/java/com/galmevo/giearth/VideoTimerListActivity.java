/*
 * Shows and manages the recording timers of one video device, identified by the integer handle
 * passed in the intent. getTimerList fetches the device's video info through CLib and copies its
 * timer array into timeList. From that it sets the recording switch, the status subtitle and a
 * fresh list adapter; the adapter, its row listeners and the add button all read the shared array.
 * Adding and editing open VideoAddTimerActivity with an action code, while enabling, disabling and
 * deleting call CLib directly. The list loads on create and reloads whenever CallbackHandler
 * receives event 205 or 207.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Timer;
import com.ixnezo.clib.VideoInfo;
import com.ixnezo.clib.VrtItem;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoTimerListActivity extends BaseActivity
{
    @ViewInject(R.id.rec_status)
    RelativeLayout rec_status;
    
    @ViewInject(R.id.lv_timer_list)
    ListView lv_timer_list;
    
    @ViewInject(R.id.check_box)
    CheckBox timer_switch;
    
    @ViewInject(R.id.timer_tip_title)
    TextView timer_tip_title;
    
    @ViewInject(R.id.timer_sub_title)
    TextView timer_sub_title;
    /**
     * Whether the title bar is shown; defaults to true and is overridden by the optional ShowTitle
     * extra.
     */
    private boolean ShowTitle = true;
    /**
     * Copy of the device's record_enable flag, refreshed by getTimerList and used to pick the
     * header text and the off subtitle.
     */
    private boolean open_vrt = true;
    private Bundle Extras;
    /**
     * Device handle from the handle extra, 0 when the extra is absent; every CLib call in this
     * class passes it.
     */
    int slave_handle;
    VideoInfo video_timer_infor = new VideoInfo();
    /**
     * Timers from the last successful getTimerList, null before then. The adapter, its listeners
     * and the add button all index into it, and getTimerList installs a new adapter each time it
     * replaces the array.
     */
    VrtItem timeList[];
    private TimerListAdapter myTimerAdapter;

    /**
     * Sends the checkbox state after the tap to the device; CLib returns 0 on success, and any
     * other value is reported as failure.
     */
    @OnClick(R.id.check_box)
    protected void switchTimer(View v) 
    {
    	boolean t_switch = timer_switch.isChecked();
    	int rec = CLib.ClVideoRecTimerTurn(slave_handle, t_switch);
		if (rec == 0) {
			AlertToast.showAlert(this, getString(R.string.common_success));
		} else {
			AlertToast.showAlert(this, getString(R.string.common_fail));
		}
    }
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.plug_timer_list);
        // Hidden first, then set again below once the ShowTitle extra has been read.
        this.setTitleVisibility(false);

        Extras = getIntent().getExtras();
        if ( null != Extras ) {
            ShowTitle  = Extras.getBoolean("ShowTitle",true);
        }
        this.setTitleVisibility(ShowTitle);
        this.setTitle(getString(R.string.more_timer_manage));

        rec_status.setVisibility(View.VISIBLE);
        slave_handle = this.getIntent().getIntExtra("handle",0);
        addTitleButton(R.drawable.controls_com_add_button_selector, new View.OnClickListener(){
            public void onClick(View v) {
            	// Refuses to add once the count reaches the configured maximum, e.g. with a limit
            	// of 8 and 8 timers the full toast appears. A null list means nothing has loaded
            	// yet, so adding is allowed.
            	if(null != timeList && timeList.length >= ConfigUtils.getCLibInfo().limit.max_record_timer)
                {
                	AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.timer_full));
                }
                else{
                	Intent it = new Intent(VideoTimerListActivity.this, VideoAddTimerActivity.class);
	                Bundle bundle = new Bundle();
	                bundle.putInt("slave_handle", slave_handle);
	                // num tells the editor how many timers already exist, 0 before the first load;
	                // action 1 marks an add and action 2, used for row taps, a modify.
	                bundle.putInt("num", (null == timeList) ? 0 : timeList.length);
	                bundle.putInt("action", 1);// add
	                it.putExtras(bundle);
	                startActivity(it);
               }
            }
        });
        // First load; later reloads come from CallbackHandler.
        getTimerList();
    }
    @Override
    protected void onStart()
    {
        super.onStart();

    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Refreshes all timer state from the device. If CLib returns null, timeList, the switch and
     * the texts keep their previous values, though the assignment still sets video_timer_infor to
     * null.
     */
    protected void getTimerList(){
        if((video_timer_infor = CLib.ClVideoGetInfo(slave_handle, PlugTimer.getZone()))!=null)
        {
        	timeList = video_timer_infor.timer;
        	open_vrt = video_timer_infor.record_enable;
        	int switch_desp_state = video_timer_infor.record_status;
        	String timer_status;
        	timer_switch.setChecked(open_vrt);
        	// Status codes 0 to 4 each pick a message: red for 0, 1 and 2, green for 3 and 4, and
        	// codes 0, 3 and 4 are prefixed with the switch-status label. Any other value leaves
        	// the subtitle unchanged.
        	switch(switch_desp_state){
        		case 0: 
        			{
        				String d = getString(R.string.timer_switch_status) + "<font color='red'>" + getString(R.string.timer_desp_init) + "</font>";
        				timer_sub_title.setText(Html.fromHtml(d));
        				break;
        			}
        		case 1: 
        			{
        				String d = "<font color='red'>" + getString(R.string.timer_desp_notf) + "</font>";
        				timer_sub_title.setText(Html.fromHtml(d));
        				break;
        			}
        		case 2: 
        			{
        				String d = "<font color='red'>" + getString(R.string.timer_desp_err) + "</font>";
        				timer_sub_title.setText(Html.fromHtml(d));
        				break;
        			}
        		case 3: 
        			{
        				String d = getString(R.string.timer_switch_status) + "<font color='#7CFC00'>" + getString(R.string.timer_desp_ready) + "</font>";
        				timer_sub_title.setText(Html.fromHtml(d));
        				break;
        			}
        		case 4: 
        			{
        				String d = getString(R.string.timer_switch_status) + "<font color='#7CFC00'>" + getString(R.string.timer_desp_run) + "</font>";
        				timer_sub_title.setText(Html.fromHtml(d));
        				break;
        			}
        		default:break;
        	}

		   	// Runs after the switch above, so when recording is disabled its off subtitle replaces
		   	// whatever the status code produced.
		   	if(open_vrt){
		   		timer_status = getString(R.string.timer_status_open);
		   	}
		   	else{	
		   		timer_status = getString(R.string.timer_status_close);
				String d1 = getString(R.string.timer_switch_status) + "<font color='red'>" + getString(R.string.plug_off) + "</font>";
		   		timer_sub_title.setText(Html.fromHtml(d1));	   
		   	}
		   	timer_tip_title.setText(timer_status);
		   	
		   	// A new adapter is built on every refresh, so the list redraws from the timeList just
		   	// loaded.
		   	myTimerAdapter = new TimerListAdapter(this);
		   	lv_timer_list.setAdapter(myTimerAdapter);
            // An empty or absent list only adds a toast; the adapter, which then reports zero
            // rows, is still set.
            if(timeList==null || timeList.length == 0)
            {
            	AlertToast.showAlert(this, getString(R.string.timer_null));
            }
	    }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    /**
     * Logs each event and passes it to the base class first, then reloads the list for events 205
     * and 207; all others are ignored here.
     */
    @Override
    public void CallbackHandler(final int event, final int obj_handle, final int err_no)
    {
       	Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d",
                event, obj_handle, err_no));
        super.CallbackHandler(event, obj_handle,err_no);
        Log.Annotation.e("Recv a mesage, event = " + event);
        switch (event)
        {
            case 205:
            case 207:
                //请求定时项
                getTimerList();
                break;
            default:
                break;
        }
    }
    
    /**
     * Turns timeList into rows. It reads the outer field on each call instead of keeping its own
     * copy.
     */
    private class TimerListAdapter extends BaseAdapter {

    	private final Context mContext; 
        private final LayoutInflater mInflater;
        private TimerListAdapter(Context context)
    	{
    		mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
    	
    	@Override
		public int getCount() {
            // Null-safe count: 0 rows before any list has loaded.
            return (timeList == null) ? 0 : timeList.length;
		}
        @Override
		public Object getItem(int i) {
			// Positions come from the ListView and stay below getCount.
			return timeList[i];
		}
        @Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(final int i, View view, ViewGroup viewgroup) 
		{
			ViewHolder holder;
			
			// New rows are inflated and their holder injected and stored as the tag; recycled rows
			// reuse that holder.
			if (view == null)
            {
	            view = mInflater.inflate(R.layout.liststyle_sublist, null);
	            holder = new ViewHolder();

	            //将view注入到holder中
	            ViewUtils.inject(holder, view, mContext);

	            view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
		
		  	holder.title.setText(timeList[i].name);
		   	holder.img.setVisibility(View.GONE);
		   	// The checkbox is set on every bind because a recycled row still shows the previous
		   	// row's state.
		   	Boolean en = timeList[i].enable;
		   	if( en ){
			   	holder.enable.setChecked(true);
		   	}
		   	else{
		   		holder.enable.setChecked(false);
		   	}
		   	
		   	// One-off timers show an absolute date and time taken from location_time; repeating
		   	// timers show weekday text and an hour:minute start.
		   	if(timeList[i].is_once){
		   		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");

		   		// location_time is in seconds; multiplying by the long 1000L gives milliseconds
		   		// without int overflow.
		   		String time_str = sdf.format(new Date(timeList[i].location_time*1000L));
		   		// The pattern holds exactly one space, so index 0 is the date, shown in the week
		   		// field, and index 1 is the H:mm time.
		   		String local_time[] = time_str.split(" ");
		   		holder.time.setText(local_time[1] + getString(R.string.plug_begin) + "    " + getString(R.string.plug_last) + TimeUtils.durationFormat(getBaseContext(),  timeList[i].last, false));
		   		holder.week.setText(local_time[0]);
		   	}
		   	else{
		   		holder.week.setText(TimeUtils.getWeek( timeList[i].week, getBaseContext()));
			   	// %02d pads the minute, so hour 7 and minute 5 give 7:05.
			   	holder.time.setText(String.format("%d:%02d", timeList[i].hour, timeList[i].minute) + getString(R.string.plug_begin) + "    " + getString(R.string.plug_last) + TimeUtils.durationFormat(getBaseContext(),  timeList[i].last, false));
		   	}
		   	
		   	// Listeners are reattached on every bind so a recycled row acts on its current
		   	// position, not the one it was first built for.
		   	addClickListener(holder,i);
		   	addLongClickListener(holder,i);
		   	return view;
		}
		
	   /**
	    * Row tap opens the editor in modify mode; the checkbox toggles the timer in place on the
	    * device.
	    */
	   private void addClickListener(final ViewHolder holder,final int position)
	   {
	           holder.bar.setOnClickListener(new View.OnClickListener(){
		        	@Override
		        	public void onClick(View v)
		        	{
			            // last is a duration in minutes turned into zero-padded HH:MM, e.g. 135
			            // gives hour 2 and minute 15, so the extra is 02:15.
			            int min  = timeList[position].last;
			            int hour = min / 60;
			            min %= 60;
		        		String sHour;
		        		String sMinute;
		        	
		        		if(hour < 10){
		        			sHour = "0" + hour;
		        		}
		        		else{
		        			sHour = hour + "";
		        		}
		        		
		        		if(min < 10){
		        			sMinute = "0" + min;
		        		}
		        		else{
		        			sMinute = min + "";
		        		}
		        		
		                Intent it = new Intent(VideoTimerListActivity.this, VideoAddTimerActivity.class);
		                Bundle bundle = new Bundle();
		                bundle.putInt("slave_handle", slave_handle);
		                bundle.putInt("action", 2);// 2 = modify
		                bundle.putInt("id", timeList[position].id);
		                bundle.putInt("location_time", timeList[position].location_time);
		                bundle.putString("name", timeList[position].name);
		                bundle.putBoolean("enable", timeList[position].enable);
		                bundle.putString("startTime", String.format("%d:%02d", timeList[position].hour, timeList[position].minute));
		                bundle.putString("last", "" + sHour + ":" + sMinute);
		                // Passes the weekday or date text already drawn in the row, so the editor
		                // shows the same description.
		                bundle.putString("despWeek", holder.week.getText().toString());
		                bundle.putBoolean("is_once", timeList[position].is_once);

		                it.putExtras(bundle);
		                startActivity(it);
		        	}});
	            holder.enable.setOnClickListener(new View.OnClickListener(){
		        	@Override
		        	public void onClick(View v)
		        	{
		        		boolean is_on = holder.enable.isChecked();
		        		// Updated before the call because ClVideoRecTimerModify takes the whole
		        		// timer object; on a nonzero result the flag and the checkbox are set back
		        		// to the prior state.
		        		timeList[position].enable = is_on;
		        		int rec = CLib.ClVideoRecTimerModify(slave_handle, timeList[position], Timer.getZone());
		            	if(rec == 0)
		            	{
							AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_success));
						}
		    		    else
		    		    {
		    		    	timeList[position].enable = !is_on;
		    		    	holder.enable.setChecked(!is_on);
		    				AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_fail));
		    		    }
		        		
		        	}});
	        }
	   
	   /**
	    * Long press opens a dialog offering delete; returning true consumes the press so the tap
	    * listener does not also fire.
	    */
	   private void addLongClickListener(final ViewHolder holder,final int position)
	   {
	       holder.bar.setOnLongClickListener(new View.OnLongClickListener(){
	        	@Override
	        	public boolean onLongClick(View v)
	        	{
				   new CustomDialog(VideoTimerListActivity.this)
	                .setTitle("" + timeList[position].name).setCancelable(true)
	                .setItems(new String[]{getString(R.string.plug_time_del)}
	                        , new CustomDialogInterface.OnClickListener(){
	                            @Override
	                            public void onClick(CustomDialogInterface dialog,
	                                    int which,CharSequence item)
	                            {
	                            	int rec;
	                                if (item.equals(getString(R.string.plug_time_add))) {
	                                    Intent it = new Intent(VideoTimerListActivity.this, PlugAddTimerActivity.class);
				                        Bundle bundle = new Bundle();
				                        bundle.putInt("slave_handle", slave_handle);
				                        bundle.putInt("action", 1);// add
				                        it.putExtras(bundle);
				                        startActivity(it);
				    					dialog.dismiss();

	                                } else if (item.equals(getString(R.string.plug_time_del))) {
	    									// Deletes by the timer's id; timeList itself is not
	    									// changed here, and the outcome is only reported by
	    									// toast before the dialog closes.
	    									rec = CLib.ClVideoRecTimerDel(slave_handle, timeList[position].id);
	    					            	if(rec == 0)
	    					            	{
												AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_success));
	    					            	}
	    					    		    else
	    					    		    {
	    					    				AlertToast.showAlert(VideoTimerListActivity.this, getString(R.string.common_fail));
	    					    		    }
	    					            	dialog.dismiss();
	                                }
	                            }
	                        }).show();
	        		return true;
	            }});
	   }
    }
    
    /**
     * Slots filled by ViewUtils.inject from the row layout; one instance lives in each row view's
     * tag.
     */
    public class ViewHolder {
        @ViewInject(R.id.text_main_title)
        TextView title;
        @ViewInject(R.id.text_sub_title)
        TextView time;
        @ViewInject(R.id.text_sub_title2)
        TextView week;
        @ViewInject(R.id.check_box)
        CheckBox enable;
        @ViewInject(R.id.iv_liststyle_icon)
        ImageView img;
        @ViewInject(R.id.rl_list_bar)
        RelativeLayout bar;
    }
}
