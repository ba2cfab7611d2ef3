/*
 * Shows the alarm logs stored for one device and marks them read. onCreate finds the device by the
 * "handle" extra and loads its logs from the log database into the logs list. It then clears the
 * unread state in the database, on the DevInfo and in the push config, and LogAdapter draws rows
 * from that list. A long press deletes one log from both the database and the list, and showLogs
 * switches between the list and the no-content view whenever the list changes.
 */
package com.galmevo.giearth;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Timer;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;

/**
 * The alarm logs of device "handle" from the log database, newest first. Once shown they are read
 * (the device's unread count goes to 0). A long press offers to delete a log.
 */
public class AlarmLogDetailListActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.TextView_page_list_no_content)
	private TextView text_no_content;
	@ViewInject(R.id.list)
	private ListView list_log;

	/**
	 * Null when the handle matches no device, and then logs stays empty.
	 */
	private DevInfo dev;
	private ArrayList<AlarmMsg> logs = new ArrayList<AlarmMsg>();
	private LogAdapter adapter = new LogAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.safe_detail_log_title));
		venv_bg.setVisibility(View.GONE);
		text_no_content.setText(getString(R.string.alarm_null_msg));
		list_log.setAdapter(adapter);
		list_log.setOnItemLongClickListener(this);
		Bundle Extras = getIntent().getExtras();
		// Without extras the lookup uses handle 0.
		dev = CLib.DevLookup(Extras == null ? 0 : Extras.getInt("handle", 0));
		if (dev != null) {
			setTitle(dev.getShowNickorName());
			SQLiteUtils.initLog(this, dev.sn);
			// Read before set_all_log_read, so each AlarmMsg keeps the read flag it had before
			// this visit and getView can mark the ones that were new.
			logs = SQLiteUtils.get_logs(this, dev.sn);
			SQLiteUtils.set_all_log_read(this, dev.sn);
			// Also cleared on the shared DevInfo, so the device list shows no badge for this
			// device on return.
			dev.unreadLogs = 0;
			ConfigUtils.clearUnreadPush(dev.sn);
		}
		showLogs();
	}

	private void showLogs() {
		// Exactly one of the list and the no-content view is visible, chosen by whether logs is
		// empty.
		list_log.setVisibility(logs.isEmpty() ? View.GONE : View.VISIBLE);
		layout_no_content.setVisibility(logs.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// A one-entry menu, so onClick does not check which.
		String[] items = { getString(R.string.delete_alarm_log) };
		new CustomDialog(this).setTitle(getString(R.string.title_control)).setCancelable(true)
				.setItems(items, new CustomDialogInterface.OnClickListener() {
					@Override
					public void onClick(CustomDialogInterface dialog, int which, CharSequence item) {
						// The log is deleted by uuid from the database, then the same index is
						// removed from the list in memory, so row positions stay aligned with
						// logs. logs is filled only when dev was found, so dev is set whenever a
						// row exists to press.
						SQLiteUtils.delete_log(AlarmLogDetailListActivity.this, dev.sn, logs.get(position).alarm_uuid);
						logs.remove(position);
						showLogs();
						dialog.dismiss();
					}
				}).show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	public class ViewHolder {
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_msg;
		@ViewInject(R.id.txt_list_defualt_desp2)
		TextView txt_time;
		@ViewInject(R.id.txt_list_defualt_state)
		TextView txt_state;
	}

	private class LogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return logs.size();
		}

		@Override
		public Object getItem(int position) {
			return logs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated and injected once; a recycled row reuses the holder kept in its
			// tag.
			if (view == null) {
				view = getLayout(R.layout.liststyle_main);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, AlarmLogDetailListActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			AlarmMsg log = logs.get(position);
			holder.txt_msg.setText(log.alarm_msg);
			holder.txt_time.setText(Timer.getTime(log.alarm_time, "yyyy-MM-dd HH:mm:ss"));
			// Logs unread until this visit are marked.
			holder.txt_state.setText(log.is_read ? "" : getString(R.string.safe_push_unread_log_title));
			return view;
		}
	}
}
