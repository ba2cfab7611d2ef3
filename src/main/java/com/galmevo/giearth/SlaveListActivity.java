/*
 * Lists the slaves of one device and rebuilds the list whenever the library reports event 4.
 * onCreate reads the device handle, attaches the adapter and calls initData. initData copies the
 * device's slave range of objs into slaves and switches between the list and the empty message.
 * SlaveAdapter renders rows from that same list, and a tap on a row goes to onClickSlave.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Slaves of a device (DevInfo.objs[idx_slave, +num_slave)); "handle" is the device. An IR
 * transmitter among them opens IRReporterListActivity, which closes this screen through
 * ActivityManagement.finishActivity(SlaveListActivity.class).
 */
public class SlaveListActivity extends BaseActivity {
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	@ViewInject(R.id.list)
	private ListView list_slave;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;

	/**
	 * Device handle from the "handle" extra, or 0 when it is absent; DevLookup then returns null
	 * and the list stays empty.
	 */
	private int handle;
	/**
	 * initData refills this list in place and SlaveAdapter reads it, so each change is followed by
	 * notifyDataSetChanged, as initData does.
	 */
	private ArrayList<Slave> slaves = new ArrayList<Slave>();
	private SlaveAdapter adapter = new SlaveAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.slave_title));
		handle = getIntent().getIntExtra("handle", 0);
		venv_bg.setVisibility(View.GONE);
		list_slave.setAdapter(adapter);
		initData();
	}

	private void initData() {
		// Cleared first so that each refresh rebuilds from the current device state instead of
		// appending duplicates.
		slaves.clear();
		DevInfo dev = CLib.DevLookup(handle);
		if (dev != null && dev.objs != null) {
			// Slaves sit in a contiguous run of objs starting at idx_slave. For example, idx_slave
			// 2 and num_slave 3 copy objs[2], objs[3] and objs[4]. Each entry is cast to Slave, so
			// that range must hold only Slave objects.
			for (int i = dev.idx_slave; i < dev.idx_slave + dev.num_slave; i++) {
				slaves.add((Slave) dev.objs[i]);
			}
		}
		// With no slaves, the list is hidden and the no-content panel is shown in its place.
		boolean empty = slaves.size() == 0;
		list_slave.setVisibility(empty ? View.GONE : View.VISIBLE);
		layout_no_content.setVisibility(empty ? View.VISIBLE : View.GONE);
		text_no_content.setText(getString(R.string.slave_no_slave));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void CallbackHandler(int event, int obj_handle, int err_no) {
		super.CallbackHandler(event, obj_handle, err_no);
		// Event 4 triggers a full rebuild from the device, whatever the object handle.
		if (event == 4) {
			initData();
		}
	}

	private void onClickSlave(Slave slave) {
		// Only slaves with IR react; a tap on any other row does nothing.
		if (slave.has_ir) {
			Intent it = new Intent(this, IRReporterListActivity.class);
			it.putExtra("handle", handle);
			it.putExtra("slave_handle", slave.handle);
			it.putExtra("name", slave.name);
			startActivity(it);
		}
	}

	class ViewHolder {
		@ViewInject(R.id.rel_list_defualt)
		View bar;
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_desp_line1;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_desp_line2;
	}

	private class SlaveAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return slaves.size();
		}

		@Override
		public Object getItem(int position) {
			return slaves.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. A new view gets its fields injected once and its holder stored in
			// the tag; a reused view takes the holder back from that tag.
			if (view == null) {
				view = getLayout(R.layout.liststyle_main);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, SlaveListActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final Slave slave = slaves.get(position);
			holder.img.setImageResource(slave.getImage());
			holder.txt_desp_line1.setText(slave.name);
			holder.txt_desp_line2.setText(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(slave.sn));
			// A new listener is set on every bind, so a recycled row always opens the slave now at
			// its position.
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSlave(slave);
				}
			});
			return view;
		}
	}
}
