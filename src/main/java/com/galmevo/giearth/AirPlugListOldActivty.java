/*
 * Lists the devices stored in the local SQLite table, requests a background login for each and
 * updates each row's status as login callbacks arrive. On each onStart, upData reloads the devs
 * field from SQLite, switches between the list and the empty view, calls LoginBackground per
 * device, restores the saved scroll position and refreshes AirPlugAdapter, which reads devs
 * directly. CallbackHandler reacts to four event codes by copying online and login state from the
 * logged-in device onto the matching row through refreshLoginDevs. Long-pressing a row offers
 * rename or delete, and both reload the list through upData. The back key, the bottom-left handler
 * and one title-menu entry open a dialog that leads to phone-account login or registration.
 */
package com.galmevo.giearth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.EditTextEnterFilter;
import com.ixnezo.view.EditTextWatcher;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

public class AirPlugListOldActivty extends BaseActivity {
	/**
	 * handle comes from the "handle" intent extra and defaults to 0. It is passed to UserLookup,
	 * DevLookup, checkLoginType and the About screen.
	 */
	private int handle = 0, handle_first = 0;
	private Bundle Extras;
	private DevInfo dev;

	@ViewInject(R.id.ImageView_page_list_alert)
	private ImageView img_alert;

	@ViewInject(R.id.list)
	private ListView list_air_plug;

	@ViewInject(R.id.RelativeLayout_page_list)
	private RelativeLayout rel_banner_bg;

	/**
	 * scrollTop and scrollPos are written by the scroll listener and read by upData, so reloading
	 * the list keeps the user's place.
	 */
	private int scrollTop;
	private int scrollPos;

	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;

	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;

	private AirPlug[] air_plugs = null;
	/**
	 * Replaced on every upData. Rows are rendered straight from this list, and refreshLoginDevs
	 * writes login status onto its elements.
	 */
	private ArrayList<DevInfo> devs = new ArrayList<DevInfo>();
	private ArrayList<DevInfo> cur_devs = new ArrayList<DevInfo>();
	private AirPlugAdapter airplug_adapter;

