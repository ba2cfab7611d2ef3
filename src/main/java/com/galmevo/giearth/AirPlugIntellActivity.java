/*
 * Lists three smart-control toggles for an air plug (power off, power on, sleep), with check boxes
 * that mirror the device's flags. onCreate reads the handle and sets up the list, and onStart and
 * info-change callbacks call upData. upData looks up the device, rebuilds the three row maps in
 * mData from aplug's flags, restores the scroll position and refreshes the adapter. A tap on a row
 * or its check box asks the device to flip the matching flag. The box changes only when a later
 * callback reloads the data. Row order 0, 1, 2 in upData must match the position checks in the
 * click listeners.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.AlertToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AirPlugIntellActivity extends BaseActivity {
	@ViewInject(R.id.list)
	private ListView list;
	@ViewInject(R.id.RelativeLayout_page_list)
	private View view_env;

	/**
	 * Each row map holds the keys img, title, desp and is_choosed, which IntellAdapter.getView
	 * reads.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private IntellAdapter intell_adapter;

	private AirPlug aplug;
	private DevInfo dev;
	private boolean isFirstShowOffLine = true;
	private int handle = 0;
	private Bundle Extras;

	/**
	 * Saved by the scroll listener and restored in upData, so rebuilding the rows does not jump
	 * the list back to the top.
	 */
	private int scrollPos;
	private int scrollTop;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(false);
		Extras = this.getIntent().getExtras();
		if(Extras != null)
			handle = Extras.getInt("handle",0);
		initViews();
	}
	
	protected void onStart() {
		super.onStart();
		// Called on every start, so the flags are read again each time the screen returns.
		upData();
	}

	private void initViews() {
		// The shared page_list layout has an environment header that this screen hides.
		view_env.setVisibility(View.GONE);
		list.setBackgroundResource(R.drawable.com_bank_bg);
		list.setDivider(null);
		intell_adapter = new IntellAdapter(this);
		list.setAdapter(intell_adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible row is saved only when scrolling stops. The pixel offset of
				// the first child is saved on every state change, and is 0 when no row is laid
				// out.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = list.getFirstVisiblePosition();

				}
				if (mData != null) {
					View v = list.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void upData() {
		dev = CLib.DevLookup(handle);
		// Without a device the list keeps its current rows, which are none on the first start.
		if (dev == null)
			return;
		
		// When offline, a toast is shown, but the rows are still built from whatever aplug holds.
		if(!dev.is_online){
			isFirstShowOffLine = false;
			AlertToast.showAlert(getBaseContext(), "网络不给力！");
		}else{
			isFirstShowOffLine = true;
		}
				
		aplug = dev.airPlug;
		if (mData != null)
			mData.clear();

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("img", R.drawable.v3_intell_close);
		map1.put("title", "智能关机");
		map1.put("desp", "帮助您省下买小零食的money！");
		// A null aplug shows every box unchecked.
		if (aplug != null && aplug.smart_off_enable)
			map1.put("is_choosed",true);
		else
			map1.put("is_choosed",false);
		mData.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("img", R.drawable.v3_intell_open);
		map2.put("title", "智能开机");
		map2.put("desp", "为您提供舒适安逸的享受！");
		if (aplug != null && aplug.smart_on_enable)
			map2.put("is_choosed", true);
		else
			map2.put("is_choosed", false);
		mData.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("img", R.drawable.v3_intell_sleep);
		map3.put("title", "智能睡眠");
		map3.put("desp", "帮助您省下买小零食的money！");
		if (aplug != null && aplug.smart_sleep_enable)
			map3.put("is_choosed", true);
		else
			map3.put("is_choosed", false);
		mData.add(map3);
		list.setSelectionFromTop(scrollPos, scrollTop);
		intell_adapter.notifyDataSetChanged();
	}

	private class IntellAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;

		private IntellAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through ViewHolder. Every shown field is set on each bind, so a reused
		 * row keeps nothing from its earlier position.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.liststyle_main_large, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView, AirPlugIntellActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map_item = mData.get(position);
			// A null map becomes an empty one, so the row shows only its visibility settings and
			// an unchecked box.
			if (map_item == null) {
				map_item = new HashMap<String, Object>();
			}
			holder.txt_desp_line2.setVisibility(View.VISIBLE);
			holder.check_box.setVisibility(View.VISIBLE);
			if (map_item.get("img") != null) {
				holder.img.setImageResource((Integer) map_item.get("img"));
			}
			if (map_item.get("title") != null) {
				holder.txt_desp_line1.setText((String) map_item.get("title"));
			}
			if (map_item.get("desp") != null) {
				holder.txt_desp_line2.setText((String) map_item.get("desp"));
			}
			if (map_item.get("is_choosed") != null
					&& (Boolean)map_item.get("is_choosed")) {
				holder.check_box.setChecked(true);
			} else {
				holder.check_box.setChecked(false);
			}
			// Listeners are attached again on every bind because a recycled row may now stand for
			// a different position.
			addClickListener(holder, position);
			return convertView;
		}

		/**
		 * The row and the box send the same request. Any non-zero return code is shown through
		 * CLib.showRSErro, and the flag in aplug is left for the device's callback to update.
		 */
		private void addClickListener(ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A device without plug data has no flags to flip.
					if (aplug == null)
						return;
					if (position == 0) {
						int ret = aplug
								.SaAirSetSmartPowerOFF(!aplug.smart_off_enable);
						if (ret != 0)
							CLib.showRSErro(getBaseContext(), ret);
					} else if (position == 1) {
						int ret = aplug
								.SaAirSetSmartPowerON(!aplug.smart_on_enable);
						if (ret != 0)
							CLib.showRSErro(getBaseContext(), ret);
					} else if (position == 2) {
						int ret = aplug
								.SaAirSetSmartSleep(!aplug.smart_sleep_enable);
						if (ret != 0)
							CLib.showRSErro(getBaseContext(), ret);
					}
				}
			});

			holder.check_box.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The box shows the device's flag again until the device answers.
					notifyDataSetChanged();
					if (aplug == null)
						return;
					if (position == 0) {
						int ret = aplug
								.SaAirSetSmartPowerOFF(!aplug.smart_off_enable);
						if (ret != 0)
							CLib.showRSErro(getBaseContext(), ret);
					} else if (position == 1) {
						int ret = aplug
								.SaAirSetSmartPowerON(!aplug.smart_on_enable);
						if (ret != 0)
							CLib.showRSErro(getBaseContext(), ret);
					} else if (position == 2) {
						int ret = aplug
								.SaAirSetSmartSleep(!aplug.smart_sleep_enable);
						if (ret != 0)
							CLib.showRSErro(getBaseContext(), ret);
					}
				}
			});

		}
	}

	/**
	 * The base handler runs first. Events 4 and SAE_INFO_MODIFY rebuild the list from the device;
	 * event 2 shows the same toast as upData shows when the device is offline; the other cases
	 * only show toasts.
	 */
	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {
		case 2:
			AlertToast.showAlert(getBaseContext(),"网络不给力！");
			break;
		case AirPlug.SAE_SMART_CTRL_OK:
			AlertToast.showAlert(getBaseContext(), "智能控制设置成功！");
			break;
		case AirPlug.SAE_AIR_CTRL_OK:
			AlertToast.showAlert(getBaseContext(), "控制成功！");
			break;
		case 4:
		case AirPlug.SAE_INFO_MODIFY:
			upData();
			break;
		case AirPlug.SAE_CTRL_LED_OK:
			AlertToast.showAlert(getBaseContext(), "控制成功！");
			break;
		case AirPlug.SAE_SET_NICK_NAME_OK:
			AlertToast.showAlert(getBaseContext(), "密码设置成功！");
			break;
		case AirPlug.SAE_AIR_CTRL_FAILED:
		case AirPlug.SAE_SMART_CTRL_FAILED:
			AlertToast.showAlert(getBaseContext(), "抱歉，智能控制设置失败！");
			break;
		case AirPlug.SAE_SET_NICK_NAME_FAILED:
			AlertToast.showAlert(getBaseContext(), "抱歉，密码设置失败！");
			break;
		case AirPlug.SAE_CTRL_LED_FAILED:
			AlertToast.showAlert(getBaseContext(), "抱歉，控制失败！");
			break;	
		default:
			break;
		}

	}

	/**
	 * Holds one row's views, filled by ViewUtils.inject from the annotated IDs in
	 * liststyle_main_large and stored in the row's tag for reuse.
	 */
	public class ViewHolder {
		@ViewInject(R.id.rel_largelist_defualt)
		View bar;
		@ViewInject(R.id.img_largelist_defualt)
		ImageView img;
		@ViewInject(R.id.txt_largelist_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_largelist_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.check_box)
		CheckBox check_box;
	}
}
