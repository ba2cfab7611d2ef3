/*
 * Shows a form for adding or editing one health member on a device and sends the result to the
 * device through CLib. The launch extras supply the device handle and an action: action 2 fills
 * the form from the extras, and action 1 asks an online device for its member list. That list
 * arrives later in CallbackHandler and is kept in members. Saving checks the fields in a fixed
 * order, builds a HealthMemberInfo and passes it to ClMemberConfig. The answer comes back as a
 * callback that either closes the screen with a success toast or leaves it open with a failure
 * toast.
 */
package com.galmevo.giearth;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.HealthMemberInfo;
import com.ixnezo.utils.DecimalTextWatcher;
import com.ixnezo.utils.Log;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextWatcher;

public class HealthMemberAddActivity extends BaseActivity {
	
	@ViewInject(R.id.health_menber_name)
	TextView texv_name;
	@ViewInject(R.id.health_menber_hight)
	TextView texv_hight;
	@ViewInject(R.id.health_menber_weight)
	EditText texv_weight;
	@ViewInject(R.id.health_year)
	TextView texv_year;
	@ViewInject(R.id.health_moth)
	TextView texv_moth;
	@ViewInject(R.id.health_sex)
	RadioGroup group_sex;
	@ViewInject(R.id.menber_head)
	ImageView member_head;
	@ViewInject(R.id.next_menber)
	CheckBox cb_current;
	
	/**
	 * Set only by callback event 1101, so it stays null if the device was offline, not found, or
	 * the action was not 1; the count and name checks on save are then skipped.
	 */
	HealthMemberInfo[] members;
	
