/*
 * Shows the timers of a smart socket found by a device handle, and lets the user toggle, edit, add
 * or delete them. Each onStart and each library event 4 call getAndRefreshDev. That method looks
 * the device up, chooses between the list and a no-content message, and when timers exist copies
 * them into mData through getTimerList. TimerListAdapter binds rows from mData, but its listeners
 * act on airPlugTimerDetails at the same position, so both must come from one refresh. A toggle
 * marks its timer in currentHandleTimerId until the modify-result events in CallbackHandler clear
 * it, and getView leaves that row's checkbox and colors alone meanwhile.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.AirPlugTimerDetail;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.TimeUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartSocketTimerListActivity extends BaseActivity implements OnClickListener {

	/**
	 * Sentinel for currentHandleTimerId meaning no toggle is waiting for its result; it works only
	 * while no real timer has id -1.
	 */
	private static final int DEFAULT_ERR_ID = -1;
	@ViewInject(R.id.lv_timer_list)
	ListView lv_timer_list;
	@ViewInject(R.id.tv_next_timer_name)
	TextView tv_next_timer_name;
	@ViewInject(R.id.tv_next_timer_infor)
	TextView tv_next_timer_infor;
	@ViewInject(R.id.rel_no_content)
	RelativeLayout rlNoContent;
	@ViewInject(R.id.txt_no_content)
	TextView tvNoContent;

	private TimerListAdapter myTimerAdapter;
	private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Device handle from the launching intent, 0 if the key is missing; it is used for
	 * CLib.DevLookup and the login checks, and is passed on to SmartSocketAddTimerActivity.
	 */
	private int handle;
	private AirPlug airPlug;
	/**
	 * Replaced from airPlug.timers on each refresh; rows index into it by list position, and the
	 * checkbox listener writes enable straight into its elements before sending them to the
	 * library.
	 */
	private AirPlugTimerDetail[] airPlugTimerDetails;
	/**
	 * Id of the timer whose enable switch was just toggled, or DEFAULT_ERR_ID when none is
	 * pending.
	 */
	private int currentHandleTimerId = DEFAULT_ERR_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer_list);
		setTitle(getString(R.string.air_timer));
		Bundle receiveBundle = getIntent().getExtras();
		// Calling finish() inside onCreate means onStart, and so getAndRefreshDev, does not run
		// for this instance.
		if(receiveBundle == null) {
			AlertToast.showAlert(this, getString(R.string.error_param) + "---> bundle==null");
			finish();

		}else {
			handle = receiveBundle.getInt("handle", 0);
			initClick();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing here rather than only in onCreate reloads the list each time the screen
		// becomes visible again, for example after returning from SmartSocketAddTimerActivity.
		getAndRefreshDev();
	}

	private void initClick() {
		// The title add button and the empty-state layout share this activity's onClick, so
		// tapping the no-content message also opens the add screen.
		addTitleButton(R.drawable.controls_com_add_button_selector, this);
		rlNoContent.setOnClickListener(this);		
	}

	/**
	 * 更新智能插座定时信息
	 */
	private void getAndRefreshDev(){
		// The device is looked up anew on every call, so a handle that no longer resolves, or a
		// device without airPlug data, closes the screen with an error toast.
		DevInfo dev = CLib.DevLookup(handle);
		String errInfo = getString(R.string.error_param);
		if(dev == null) {
			AlertToast.showAlert(this, errInfo + "---> devinfo==null");
			finish();
			return;
		}
		airPlug = dev.airPlug;
		if(airPlug == null) {
			AlertToast.showAlert(this, errInfo + "---> airPlug==null");
			finish();
			return;
		}
		airPlugTimerDetails = airPlug.timers;
		// If there are any timers they are listed, even for an offline device. A null or empty
		// array shows the offline text when the device is offline and the no-timer text otherwise.
		// In both empty cases the method returns before getTimerList, so mData and the adapter
		// keep their previous rows.
		if(airPlugTimerDetails != null && airPlugTimerDetails.length > 0){
			rlNoContent.setVisibility(View.GONE);
			lv_timer_list.setVisibility(View.VISIBLE);
		}else{
			if (!dev.is_online){
				lv_timer_list.setVisibility(View.GONE);
				rlNoContent.setVisibility(View.VISIBLE);
				tvNoContent.setText(getString(R.string.sys_dev_offline));
				return;
			}else{									
				if(airPlugTimerDetails == null || airPlugTimerDetails.length <= 0){
					lv_timer_list.setVisibility(View.GONE);
					rlNoContent.setVisibility(View.VISIBLE);
					tvNoContent.setText(getString(R.string.air_timer_no_content));
					return;
				}				
			}
		}
		getTimerList();
	}

	protected void getTimerList() {
		// The adapter is created and attached once and then reused; later refreshes only replace
		// mData and notify it.
		if(myTimerAdapter == null){
			myTimerAdapter = new TimerListAdapter(this);
			lv_timer_list.setAdapter(myTimerAdapter);
		}
		// Clearing first keeps repeated refreshes from appending duplicates; maps are added in
		// array order, so row i matches airPlugTimerDetails[i].
		mData.clear();
		int time_len = airPlugTimerDetails.length;
		Map<String, Object> map;
		for(int i= 0; i< time_len;i++){
			map = new HashMap<String, Object>();
			map.put("hour", airPlugTimerDetails[i].hour);
			map.put("minute", airPlugTimerDetails[i].minute);
			map.put("week", airPlugTimerDetails[i].week);
			map.put("enable", airPlugTimerDetails[i].enable);
			map.put("onoff", airPlugTimerDetails[i].onoff);
			map.put("id", airPlugTimerDetails[i].id);
			mData.add(map);
		}
		myTimerAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds one row's views, filled by ViewUtils.inject from the annotated ids and stored as the
	 * row's tag so a recycled row skips the lookup.
	 */
	public class ViewHolder{
		@ViewInject(R.id.rl_list_bar)
		RelativeLayout bar;
		@ViewInject(R.id.text_main_title)
		TextView tvbeginTime;
		@ViewInject(R.id.text_sub_title)
		TextView tvAction;
		@ViewInject(R.id.text_sub_title2)
		TextView week;
		@ViewInject(R.id.check_box)
		CheckBox enable;
	}

	private class TimerListAdapter extends BaseAdapter{
		private final LayoutInflater mInflater;
		private final Context mContext;

		private TimerListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mData==null? 0 : mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the item id, so ids do not follow a timer across refreshes.
			return i;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			View view = convertView;
			if(view == null){
				view = mInflater.inflate(R.layout.liststyle_smart_socket_timer_item, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, mContext);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}

			// The fields are joined without padding, so hour 7 and minute 5 display as "7:5".
			holder.tvbeginTime.setText(mData.get(position).get("hour") + ":" + mData.get(position).get("minute"));
			// These casts rely on getTimerList having boxed onoff and enable as Boolean, and week
			// and id as Integer; any other boxed type would throw ClassCastException here.
			if((boolean)mData.get(position).get("onoff")) {
				holder.tvAction.setText(getString(R.string.open_air_condition));
			}else{
				holder.tvAction.setText(getString(R.string.close_air_condition));
			}

			holder.week.setText(TimeUtils.getWeek((int)mData.get(position).get("week"), getBaseContext()));

			//防止正在stop或start的一個定時器刷新時閃爍
			if((int)mData.get(position).get("id") != currentHandleTimerId){
				holder.enable.setChecked((boolean)(mData.get(position).get("enable")));
				setTextColor(holder, airPlugTimerDetails[position]);
			}
			// Listeners are set on every bind because a recycled view still carries the listeners
			// of its previous position.
			addClickListener(holder, position);
			addLongClickListener(holder, position);

			return view;
		}

		/**
		 * Tapping the row body, once DevInfo.checkLoginType passes, opens
		 * SmartSocketAddTimerActivity with action 2 and the timer's id, whereas the title button
		 * sends action 1 with no id.
		 */
		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(DevInfo.checkLoginType(handle,SmartSocketTimerListActivity.this , getBaseContext())){						
						Intent itenteToAddTimer = new Intent(SmartSocketTimerListActivity.this, SmartSocketAddTimerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("action", 2);
						bundle.putInt("id", airPlugTimerDetails[position].id);
						bundle.putInt("handle", handle);
						itenteToAddTimer.putExtras(bundle);
						startActivity(itenteToAddTimer);
					}
				}
			});

			holder.enable.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(DevInfo.checkLoginType(handle,
							SmartSocketTimerListActivity.this, getBaseContext())) {
						// The new state is written into the shared timer object and shown at once,
						// before the library call; a non-zero return from SaAirModifyTimer only
						// raises a failure toast.
						airPlugTimerDetails[position].enable = holder.enable.isChecked();
						// Set before SaAirModifyTimer so that any rebind in the meantime skips
						// this row until CallbackHandler resets the id.
						currentHandleTimerId = airPlugTimerDetails[position].id;
						setTextColor(holder, airPlugTimerDetails[position]);
						int rec = airPlug.SaAirModifyTimer(airPlugTimerDetails[position]);
						if(rec != 0) {
							AlertToast.showAlert(SmartSocketTimerListActivity.this, getString(R.string.common_fail));
						}
					}
				}
			});
		}

		private void addLongClickListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnLongClickListener(new OnLongClickListener() {								
				@Override
				public boolean onLongClick(View v) {

					if(DevInfo.checkLoginType(handle,
							SmartSocketTimerListActivity.this, getBaseContext())){
						List<CharSequence> listString = new ArrayList<CharSequence>();
						listString.add(getString(R.string.plug_time_del));

						// The dialog offers a single item, which fills the array of size 1
						// exactly; the dialog is dismissed after any choice.
						new CustomDialog(SmartSocketTimerListActivity.this).setTitle(getString(R.string.title_control)).
						setCancelable(true).setItems(listString.toArray(new CharSequence[1]), 							
								new CustomDialogInterface.OnClickListener() {
							@Override
							public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
								if(item.equals(getString(R.string.plug_time_add))){
									Intent it = new Intent(SmartSocketTimerListActivity.this, SmartSocketAddTimerActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("handle", handle);
									bundle.putInt("action", 1);
									bundle.putInt("id", airPlugTimerDetails[position].id);
									it.putExtras(bundle);
									startActivity(it);
								}else if(item.equals(getString(R.string.plug_time_del))){
									// Only the low 8 bits of the id are sent, so id 300 goes out
									// as 300 & 0xFF = 44, and ids from 128 to 255 become negative
									// byte values.
									byte id = (byte) (airPlugTimerDetails[position].id & 0xFF);
									// A return of 0 counts as success; the list is not rebuilt
									// here and changes only when a later refresh runs.
									int rec = airPlug.SaAirDeleteTimer(id);
									if(rec== 0) {
										AlertToast.showAlert(SmartSocketTimerListActivity.this, getString(R.string.common_success));
									}else {
										AlertToast.showAlert(SmartSocketTimerListActivity.this, getString(R.string.common_fail));
									}
								}
								dialog.dismiss();
							}
						}).show();
					}
					// Returning true consumes the long press, so the row's click listener does not
					// also fire and open the edit screen.
					return true;
				}
			});

		}

	}


	/**
	 * Enabled timers get the main color for the time and dark for the week, with green or orange
	 * for the action depending on onoff. Disabled timers are drawn all in read_gray, and a null
	 * argument returns without changes.
	 */
	@SuppressLint("ResourceAsColor")
	private void setTextColor(ViewHolder vHolder, AirPlugTimerDetail timerDetail) {
		if(vHolder == null || timerDetail == null){
			return;
		}

		if(timerDetail.enable) {
			vHolder.tvbeginTime.setTextColor(getResources().getColor(R.color.main_color));
			vHolder.week.setTextColor(getResources().getColor(R.color.dark));
			if(timerDetail.onoff) {
				vHolder.tvAction.setTextColor(getResources().getColor(R.color.green));
			} else {
				vHolder.tvAction.setTextColor(getResources().getColor(R.color.orange));
			}
		}else{
			vHolder.tvbeginTime.setTextColor(getResources().getColor(R.color.read_gray));
			vHolder.tvAction.setTextColor(getResources().getColor(R.color.read_gray));
			vHolder.week.setTextColor(getResources().getColor(R.color.read_gray));
		}
	}

	/**
	 * Event 4 reloads the device and list. Events 1203 and 1250 (the change done or failed) clear
	 * the pending timer id so the next bind redraws that row normally.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no){
		// obj_handle is printed as eight hex digits, so 255 appears as 0x000000ff.
		Log.CLib.i(String.format("Recv message, event=%d, obj_handle= 0x%08x, callback_handle=%d",
				event, obj_handle,err_no));
		super.CallbackHandler(event, obj_handle, err_no);
		Log.Annotation.e("Recv a mesage, event = "+event);
		switch(event) {
		case 4:
			getAndRefreshDev();
			break;
		case AirPlug.SAE_MODIFY_TIMER_OK:
		case AirPlug.SAE_MODIFY_TIMER_FAILED:
			currentHandleTimerId = DEFAULT_ERR_ID;
			break;
		default:
			break;
		}
	}

	/**
	 * Handles both the title add button and the empty-state layout; once DevInfo.checkLoginType
	 * passes, it opens SmartSocketAddTimerActivity with action 1 and no timer id.
	 */
	@Override
	public void onClick(View v) {
		if(DevInfo.checkLoginType(handle,
				this, getBaseContext())){
			Intent it = new Intent(SmartSocketTimerListActivity.this, SmartSocketAddTimerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("handle", handle);
			bundle.putInt("action", 1);
			it.putExtras(bundle);
			startActivity(it);
		}
	}

}
