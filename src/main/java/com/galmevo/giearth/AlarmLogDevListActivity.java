/*
 * Lists the devices of one user with their unread alarm counts and is reached from an alarm
 * notification. onCreate reads the "handle" and "unread_logs" extras and shows a banner with the
 * count. onStart looks the user up again each time, replaces the shared devs array and switches
 * between the list and the no-content view. DevAdapter draws each device with a count badge, and a
 * tap opens the detail list for that device's handle, which resets its unread count.
 */
package com.galmevo.giearth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.ViewUtils;

/**
 * The alarm logs by device, opened from an alarm notification: the devices of the user that holds
 * "handle", each with its unread alarm count ("unread_logs" is the count the notification told of).
 * A device opens its AlarmLogDetailListActivity.
 */
public class AlarmLogDevListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	@ViewInject(R.id.RelativeLayout_page_list)
	private View venv_bg;
	@ViewInject(R.id.TextView_page_list_alarm_num)
	private TextView text_alarm_num;
	@ViewInject(R.id.RelativeLayout_page_list_no_content)
	private RelativeLayout layout_no_content;
	@ViewInject(R.id.list)
	private ListView list_dev;

	/**
	 * User handle; stays 0 when the intent has no extras.
	 */
	private int handle;
	/**
	 * Starts as an empty array rather than null, so DevAdapter can read its length before onStart
	 * has run.
	 */
	private DevInfo[] devs = new DevInfo[0];
	private DevAdapter adapter = new DevAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		setTitle(getString(R.string.alarm_log));
		venv_bg.setVisibility(View.GONE);
		Bundle Extras = getIntent().getExtras();
		if (Extras != null) {
			handle = Extras.getInt("handle", 0);
			int unread_logs = Extras.getInt("unread_logs", 0);
			// When there are no unread logs, the banner keeps the visibility its layout gives it.
			if (unread_logs > 0) {
				text_alarm_num.setVisibility(View.VISIBLE);
				// replaceAll puts the count in place of every X in the text, so 5 unread logs show
				// as 5 wherever X stood.
				text_alarm_num.setText(getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + unread_logs));
			}
		}
		list_dev.setAdapter(adapter);
		list_dev.setOnItemClickListener(this);
	}

	/** Read again each time, so counts read in the detail list are shown on return. */
	@Override
	protected void onStart() {
		super.onStart();
		UserInfo user = CLib.UserLookup(handle);
		// A missing user or device array gives an empty list rather than null.
		devs = (user != null && user.dev != null) ? user.dev : new DevInfo[0];
		boolean empty = devs.length == 0;
		list_dev.setVisibility(empty ? View.GONE : View.VISIBLE);
		layout_no_content.setVisibility(empty ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, AlarmLogDetailListActivity.class);
		// The detail screen looks the device up again by this handle.
		intent.putExtra("handle", devs[position].handle);
		startActivity(intent);
	}

	public class ViewHolder {
		@ViewInject(R.id.img_list_defualt)
		ImageView img;
		@ViewInject(R.id.txt_list_defualt_desp1)
		TextView txt_name;
		@ViewInject(R.id.text_list_defualt_num)
		TextView txt_num;
	}

	private class DevAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devs.length;
		}

		@Override
		public Object getItem(int position) {
			return devs[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = getLayout(R.layout.liststyle_main);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view, AlarmLogDevListActivity.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			DevInfo dev = devs[position];
			holder.img.setImageResource(DevInfo.getDevImg(dev.sub_type));
			holder.txt_name.setText(dev.getShowNickorName());
			// The badge is hidden at 0, and counts over 99 show as "99+": 150 gives "99+" and 7
			// gives "7".
			holder.txt_num.setVisibility(dev.unreadLogs > 0 ? View.VISIBLE : View.GONE);
			holder.txt_num.setText("" + (dev.unreadLogs > 99 ? "99+" : dev.unreadLogs));
			return view;
		}
	}
}
