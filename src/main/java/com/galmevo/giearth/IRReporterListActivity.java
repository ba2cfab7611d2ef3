/*
 * Lists the equipment of one device that sits in the IR type range and is bound to a given slave,
 * and lets a row be tapped to act on that equipment. The extras give the device handle, the slave
 * handle and the title, and the slave list screen is closed on entry. initData fills eqs_irs from
 * the device's object array, switches between the list and an empty-state panel, and restores the
 * last scroll position. EqAdapter reads eqs_irs directly, and callback event 4 runs initData
 * again.
 */
package com.galmevo.giearth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.UserDefinedIconManager;
import com.ixnezo.utils.ViewUtils;

import java.util.ArrayList;

public class IRReporterListActivity extends BaseActivity {
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;	
	@ViewInject(R.id.list)
	private ListView list_eq;
	
	private Bundle Extras;
	private DevInfo dev;
	private EqAdapter eq_adapter;
	/**
	 * Pixel offset of the first visible row, paired with scrollPos so that a refresh in initData
	 * keeps the list where the user left it.
	 */
	private int scrollTop;
	private int scrollPos;
	private UserDefinedIconManager udiManager;
	private int handle = 0;
	private int slave_handle = 0;
	private String name;
	/// 保存handle下的所有红外设备
	private ArrayList<Equipment> eqs_irs = new ArrayList<Equipment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(true);
		Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			slave_handle = Extras.getInt("slave_handle", 0);
			name = Extras.getString("name");
		}
		// Any open SlaveListActivity is finished before this list is built.
		ActivityManagement.getInstance().finishActivity(SlaveListActivity.class);
		this.setTitle(name);
		initViews();
		initData();
		// Created after initData; getView falls back to the default equipment image while this is
		// still null.
		udiManager = UserDefinedIconManager.getInstance(this, handle);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initViews() {
			venv_bg.setVisibility(View.GONE);
			list_eq.setBackgroundResource(R.drawable.com_bank_bg);
			list_eq.setDivider(null);
			eq_adapter = new EqAdapter(this);
			list_eq.setAdapter(eq_adapter);
			list_eq.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The position is saved only when scrolling stops, but the offset is read on
					// every state change and is 0 when no row is shown.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						scrollPos = list_eq.getFirstVisiblePosition();
					}
					if (eqs_irs != null) {
						View v = list_eq.getChildAt(0);
						scrollTop = (v == null) ? 0 : v.getTop();
					}
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
			});
	}

	/**
	 * true hides the list and shows the empty panel, where a null title keeps the current text;
	 * false shows the list and hides the panel.
	 */
	private void showLayoutNoContent(boolean isShow, String title) {
		if (isShow) {
			list_eq.setVisibility(View.GONE);
			layout_no_content.setVisibility(View.VISIBLE);
			if(title != null){
				text_no_content.setText(title);
			}
		} else {
			list_eq.setVisibility(View.VISIBLE);
			layout_no_content.setVisibility(View.GONE);
		}
	}
	
	private void initData() {
		// The list view is shown first. If the device lookup fails, it is hidden again, so no old
		// row is left to tap.
		showLayoutNoContent(false, "");
		dev  = CLib.DevLookup(handle);
		if (dev == null || dev.objs == null) {
			showLayoutNoContent(true, (this.getString(R.string.info_no_ir_equipment)));
			return;
		}
		
		if(eqs_irs != null) {
			// The list is cleared and refilled on every call, so rows from an earlier refresh
			// never remain.
			eqs_irs.clear();
		}
		// Equipment occupies a contiguous slice of dev.objs; with idx_equipment 3 and
		// num_equipment 2, objs[3] and objs[4] are read.
		for (int i = dev.idx_equipment; i < dev.idx_equipment + dev.num_equipment; i++) {
			Equipment eq = (Equipment) dev.objs[i];
			// IR device types 50..53 bound to this slave
			if (eq.dev_type >= 50 && eq.dev_type <= 53 
					&& eq.infr_slave_handle == slave_handle) {
				eqs_irs.add(eq);
			}
		}
		
		if (eqs_irs == null || eqs_irs.size() == 0) {
			showLayoutNoContent(true, (this.getString(R.string.info_no_ir_equipment)));
			return;
		}
		
		showLayoutNoContent(false,"");

		// Reapplies the position and offset saved by the scroll listener.
		list_eq.setSelectionFromTop(scrollPos, scrollTop);
		
		eq_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {
		// Only event 4 rebuilds the list; other events go only to the base handler.
		case 4: {
			initData();
		}
			break;
		}
	}
	
	/**
	 * Its fields are filled by ViewUtils.inject from the ids in each inflated row.
	 */
	public class ViewHolder {
		// Item布局
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;// 设备图标
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;// 二级，一级描述
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
		@ViewInject(R.id.img_item_choose)
		ImageView img_choose;
	}
	
	private class EqAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final Context mContext;
		
		private EqAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			// Reports 0 rows rather than failing when the list is null.
			return eqs_irs == null ? 0 : eqs_irs.size();
		}

		@Override
		public Object getItem(int position) {
			return eqs_irs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since the equipment has no stable id here.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// New rows get a holder stored in the tag, and recycled rows reuse that holder.
			if (view == null) {
				view = mInflater.inflate(R.layout.liststyle_main, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, IRReporterListActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Equipment eq = eqs_irs.get(position);
			
			if (udiManager != null) {
				udiManager.setHolderImage(holder.img, eq);
			} else {
				holder.img.setImageResource(Equipment.getEqImg(eq.dev_type));
			}
			holder.txt_desp_line1.setText(eq.name);

			// The listener is set again on each bind, so a recycled row acts on the equipment it
			// now shows.
			addChildListener(holder, eq);
			return view;
		}

		/**
		 * 为条目绑定点击事件
		 */
		private void addChildListener(final ViewHolder holder, final Equipment eq) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (eq == null) {
						return;
					}
					// Uses the device found by the latest initData for the handle.
					eq.onClickEquipment(dev.handle, eq, getBaseContext());
					
				}
			});
		}
	}
}
