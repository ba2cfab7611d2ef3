/*
 * Lists an air plug's electricity use and cost by month, read from the library's device record for
 * the handle passed in. upData fetches the AirPlug again on every start and on each library event
 * 4 or SAE_INFO_MODIFY, then has MonthAdapter redraw from the shared aplug field. A missing device
 * or airPlug leaves the list empty. Tapping a row gives the handle and the zero-based month
 * position to the detail screen.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AirPlug;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.utils.ViewUtils;

/**
 * Electricity of an air plug (tab 1 of AirPlugTabActivity; "handle" is the device): one row a
 * month with its use and cost. A row opens AirPlugElectricDetailActivity for that month.
 */
public class AirPlugElectricActivity extends BaseActivity {
	@ViewInject(R.id.list)
	private ListView list;
	@ViewInject(R.id.RelativeLayout_page_list)
	private View view_env;

	/**
	 * Device handle from the intent; 0 when the extra is absent.
	 */
	private int handle = 0;
	/**
	 * Shared with MonthAdapter; while it is null the list has no rows.
	 */
	private AirPlug aplug;
	private MonthAdapter month_adapter = new MonthAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitleVisibility(false);
		handle = getIntent().getIntExtra("handle", 0);
		// The environment area of the shared page_list layout is not used on this screen.
		view_env.setVisibility(View.GONE);
		list.setAdapter(month_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AirPlugElectricActivity.this, AirPlugElectricDetailActivity.class);
				intent.putExtra("handle", handle);
				// The zero-based row index, the same index MonthAdapter uses for month_peak,
				// month_valley and get_price.
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read again on every start, so values changed while another screen was on top show on
		// return.
		upData();
	}

	private void upData() {
		DevInfo dev = CLib.DevLookup(handle);
		aplug = (dev == null) ? null : dev.airPlug;
		month_adapter.notifyDataSetChanged();
	}

	@Override
	public void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		// Other events get only BaseActivity's handling.
		if (event == 4 || event == AirPlug.SAE_INFO_MODIFY) {
			upData();
		}
	}

	/** The rows: month position + 1, its peak and valley use (kWh, as the detail shows it) and cost. */
	private class MonthAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The row count follows month_peak, while getView indexes month_valley and get_price
			// with the same position.
			return (aplug == null) ? 0 : aplug.month_peak.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and injected once; a recycled row reuses the holder kept in its
			// tag.
			if (convertView == null) {
				convertView = getLayout(R.layout.liststyle_main);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView, AirPlugElectricActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each part loses its last two digits before the sum, and num/10f adds one decimal
			// place: peak 12345 and valley 6789 give 123 + 67 = 190, shown as 19.0.
			int num = aplug.month_peak[position] / 100 + aplug.month_valley[position] / 100;
			holder.title.setText((position + 1) + getString(R.string.v3_electric_month));
			holder.desp.setText(getString(R.string.v3_electric_num) + (num / 10f) + getString(R.string.plug_kwh) + "  "
					+ getString(R.string.v3_electric_sum) + aplug.get_price(position, AirPlug.ELECTRIC_TOTAL) + getString(R.string.v3_electric_rmb));
			return convertView;
		}
	}

	public class ViewHolder {
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView title;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView desp;
	}
}