	@ViewInject(R.id.LinearLayout_page_equipment_list_envinfo)
	LinearLayout env_lin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(true);
		setTitle("壁挂宝列表");
		Extras = this.getIntent().getExtras();
		if (null != Extras) {
			handle = Extras.getInt("handle", 0);
		}
		getViews();
		addTitleAddBtn();
	}

	@Override
	protected void onStart() {
		super.onStart();
		upData();
		initTitle();
	}

	private void upData() {
		// Runs on every onStart and after each rename or delete, so stored changes show up without
		// restarting the activity.
		devs = SQLiteUtils.get_all_v3_devs(getBaseContext());
		if (devs == null || devs.size() == 0)
			showLayoutNoContent(true, getString(R.string.v3_list_no_aplug));
		else
			showLayoutNoContent(false, getString(R.string.v3_list_no_aplug));
		// Every stored device gets a new login request on each reload. Row status changes only
		// when the matching callback reaches CallbackHandler.
		for (int i = 0; i < devs.size(); i++)
			LoginBackground(devs.get(i));
		// Restores the first visible row and its pixel offset, both captured by the scroll
		// listener, before the adapter redraws.
		list_air_plug.setSelectionFromTop(scrollPos, scrollTop);
		airplug_adapter.notifyDataSetChanged();
	}

	/**
	 * When hiding the empty view the title is ignored. When showing it, a null title leaves the
	 * previous text in place.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			list_air_plug.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if (null != title)
				text_no_content.setText(title);
		} else {
			list_air_plug.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}

	@OnClick(R.id.LinearLayout_page_list_no_content)
	public void onClickNoAPlug(View v) {
		AddAirPlug();
	}

	public void AddAirPlug() {
		Intent intentToSmartConfig = new Intent(this,
				SmartSocketConfigerOneActivity.class);
		startActivity(intentToSmartConfig);
	}

	/***************** Air Plug List 操作 **********************/
	private void getViews() {
		rel_banner_bg.setVisibility(View.VISIBLE);
		img_alert.setVisibility(View.GONE);
		list_air_plug.setBackgroundResource(R.drawable.com_bank_bg);
		list_air_plug.setDivider(null);
		airplug_adapter = new AirPlugAdapter(this);
		list_air_plug.setAdapter(airplug_adapter);
		// The first visible position is saved only when scrolling settles at idle. The top offset
		// of the first child is refreshed on every state change and falls back to 0 when no child
		// exists.
		list_air_plug.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = list_air_plug.getFirstVisiblePosition();
				}
				if (devs != null) {
					View v = list_air_plug.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void refreshData() {
		dev = CLib.DevLookup(handle);
	}

	/**
	 * Rebuilt on every onStart, so the third entry follows the user's current phone-user flag. It
	 * shows phone_main_title for phone users and phone_more_exit otherwise.
	 */
	private void initTitle() {
		List<MoreMenuData> data = new ArrayList<MoreMenuData>();
		MoreMenuData MenuData = new MoreMenuData(R.drawable.sys_v3_phone,
				"使用手机账号管理");
		data.add(MenuData);
		MoreMenuData MenuData1 = new MoreMenuData(R.drawable.sys_us,
				getString(R.string.sys_settings_about));
		data.add(MenuData1);
		UserInfo user = CLib.UserLookup(handle);
		if (null != user && user.is_phone_user) {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.set_logout,
					getString(R.string.phone_main_title));
			data.add(MenuData2);
		} else {
			MoreMenuData MenuData2 = new MoreMenuData(R.drawable.set_logout,
					getString(R.string.phone_more_exit));
			data.add(MenuData2);
		}
		setMoreMenu(true, data, new CustomDialogInterface.OnClickListener() {

			@Override
			public void onClick(CustomDialogInterface dialog, int which,
					CharSequence item) {
				refreshData();
				// The click is dispatched by comparing the item text with the same strings used to
				// build the menu. Renaming a menu label means changing both places, or the entry
				// silently does nothing.
				if (item.equals(getString(R.string.phone_more_exit))) {
					UserInfo.LoginOutAPlugV3(AirPlugListOldActivty.this
							.getBaseContext());
					finish();
				} else if (item.equals(getString(R.string.sys_settings_about))) {
					Intent it = new Intent();
					it.putExtra("handle", handle);
					it.setClass(AirPlugListOldActivty.this,
							AppAboutActivity.class);
					startActivity(it);
				} else if (item.equals(getString(R.string.phone_main_title))) {
					// Sets a static flag on BaseActivity before finishing, so the next screen can
					// read it.
					BaseActivity.showBindTip = true;
					finish();
				} else if (item.equals("使用手机账号管理")) {
					showExitIdenDiag();
				}
			}
		});
	}

	/**
	 * Holder for one row's views. ViewUtils.inject fills it from the inflated layout using the
	 * annotated ids.
	 */
	public class ViewHolder {
		@ViewInject(R.id.rel_list_defualt)
		View bar;

		@ViewInject(R.id.img_list_defualt)
		ImageView img;

		@ViewInject(R.id.img_item_choose)
		ImageView img_choose;

		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;

		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
	}

	/**
	 * Holds no data of its own: getCount and getView read the activity's devs field, so
	 * notifyDataSetChanged after devs changes is what redraws rows.
	 */
	private class AirPlugAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		private AirPlugAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return devs == null ? 0 : devs.size();
		}

		@Override
		public Object getItem(int position) {
			return devs.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// A row layout is inflated and injected only when there is no recycled view. A
			// recycled view reuses the holder stored in its tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, AirPlugListOldActivty.this);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();
			final DevInfo dev_air_plug = devs.get(position);
			holder.img.setImageResource(R.drawable.device_808);
			// The row's name is set only when the device has a non-empty name.
			if (null != dev_air_plug && null != dev_air_plug.name
					&& dev_air_plug.name.length() > 0)
				holder.txt_desp_line1.setText(dev_air_plug.name);
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			if (null != dev_air_plug)
				holder.txt_desp_line2.setText(dev_air_plug.getDevLoginDesp(
						getBaseContext(), dev_air_plug));
			// Listeners are reattached on every bind, so a recycled row acts on the device now
			// shown in it rather than the one it held before.
			addClickListener(holder, position, dev_air_plug);
			addLongClickListener(holder, position, dev_air_plug);
			return view;
		}

		private void addClickListener(ViewHolder holder, int position,
				final DevInfo dev_air_plug) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An online device opens its tab screen. An offline or null device triggers
					// another background login.
					if (null != dev_air_plug && dev_air_plug.is_online) {
						Intent intent = new Intent();
						Bundle extras = new Bundle();
						extras.putInt("handle", dev_air_plug.handle);
						intent.putExtras(extras);
						intent.setClass(AirPlugListOldActivty.this,
								AirPlugTabActivity.class);
						startActivity(intent);
					} else
						LoginBackground(dev_air_plug);
				}
			});
		}

		private void addLongClickListener(ViewHolder holder, int position,
				final DevInfo dev_air_plug) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (null != dev_air_plug)
						onLongClickAPlug(dev_air_plug);
					// The long press is consumed, so the row's click does not also run when the
					// finger lifts.
					return true;
				}
			});
		}
	}

	private void addTitleAddBtn() {
		addTitleButton(R.drawable.controls_com_add_button_selector,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddAirPlug();
					}
				});
	}

	public void onClickBk(View v) {
		showExitIdenDiag();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key opens the dialog, so held-down repeats do not stack
		// dialogs. The event is still passed on to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.showExitIdenDiag();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The login and register buttons both start a phone screen with is_v3_login set and then
	 * finish this activity. The negative button has no listener, so it only closes the dialog.
	 */
	private void showExitIdenDiag() {
		// 新建Diag
		new AlertDialog.Builder(this)
				.setIcon(
						this.getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle("友情提示")
				.setMessage(
						"建议您使用手机帐号登录，这样您的壁挂宝信息可以保存在云服务器上，即使卸载APP、更换手机，都不会丢失。")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AirPlugListOldActivty.this,
								PhoneLoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("is_v3_login", true);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
						dialog.dismiss();
					}
				})
				.setNeutralButton("注册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("isRegister", true);
						bundle.putBoolean("is_v3_login", true);
						intent.setClass(AirPlugListOldActivty.this,
								PhoneInputNumActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
						dialog.dismiss();
					}
				})
				.setNegativeButton("下次", null).show();
	}

	/*************************************************************
	 * 函数名称：onLongClickAPlug 功能描述：AirPlug Item长按，消息处理 输入参数：dev_air_plug----长按的设备
	 * 输出参数： 返回值：
	 *************************************************************/
	private void onLongClickAPlug(final DevInfo dev_air_plug) {
		// Rename first checks DevInfo.checkLoginType with this activity's handle. If that check
		// fails, the handler returns before dismiss, so the menu stays open. Delete and any other
		// item dismiss it.
		CustomDialog dialog = new CustomDialog(this);
		dialog.setTitle(dev_air_plug.name).setCancelable(true)
				.setItems(getAplugItrem(dev_air_plug), new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog,
							int which, CharSequence item) {
						if (item.equals(getString(R.string.sys_dev_mod_name))) {
							if (!DevInfo.checkLoginType(handle,
									AirPlugListOldActivty.this, getBaseContext()))
								return;
							modName(dev_air_plug);
						} else if (item.equals(getString(R.string.common_del_dev)))
							DelDev(dev_air_plug);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Always holds exactly two entries, rename then delete, so the size check always passes and
	 * the returned array is never null.
	 */
	private String[] getAplugItrem(DevInfo dev_air_plug) {
		String[] items = null;
		ArrayList<String> arr_items = new ArrayList<String>();
		arr_items.add(getString(R.string.sys_dev_mod_name));
		arr_items.add(getString(R.string.common_del_dev));
		if (arr_items.size() != 0) {
			items = new String[arr_items.size()];
			for (int i = 0; i < arr_items.size(); i++)
				items[i] = arr_items.get(i);
		}
		return items;
	}

	/*************************************************************
	 * 函数名称：modName 功能描述：修改名字 输入参数： 输出参数： 返回值：
	 *************************************************************/
	protected void modName(final DevInfo dev_air_plug) {
		// A null device opens no dialog. The length limit is attached only when the CLib info and
		// its limit are both available.
		if (dev_air_plug != null) {
			View layout = getLayout(R.layout.input_dialog);
			final EditText edit_name = (EditText) ViewUtils.findViewById(this,
					layout, R.id.EditText_input_dialog);
			if (null != ConfigUtils.getCLibInfo()
					&& null != ConfigUtils.getCLibInfo().limit) {
				edit_name.addTextChangedListener(new EditTextWatcher(
						ConfigUtils.getCLibInfo().limit.max_mod_name_len));
			}
			edit_name.setFilters(new InputFilter[] { new EditTextEnterFilter(
					getApplicationContext(), edit_name.getText().toString()) });
			edit_name.setHint(getString(R.string.slave_input_name));
			edit_name.setText(dev_air_plug.name);
			// Places the cursor after the prefilled current name, so the user can edit from the
			// end.
			edit_name.setSelection(edit_name.getText().length());
			new CustomDialog(this)
					.setTitle(getString(R.string.slave_input_name))
					.setView(layout)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.common_ok),
							new CustomDialogInterface.OnClickListener() {
								@Override
								public void onClick(
										CustomDialogInterface dialog, int which,
										CharSequence item) {
									String dev_name = edit_name.getText()
											.toString().trim();
									// The input is trimmed first, so a name of only spaces counts
									// as empty. In that case the dialog stays open and a toast
									// repeats the prompt.
									if ((dev_name != null)
											&& (dev_name.length() > 0)) {
										// The new name is written onto the shared device object,
										// saved to SQLite, and then upData reloads the list from
										// the database.
										dev_air_plug.name = dev_name;
										SQLiteUtils
												.update_or_insert_v3_dev(
														getBaseContext(),
														dev_air_plug);
										upData();
										dialog.dismiss();
									} else {
										AlertToast.showAlert(
												AirPlugListOldActivty.this,
												getString(R.string.slave_input_name));
									}
								}
							})
					.setNegativeButton(getString(R.string.common_cancle), null)
					.show();
		}
	}

	/*************************************************************
	 * 函数名称：DelDev 功能描述：删除AirPlug 输入参数：dev_air_plug----要删除的设备 输出参数： 返回值：
	 *************************************************************/
	private void DelDev(final DevInfo dev_air_plug) {
		// After removal, upData reloads the remaining devices and sends a login request for each
		// of them again.
		SQLiteUtils.remove_v3_dev(getBaseContext(), dev_air_plug);
		upData();
	}

	/**
	 * Each call builds a fresh UserInfo, logs it in with the formatted serial number and stored
	 * password, and registers it with CLib.AddUser. The outcome is not returned here and arrives
	 * later through CallbackHandler.
	 */
	public void LoginBackground(DevInfo dev_air_plug) {
		if (dev_air_plug != null) {
			UserInfo user = new UserInfo();
			CLib.ClUserLogin(user, MyUtils.FormatSn(dev_air_plug.sn),
					dev_air_plug.password, 1);
			CLib.AddUser(user);
		}
	}

	public String getLoginDesp() {
		return "";
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		System.out.println("--------CallbackHandler event:" + event);
		// These four events are handled the same way. Any other event only reaches the base
		// handler.
		switch (event) {
		case 3:
		case 4:
		case 11:
		case 30: {
			UserInfo user = CLib.UserLookup(obj_handle);
			// Only the first device of the looked-up user is used. The handler returns early if
			// the user, its device array or that first entry is missing.
			if (null == user || null == user.dev || null == user.dev[0])
				return;
			DevInfo dev_longin = user.dev[0];
			// Passes the banner and environment layouts along with this device's handle, formatted
			// serial and vendor id so the environment info is drawn for it.
			initEnvInfo(rel_banner_bg, env_lin, dev_longin.handle,
					MyUtils.FormatSn(dev_longin.sn), dev_longin.vendor_id);
			refreshLoginDevs(dev_longin);
		}
			break;
		}
	}

	/**
	 * Matching is done row by row over the current devs list. If no row matches, nothing changes
	 * and no redraw is requested.
	 */
	private void refreshLoginDevs(DevInfo dev_longin) {
		for (int i = 0; i < devs.size(); i++) {
			DevInfo dev_sql = devs.get(i);
			// Matches stored rows to the logged-in device by serial number. It copies the online,
			// login and error fields and the handle onto the SQLite-loaded object.
			if (dev_longin.sn == dev_sql.sn) {
				dev_sql.is_online = dev_longin.is_online;
				dev_sql.is_login = dev_longin.is_login;
				dev_sql.last_err = dev_longin.last_err;
				dev_sql.handle = dev_longin.handle;
				// The redraw is requested once per matching row, so duplicate serials in the list
				// each get updated and each trigger a refresh.
				airplug_adapter.notifyDataSetChanged();
			}
		}
	}
}