	private DevInfo dev;
	private int dev_handle;
	private int action;
	private HealthMemberInfo member;
	private Bundle Extras;
	/**
	 * Stays 0 for a new member; in edit mode it is read from the extras and copied into member.id
	 * on save.
	 */
	private int id = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_add);
		setTitleVisibility(true);
		Extras = getIntent().getExtras();
		// Without extras, dev_handle and action stay 0, no title is set and nothing is loaded or
		// queried.
		if(Extras != null){
			dev_handle = Extras.getInt("handle", 0);
			action = Extras.getInt("action", 0);
			// Any action other than 1 is an edit.
			setTitle((action == 1) ? getString(R.string.health_add_member):getString(R.string.health_edit));
			if(action == 2){
				init_data();
			}
			if(action == 1){
				find_members();
			}
		}
		group_sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.health_man){
					member_head.setImageResource(R.drawable.health_man);
				}else if(checkedId == R.id.health_woman){
					member_head.setImageResource(R.drawable.health_woman);
				}
			}
		});
		// Caps the name length at the name limit from the CLib info.
		texv_name.addTextChangedListener(new EditTextWatcher(ConfigUtils.getCLibInfo().limit.max_belter_user_name_len));
		texv_weight.addTextChangedListener(new DecimalTextWatcher(texv_weight));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * The query result is not returned here; it arrives asynchronously as callback event 1101.
	 */
	public void find_members(){
		dev = CLib.DevLookup(dev_handle);
		if(dev != null){
			if(dev.is_online){
				CLib.ClFamilyListQuery(dev_handle);
			}
		}
	}
	
	/**
	 * Missing int extras default to 0, so an absent sex gives the man choice, and an absent weight
	 * shows "0.0".
	 */
	protected void init_data(){
		id = Extras.getInt("id", 0);
		texv_name.setText(Extras.getString("name"));
		int sex =Extras.getInt("sex", 0);
		if(sex == 0){
			group_sex.check(R.id.health_man);
			member_head.setImageResource(R.drawable.health_man);
		}else{
			group_sex.check(R.id.health_woman);
			member_head.setImageResource(R.drawable.health_woman);
		}
		texv_year.setText(new StringBuilder().append(Extras.getInt("year", 0)).toString());
		texv_moth.setText(new StringBuilder().append(Extras.getInt("moth", 0)).toString());
		texv_hight.setText(new StringBuilder().append(Extras.getInt("hight", 0)).toString());
		// weight is stored in tenths
		texv_weight.setText(new StringBuilder().append(Extras.getInt("weight", 0)/10.0f).toString());
		// Only a value of exactly 1 checks the box.
		cb_current.setChecked(Extras.getInt("current", 0) == 1 ? true:false);
	}
	
	@OnClick(R.id.health_add_save)
	protected void saveMenberInfo(View v){
		String name = texv_name.getText().toString();
		if(name.isEmpty()){
			AlertToast.showAlert(this, this.getString(R.string.health_enter_name));
		}else{
			if(texv_year.getText().toString().isEmpty() || texv_moth.getText().toString().isEmpty()){
				AlertToast.showAlert(this, this.getString(R.string.health_enter_year));
			}else{
				if(texv_hight.getText().toString().isEmpty()){
					AlertToast.showAlert(this, this.getString(R.string.health_enter_hight));
				}else{
					// A lone decimal point is no weight either.
					if(texv_weight.getText().toString().replace(".", "").isEmpty()){
						AlertToast.showAlert(this, this.getString(R.string.health_enter_weight));
					}else{
						member = new HealthMemberInfo();
						member.name = name;
						member.action = action;
						member.bd_month = Integer.parseInt(texv_moth.getText().toString());
						member.bd_year = Integer.parseInt(texv_year.getText().toString());
						member.height = Integer.parseInt(texv_hight.getText().toString());
						// The text is scaled to tenths and the cast drops the rest, e.g. "65.5"
						// becomes 655.
						member.weight = (int)(Float.valueOf(texv_weight.getText().toString()) * 10);
						member.is_current = cb_current.isChecked()? 1:0;
						int group_id = group_sex.getCheckedRadioButtonId();
						// Any checked id other than the man button, including no selection, is
						// stored as sex 1.
						member.sex = group_id == R.id.health_man ? 0:1;
						member.id = id;
						if(member.bd_month>12 || member.bd_month<1){
							AlertToast.showAlert(this, this.getString(R.string.health_enter_right_moth));
						}else {
							// The value from get_old is compared with the configured minimum and
							// maximum ages, both bounds included as valid.
							int old = member.get_old();
							if(old > ConfigUtils.getCLibInfo().limit.max_belter_user_age || old < ConfigUtils.getCLibInfo().limit.min_belter_user_age){
								AlertToast.showAlert(this, this.getString(R.string.health_enter_right_year));
							}else{
								// The upper height bound is fixed at 255, while the lower one
								// comes from the CLib limits.
								if(member.height > 255 || member.height < ConfigUtils.getCLibInfo().limit.min_belter_user_height){
									AlertToast.showAlert(this, this.getString(R.string.health_enter_right_height));
								}else{
									// The limits are in whole units and are scaled by 10 to match
									// the tenths in member.weight, e.g. a maximum of 150 allows up
									// to 1500.
									if(member.weight > (ConfigUtils.getCLibInfo().limit.max_belter_user_weight * 10) 
											|| member.weight < (ConfigUtils.getCLibInfo().limit.min_belter_user_weight * 10)){
										AlertToast.showAlert(this, this.getString(R.string.health_enter_right_weight));
									}else{
										if(members != null && members.length != 0){
											// The member count and name checks apply only to adds;
											// an edit goes straight to the device.
											if(action == 1){
												// For example, with a limit of 8 and 8 members
												// already listed, the add is refused.
												if(members.length >= ConfigUtils.getCLibInfo().limit.max_belter_user){
													AlertToast.showAlert(this, this.getString(R.string.health_full_member));
													return;
												}
												// A false result from checkSameName is taken as a
												// repeated name.
												if(!HealthMemberInfo.checkSameName(members, name)) {
													AlertToast.showAlert(this, this.getString(R.string.health_repeat_name));
													return;
												}
											}
										}
										// The outcome arrives later as callback event 1103 or
										// 1104.
										CLib.ClMemberConfig(dev_handle, member);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		Log.CLib.i(String.format("Recv Handle message, event=%d, obj_handle=0x%08x, callback_handle=%d",
				event, obj_handle, err_no));
		super.CallbackHandler(event, obj_handle, err_no);
		Log.Annotation.e("Recv a Handle  mesage, event = " + event);
		switch (event) {
		case 1101:
			// Replaces any earlier list with the current one for dev_handle.
			members = CLib.ClFamilyListGet(dev_handle);
			break;
		case 1103:
			AlertToast.showAlert(this, this.getString(R.string.common_success));
			// The screen closes only on event 1103; on 1104 it stays open so the user can change
			// the fields and save again.
			finish();
			break;
		case 1104:
			AlertToast.showAlert(this, this.getString(R.string.common_fail));			
			break;
		default:
			break;
		}
	}

}
