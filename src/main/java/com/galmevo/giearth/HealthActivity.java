/*
 * Shows the members stored on the device picked by the "handle" intent extra, and lets the user
 * add, edit, delete or mark one as next to measure. onResume calls init, which looks the device up
 * and, when it is online and dev.has_belter is true, asks CLib for the member list. The list
 * arrives later as callback event 1101, which fills the shared member array and refreshes the
 * adapter. Member changes go out through CLib.ClMemberConfig with an action code. A success event
 * (1103) or event 4 runs init again, and the adapter always reads whatever array the callbacks
 * last stored.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.HealthMemberInfo;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

public class HealthActivity extends BaseActivity {

	/**
	 * Device handle read from the intent extra "handle"; it stays 0 when the intent carries no
	 * extras, and every CLib lookup and query here is keyed by it.
	 */
	int handle;

	private DevInfo dev;

	@ViewInject(R.id.ImageView_page_list_alert)
	private ImageView image_alarm_icon;
	@ViewInject(R.id.TextView_page_list_alarm_num)
	private TextView text_alarm_num;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;

	@ViewInject(R.id.list)
	ListView list;
	@ViewInject(R.id.bin_phone_tip)
	TextView tex_menbers;

	@ViewInject(R.id.TextView_page_list_no_content)
	TextView tex_no_content;

	private Bundle Extras;
	/**
	 * Defaults to true when no extra is given; when false, the banner layout is shown and
	 * environment info is bound in onResume.
	 */
	private boolean ShowTitle = true;

	private AreaListAdapter myAreaAdapter;
	/**
	 * Member list shared by the adapter, the add button's limit check and the long-press menu. It
	 * is null until the first list event, and get_member_list swaps in a new array each time.
	 */
	HealthMemberInfo member[];

	/**
	 * Both banner fields are injected from the same view id, so they refer to one layout.
	 */
	@ViewInject(R.id.RelativeLayout_page_list)
	private RelativeLayout rel_banner_bg;

	@ViewInject(R.id.RelativeLayout_page_list)
	private RelativeLayout layout_title_bg;

	/** 环境条 */
	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_list);

		setTitle(getString(R.string.health));

		// The adapter is attached while member is still null, so the list starts with zero rows.
		myAreaAdapter = new AreaListAdapter(this);
		list.setAdapter(myAreaAdapter);

		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			ShowTitle = Extras.getBoolean("ShowTitle", true);
		}

		// Without a device or dev.has_belter, no add button is created and the placeholder text
		// becomes the unsupported message. The banner visibility set here is set again below from
		// ShowTitle, so its final state depends only on ShowTitle.
		dev = CLib.DevLookup(handle);
		if (dev != null && dev.has_belter) {
			initAddButton();
		} else {
			layout_title_bg.setVisibility(View.VISIBLE);
			tex_no_content.setText(getString(R.string.health_unsurport_health));
		}

		setTitleVisibility(ShowTitle);

		if (ShowTitle) {
			layout_title_bg.setVisibility(View.GONE);
		} else {
			layout_title_bg.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Uses the dev last looked up, which is the one from onCreate on first start.
		showAlarmMsg();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the list is queried again after returning from the add or edit
		// screen.
		init();
	
		
        // Binds the environment bar only when the title is hidden, using the dev that init just
        // looked up.
        if(!ShowTitle&&dev!=null){
        	initEnvInfo(rel_banner_bg, env_lin, handle,MyUtils.FormatSn(dev.sn),dev.vendor_id);
        }

	}

	/**
	 * Swaps between the list and the placeholder. A null title keeps the previous placeholder
	 * text; the "" passed by callers is ignored because isShow is false then.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			list.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (title != null) {
				text_no_content.setText(title);
			}
		} else {
			list.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.LinearLayout_alarm_string)
	public void onClickAlarm(View v) {
		Intent intent = new Intent();
		intent.setClass(HealthActivity.this, AlarmLogDetailListActivity.class);
		intent.putExtra("handle", handle);
		startActivity(intent);
	}

	/**
	 * Hides the badge first so a count that has dropped to zero clears it. Counts above 99 show as
	 * "99+", e.g. 150 gives "99+" and 7 gives "7".
	 */
	private void showAlarmMsg() {
		image_alarm_icon.setVisibility(View.GONE);
		text_alarm_num.setVisibility(View.GONE);

		if (dev != null && dev.unreadLogs > 0) {
			image_alarm_icon.setVisibility(View.VISIBLE);
			text_alarm_num.setVisibility(View.VISIBLE);
			text_alarm_num.setText(""
					+ (dev.unreadLogs > 99 ? "99+" : dev.unreadLogs));
		}
	}

	/**
	 * Only called when the device has dev.has_belter. A click passes only if the login-type check
	 * succeeds and the device is online, and the member count is below the library's
	 * max_belter_user limit. For example, with a limit of 8 and 8 members, a toast is shown
	 * instead. The limit check is skipped while member is still null.
	 */
	private void initAddButton() {
		addTitleButton(R.drawable.controls_com_add_button_selector,
				new View.OnClickListener() {
					public void onClick(View v) {
						if (DevInfo.checkLoginType(handle, HealthActivity.this,
								getBaseContext())) {
							if (dev.is_online == false) {
								AlertToast.showAlert(HealthActivity.this,
										getString(R.string.sys_dev_offline));
								return;
							} else {
								if (member != null
										&& member.length >= ConfigUtils
												.getCLibInfo().limit.max_belter_user) {
									AlertToast
											.showAlert(
													HealthActivity.this,
													getString(R.string.health_full_member));
									return;
								}

								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// The add button sends action 1, where the edit menu sends action
								// 2 to the same screen.
								bundle.putInt("action", 1);
								bundle.putInt("handle", handle);
								intent.putExtras(bundle);

								intent.setClass(HealthActivity.this,
										HealthMemberAddActivity.class);
								startActivity(intent);
							}
						}
					}
				});
	}

	/**
	 * Hides the placeholder first, then looks the device up again. An offline device or one
	 * without dev.has_belter gets a placeholder message; otherwise the list query is sent and its
	 * result comes back as event 1101. With no device found, only the empty list is shown.
	 */
	public void init() {
		showLayoutNoContent(false, "");

		dev = CLib.DevLookup(handle);

		if (dev != null) {
			if (dev.is_online == false) {
				showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			} else if (dev.has_belter == false) {
				showLayoutNoContent(true,
						getString(R.string.health_unsurport_health));
			} else {
				CLib.ClFamilyListQuery(handle);
			}
		}

	}

	/**
	 * A null or empty result becomes a zero-length array, so later length checks and getCount see
	 * 0. Otherwise the "X" in the count string is replaced by the size, e.g. 3 members turn "X"
	 * into "3".
	 */
	public void get_member_list() {

		member = CLib.ClFamilyListGet(handle);

		if (member == null || member.length == 0) {
			member = new HealthMemberInfo[0];
			tex_menbers.setVisibility(View.GONE);
			showLayoutNoContent(true, getString(R.string.health_no_member));
		} else {
			tex_menbers.setVisibility(View.VISIBLE);
			tex_menbers.setText(getString(R.string.health_menber).replace("X",
					member.length + ""));

		}

		// Needed after each replacement because the adapter reads the member field directly and
		// keeps no copy.
		myAreaAdapter.notifyDataSetChanged();
	}

	/**
	 * Logs the event, lets the base class handle it, then reacts: 30 rebinds the environment bar,
	 * 502 refreshes the badge, 3 and 2 hide or show the offline placeholder, 1101 loads the list,
	 * 1103 and 4 run init, and 1104 shows a failure toast.
	 */
	@Override
	protected void CallbackHandler(int event, int obj_handle,
			int err_no) {
		Log.CLib.i(String.format(
				"Recv message, event=%d, obj_handle=0x%08x, callback_handle=%d",
				event, obj_handle, err_no));

		super.CallbackHandler(event, obj_handle, err_no);

		Log.Annotation.i("Recv a mesage, event = " + event);

		switch (event) {
		case 30:
			dev = CLib.DevLookup(handle);
			if (dev != null) {
				initEnvInfo(rel_banner_bg, env_lin, handle,MyUtils.FormatSn(dev.sn),dev.vendor_id);
			}
			break;
		case 502:
			showAlarmMsg();
			break;
		case 3:
			showLayoutNoContent(false, "");
			break;
		case 2:
			showLayoutNoContent(true, getString(R.string.sys_dev_offline));
			break;
		case 1101:
			get_member_list();
			break;
		// Shows the success toast, then falls through to case 4 so the list is fetched again.
		case 1103:
			AlertToast.showAlert(this, getString(R.string.common_success));
			// falls through to refresh the list
		case 4:

			init();

			break;
		// Only a toast, with no reload, so a member whose is_current was set by the menu keeps
		// that local value until the next reload.
		case 1104:

			AlertToast.showAlert(this, getString(R.string.common_fail));
		}

	}

	/**
	 * Binds rows from the outer member array; it keeps no data of its own.
	 */
	private class AreaListAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private AreaListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Treats a null array as empty.
			return member == null ? 0 : member.length;
		}

		@Override
		public Object getItem(int position) {
			// Indexes the array without a null check; it relies on being called only for positions
			// below getCount.
			return member[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and injects a holder only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView, mContext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resets visibility because a recycled row may have next_measure hidden from a
			// previous member.
			holder.health_info.setVisibility(View.VISIBLE);
			holder.next_measure.setVisibility(View.VISIBLE);

			HealthMemberInfo member_info = member[position];
			if (member_info != null) {

				String sub_str = "";

				if (member_info.name == null || member_info.name.isEmpty()) {
					holder.title.setText(getString(R.string.appli_airheater_mode_no));
				} else {
					holder.title.setText(member[position].name);
				}

				// The picture depends on sex and age: under 1 gives the baby image, under 18 a
				// child, under 50 an adult and older an elder. Sex 0 picks the male set and any
				// other value the female set, e.g. sex 1 and age 30 give health_woman.
				int old = member_info.get_old();

				if (member_info.sex == 0) {
					sub_str += getString(R.string.health_man);
					if (old < 1) {
						holder.img.setImageResource(R.drawable.health_baby);
					} else if (old < 18) {
						holder.img.setImageResource(R.drawable.health_boy);
					} else if (old < 50) {
						holder.img.setImageResource(R.drawable.health_man);
					} else {
						holder.img.setImageResource(R.drawable.health_grandepa);
					}
				} else {
					sub_str += getString(R.string.health_woman);
					if (old < 1) {
						holder.img.setImageResource(R.drawable.health_baby);
					} else if (old < 18) {
						holder.img.setImageResource(R.drawable.health_girl);
					} else if (old < 50) {
						holder.img.setImageResource(R.drawable.health_woman);
					} else {
						holder.img.setImageResource(R.drawable.health_grandma);
					}
				}
				int age = member_info.get_old();

				sub_str += "  " + age + getString(R.string.health_old) + "  ";
				sub_str += member_info.height + "cm  ";

				// Weight is divided by ten for display, so a stored 655 shows as "65.5kg".
				sub_str += (member_info.weight / 10f) + "kg";
				holder.health_info.setText(sub_str);
				
				// Only is_current equal to 1 shows the next-measure label; any other value hides
				// it.
				boolean current = (member_info.is_current == 1)?true:false;

				if (current) {
					holder.next_measure.setVisibility(View.VISIBLE);
					holder.next_measure.setText(getString(R.string.health_next));
				} else {
					holder.next_measure.setVisibility(View.GONE);
				}

				// Listeners are set again on each bind so a recycled row acts on its current
				// position.
				addClickListener(holder, position);
				
				addLongClickListener(holder, position);

			}
			return convertView;
		}

		/**
		 * Opens the chart screen for the member at this position, read when the click happens,
		 * passing its id, name, height, computed age and a boolean that is true for sex 0.
		 */
		private void addClickListener(ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HealthActivity.this,
							HealthMeasurCharActivity.class);
					Bundle bundle = new Bundle();

					HealthMemberInfo member_info = member[position];
					bundle.putInt("id", member_info.id);
					bundle.putInt("handle", handle);
					bundle.putString("name", member_info.name);
					bundle.putInt("height", member_info.height);
					bundle.putInt("age", member_info.get_old());
					// "sex" tells whether the member is a man, as HealthMeasurDataActivity reads it.
					bundle.putBoolean("sex",
							(member_info.sex == 0 ? true : false));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}

		/**
		 * The menu picks an action by comparing the chosen text with the string resources. Edit
		 * opens the add screen with action 2 and the member's fields, delete confirms and sends
		 * action 3, and set-next sends action 2 with is_current set. The outcome arrives later as
		 * event 1103 or 1104.
		 */
		private void addLongClickListener(ViewHolder holder, final int position) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					if (DevInfo.checkLoginType(handle, HealthActivity.this,
							getBaseContext())) {
						new CustomDialog(HealthActivity.this)
								.setTitle(String.valueOf(member[position].name))
								.setCancelable(true)
								.setItems(
										new String[] {
												getString(R.string.health_edit),
												getString(R.string.health_set_next),
												getString(R.string.health_delete) },
										new CustomDialogInterface.OnClickListener() {

											@Override
											public void onClick(
													CustomDialogInterface dialog,
													int which, CharSequence item) {
												final HealthMemberInfo menber_info = member[position];

												if (item.equals(getString(R.string.health_delete))) {

													// Action 3 asks the library to delete this member,
													// once the user confirms. The result comes back as a
													// callback event, not as a return value.
													new CustomDialog(HealthActivity.this)
															.setTitle(getString(R.string.health_del_member))
															.setMessage(String.valueOf(menber_info.name))
															.setCancelable(true)
															.setNegativeButton(getString(R.string.common_cancle), null)
															.setPositiveButton(getString(R.string.common_ok),
																	new CustomDialogInterface.OnClickListener() {
																		@Override
																		public void onClick(CustomDialogInterface confirm,
																				int which, CharSequence item) {
																			menber_info.action = 3;
																			CLib.ClMemberConfig(handle, menber_info);
																			confirm.dismiss();
																		}
																	}).show();

												} else if (item
														.equals(getString(R.string.health_edit))) {

													Intent intent = new Intent();
													Bundle bundle = new Bundle();
													bundle.putString("name",
															menber_info.name);
													bundle.putInt("sex",
															menber_info.sex);
													bundle.putInt("year",
															menber_info.bd_year);
													bundle.putInt("moth",
															menber_info.bd_month);
													bundle.putInt("hight",
															menber_info.height);
													bundle.putInt("weight",
															menber_info.weight);
													bundle.putInt("id",
															menber_info.id);
													bundle.putInt(
															"current",
															menber_info.is_current);
													bundle.putInt("action",
															2); // 编辑
													bundle.putInt("handle",
															handle);
													intent.putExtras(bundle);
													intent.setClass(
															HealthActivity.this,
															HealthMemberAddActivity.class);
													startActivity(intent);

												} else if (item
														.equals(getString(R.string.health_set_next))) {
													// Sends nothing when the member is already current.
													// The local object is changed before the request, so
													// the row reflects it only after a reload.
													if (0 == menber_info.is_current) {
														menber_info.is_current = 1;
														menber_info.action = 2;
														CLib.ClMemberConfig(
																handle,
																menber_info);
													}
												}

												// Closes the menu after any choice; the delete
												// confirmation is a separate dialog that closes
												// itself.
												dialog.dismiss();
											}
										}).show();
					}
					// Consumed, so the long-press does not also click the row.
					return true;
				}
			});
		}
	}

	/**
	 * Row views, filled by ViewUtils.inject from the liststyle_main layout when a row is first
	 * inflated.
	 */
	public class ViewHolder {
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;

		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView health_info;

		@ViewInject(R.id.img_list_defualt)
		ImageView img;

		@ViewInject(R.id.txt_list_defualt_state)
		TextView next_measure;

		@ViewInject(R.id.rel_list_defualt)
		RelativeLayout bar;
	}

	/**
	 * Only calls the base class; nothing here is released on stop.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

}
