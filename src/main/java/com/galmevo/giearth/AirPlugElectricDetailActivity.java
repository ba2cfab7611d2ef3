/*
 * Shows one month's peak and valley electricity use and cost for the air plug found by the handle
 * in the intent, and lets the user edit both tariff periods and both prices. onCreate reads handle
 * and position, then get_electric_info looks up the DevInfo and its AirPlug, and init_view fills
 * the text views for month index position. Each edit dialog writes the new values into aplug and
 * sends them to the device through CLib. CallbackHandler reloads the screen on info-change events
 * and on failed edits, so the labels fall back to the device's values. While dev or aplug is null,
 * the screen stays unfilled and edits are ignored.
 */
package com.galmevo.giearth;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class AirPlugElectricDetailActivity extends BaseActivity {
	@ViewInject(R.id.electric_total_money)
	TextView total_money;
	@ViewInject(R.id.text_month)
	TextView month;
	@ViewInject(R.id.electric_low_time)
	TextView low_time;
	@ViewInject(R.id.electric_low_num)
	TextView low_num;
	@ViewInject(R.id.electric_low_price)
	TextView low_price;
	@ViewInject(R.id.electric_low_money)
	TextView low_money;
	@ViewInject(R.id.electric_hight_time)
	TextView hight_time;
	@ViewInject(R.id.electric_hight_num)
	TextView hight_num;
	@ViewInject(R.id.electric_hight_price)
	TextView hight_price;
	@ViewInject(R.id.electric_hight_money)
	TextView hight_money;

	@ViewInject(R.id.relativeLayout_title)
	private RelativeLayout rel_banner_bg;
	
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;
	
	DevInfo dev;
	private AirPlug aplug;
	int position;
	int handle;
	private Bundle Extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electric_detail);
		setTitleVisibility(true);
		setTitle(getString(R.string.v3_electric_detail));
		
		// With no extras, handle and position stay 0, so the lookup uses handle 0 and the first
		// month is shown.
		Extras = getIntent().getExtras();
		if(Extras != null){
			handle = Extras.getInt("handle", 0);
			position = Extras.getInt("position", 0);
		}
		
		// This runs before onResume, so dev is already set when the banner is first drawn.
		get_electric_info();
	}	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(dev != null)
		{
			// The banner needs dev's serial and vendor, so it is skipped until a lookup has
			// succeeded.
			initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@OnClick(R.id.electric_hight_time)
	protected void set_hight_time(View view) {	
		set_time(view.getId());	
	}
	@OnClick(R.id.electric_low_time)
	protected void set_low_time(View view) {	
		set_time(view.getId());	
	}
	@OnClick(R.id.electric_hight_price)
	protected void set_hight_price(View view) {	
		set_price(view.getId());	
	}
	@OnClick(R.id.electric_low_price)
	protected void set_low_price(View view) {	
		set_price(view.getId());	
	}
	
	public void set_time(int id){
		// Without the plug's data there is nothing to edit.
		if(aplug == null)
			return;
		View layout = this.getLayoutInflater().inflate(R.layout.air_plug_set_time, null);
		final TextView begin_hour = (TextView)layout.findViewById(R.id.et_begin_hour);
		final TextView begin_min = (TextView)layout.findViewById(R.id.et_begin_min);
		final TextView end_hour = (TextView)layout.findViewById(R.id.et_end_hour);
		final TextView end_min = (TextView)layout.findViewById(R.id.et_end_min);
		int begin_minute;
		int last_minute;
		String title = "";
		if(id == R.id.electric_hight_time){
			title = getString(R.string.v3_electric_hight_time);
			begin_minute = aplug.peak_begin_minute;
			last_minute = aplug.peak_last_minute;
		}
		else{
			title = getString(R.string.v3_electric_low_time);
			begin_minute = aplug.valley_begin_minute;
			last_minute = aplug.valley_last_minute;
		}

		// The end is begin plus length. For example, begin 1320 and length 600 give begin 22:00
		// and end hour 1920/60 = 32, with minute 1920%60 = 0 shown as "00".
		int begin_h = begin_minute / 60;
		int end_h = (last_minute + begin_minute) / 60;
		int min = begin_minute % 60;
		String begin_min_str="";
		String end_min_str="";
		if(min >= 10)
			begin_min_str = min+"";
		else
			begin_min_str = "0"+min;
		
		min = (begin_minute + last_minute) % 60;
		if(min >= 10)
			end_min_str = min+"";
		else
			end_min_str = "0"+min;

		// Hours past midnight fold back into 0..23, so 32 becomes 8 and the dialog shows 22:00 to
		// 08:00.
		if(begin_h >= 24)
			begin_h = begin_h - 24;
		if(end_h >= 24)
			end_h = end_h - 24;	
		begin_hour.setText(begin_h+"");
		begin_min.setText(begin_min_str);
		end_hour.setText(end_h+"");
		end_min.setText(end_min_str);
		
		new CustomDialog(this).setTitle(title).setView(layout)
		.setPositiveButton(getString(R.string.common_ok), 
				new CustomDialogInterface.OnClickListener() {		
			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				// Empty fields are rejected here so that parseInt below never sees an empty
				// string.
				if(begin_hour.getText().toString().isEmpty() || begin_min.getText().toString().isEmpty()
						|| end_hour.getText().toString().isEmpty() || end_min.getText().toString().isEmpty()){
					AlertToast.showAlert(AirPlugElectricDetailActivity.this, getString(R.string.v3_electric_time_null));
					return;
				}
				int begin_h = Integer.parseInt(begin_hour.getText().toString());
				int begin_m = Integer.parseInt(begin_min.getText().toString());
				int end_h = Integer.parseInt(end_hour.getText().toString());
				int end_m = Integer.parseInt(end_min.getText().toString());
				if(begin_h > 23 || end_h > 23){
					AlertToast.showAlert(AirPlugElectricDetailActivity.this, getString(R.string.v3_electric_hour_err));
					return;
				}
				if(begin_m > 59 || end_m > 59){
					AlertToast.showAlert(AirPlugElectricDetailActivity.this, getString(R.string.v3_electric_min_err));
					return;
				}
				// Minutes since midnight, for example 22:00 = 1320 and 08:00 = 480. That pair
				// wraps to 480 - 1320 + 1440 = 600 minutes. Equal begin and end give 1440, a full
				// day, which leaves the other period 0 minutes.
				int bg_minute = begin_h * 60 + begin_m;
				int end_minute = end_h * 60 + end_m;
				int ls_minute;
				// a period ending before it begins wraps past midnight (1440 minutes per day)
				if(end_minute > bg_minute)
					ls_minute = end_minute - bg_minute;
				else
					ls_minute = end_minute - bg_minute + 1440; 	
				// the other period takes the rest of the day
				if(id == R.id.electric_hight_time){
					aplug.peak_begin_minute = bg_minute;
					aplug.peak_last_minute = ls_minute;
					// Only the edited period is stored in aplug. The other period is sent to the
					// device only: it begins at end_minute and lasts 1440 - 600 = 840 minutes in
					// the example.
					CLib.ClSaAirSetPeakTime(handle, (short)bg_minute, (short)ls_minute);
					CLib.ClSaAirSetValleyTime(handle, (short)end_minute, (short)(1440-ls_minute));
					System.out.println("bg:"+bg_minute+",ls:"+ls_minute);
				}
				else{
					aplug.valley_begin_minute = bg_minute;
					aplug.valley_last_minute = ls_minute;
					// Only this call's result is kept, and it is only printed.
					int ret = CLib.ClSaAirSetValleyTime(handle, (short)bg_minute, (short)ls_minute);
					CLib.ClSaAirSetPeakTime(handle, (short)end_minute, (short)(1440-ls_minute));
					System.out.println("bg:"+bg_minute+",ls:"+ls_minute+",ret:"+ret);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	/**
	 * Prices are kept as integer hundredths, so a stored 56 is shown as 0.56 in the field.
	 */
	public void set_price(int id){
		if(aplug == null)
			return;
		String title;
		final EditText edit_price  = new EditText(this);
		edit_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		edit_price.setHint(getString(R.string.v3_electric_price_tip));
		if(id == R.id.electric_hight_price){
			title = getString(R.string.v3_electric_hight_price);
			edit_price.setText((aplug.peak_price/100f)+"");
		}
		else{
			title = getString(R.string.v3_electric_low_price);
			edit_price.setText((aplug.valley_price/100f)+"");
		}
		new CustomDialog(this).setTitle(title).setView(edit_price)
		.setPositiveButton(getString(R.string.common_ok), 
				new CustomDialogInterface.OnClickListener() {		
			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				// The label uses the text exactly as typed, so "0.5" is shown as typed, not as
				// "0.50".
				String str_price = getString(R.string.v3_electric_price).replace("X", edit_price.getText().toString());
				// For example, 0.56 becomes 56.0. The (int) cast below drops any fraction of a
				// hundredth. A field with no number (empty or only a point) is asked for again.
				float price;
				try {
					price = (float) (Double.parseDouble(edit_price.getText().toString())*100);
				} catch (NumberFormatException e) {
					AlertToast.showAlert(AirPlugElectricDetailActivity.this, getString(R.string.v3_electric_price_tip));
					return;
				}
				// The limit is in hundredths, so any price above 20.00 is refused.
				if(price > 2000f){
					AlertToast.showAlert(AirPlugElectricDetailActivity.this, getString(R.string.v3_electric_price_err));
					return;
				}
				if(id == R.id.electric_hight_price){
					// The label changes at once. If the device later reports
					// SAE_MODIFY_PRICE_FAILED, get_electric_info redraws it from the device.
					hight_price.setText(str_price);
					aplug.peak_price = (int) price;
					CLib.ClSaAirSetPeakPrice(handle, aplug.peak_price);
				}
				else
				{
					low_price.setText(str_price);
					aplug.valley_price= (int) price;
					CLib.ClSaAirSetValleyPrice(handle, aplug.valley_price);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.common_cancle), null).show();
	}
	
	/**
	 * If the lookup fails, the early return keeps the previous dev, aplug and labels. A device
	 * without plug data leaves aplug null, which turns off both edit dialogs.
	 */
	public void get_electric_info(){
		dev = CLib.DevLookup(handle);
		if (dev == null)
			return;
		aplug = dev.airPlug;
		if(aplug == null){
			System.out.println("nul~~~~~~~~~~~~~");
		}else{
			init_view();
		}
		
	}
	/**
	 * Usage values are divided by 100 in integers and then by 10f for display. For example, 12345
	 * becomes 123 and is shown as 12.3 kWh.
	 */
	public void init_view(){
		int vally_num = aplug.month_valley[position]/100;
		int peak_num = aplug.month_peak[position]/100;
		// position is zero-based, so position 0 is labelled 1.
		month.setText((position+1)+getString(R.string.v3_electric_month));
		// The month total, valley cost and peak cost below all come from AirPlug.get_price for the
		// same month index.
		total_money.setText(aplug.get_price(position, AirPlug.ELECTRIC_TOTAL)+"");
		hight_time.setText(getString(R.string.bind_apply_time)+aplug.get_time_str(true));
		low_time.setText(getString(R.string.bind_apply_time)+aplug.get_time_str(false));
		low_num.setText(getString(R.string.v3_electric_num)+(vally_num/10f)+getString(R.string.plug_kwh));
		hight_num.setText(getString(R.string.v3_electric_num)+(peak_num/10f)+getString(R.string.plug_kwh));
		low_price.setText(getString(R.string.v3_electric_price).replace("X", (aplug.valley_price/100f)+""));
		hight_price.setText(getString(R.string.v3_electric_price).replace("X", (aplug.peak_price/100f)+""));
		low_money.setText(getString(R.string.v3_electric_sum)+aplug.get_price(position, AirPlug.ELECTRIC_VALLEY)+getString(R.string.v3_electric_rmb));
		hight_money.setText(getString(R.string.v3_electric_sum)+aplug.get_price(position, AirPlug.ELECTRIC_PEAK)+getString(R.string.v3_electric_rmb));
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		Log.CLib.i(String.format("Recv Handle message, " +
				"event=%d, obj_handle=0x%08x, callback_handle=%d", event, obj_handle, err_no));
		
		super.CallbackHandler(event, obj_handle, err_no);
		Log.Annotation.e("Recv a Handle  mesage, event = " + event);
		switch(event){
		case 4:
		case AirPlug.SAE_INFO_MODIFY:
			get_electric_info();
			break;
		case 30:
			if(dev != null)
			{
				initEnvInfo(rel_banner_bg, env_lin, handle, MyUtils.FormatSn(dev.sn), dev.vendor_id);
			}
			break;
		case AirPlug.SAE_MODIFY_PRICE_OK:
		case AirPlug.SAE_MODIFY_PERIOD_OK:
			AlertToast.showAlert(this, getString(R.string.common_success));
			break;
		case AirPlug.SAE_MODIFY_PRICE_FAILED:
		case AirPlug.SAE_MODIFY_PERIOD_FAILED:
			AlertToast.showAlert(this, getString(R.string.common_fail));
			get_electric_info();
			break;
		default:
			break;
		}
		
	}
	
}
