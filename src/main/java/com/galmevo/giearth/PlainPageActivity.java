package com.galmevo.giearth;

import android.os.Bundle;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.MyUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Parent of the plain screens: a title naming the screen (from getTitleRes) and one text saying what
 * the extras point at. Handles ("handle", "dev_handle", "slave_handle", "dev_upgrade_handle") are looked
 * up through CLib; given names, serials and accounts are shown as they are. A handle of nothing
 * shows nothing. ShowTitle=false (tab children) hides the title bar.
 */
public abstract class PlainPageActivity extends BaseActivity {

	private static final String[] HANDLE_KEYS = { "handle", "dev_handle", "slave_handle", "dev_upgrade_handle" };
	private static final String[] NAME_KEYS = { "slave_name", "title" };
	private static final String[] SN_KEYS = { "slave_sn", "dev_sn" };
	private static final String[] ACCOUNT_KEYS = { "username", "phone_num" };

	@ViewInject(R.id.txt_plain_page_target)
	TextView txt_target;

	/** The string naming this screen, shown as its title. */
	protected abstract int getTitleRes();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_plain);
		setTitle(getString(getTitleRes()));

		Bundle Extras = getIntent().getExtras();
		if (Extras != null) {
			setTitleVisibility(Extras.getBoolean("ShowTitle", true));
			// A set, so that a looked-up name and the same name given as an extra show once.
			LinkedHashSet<String> lines = new LinkedHashSet<String>();
			for (String key : HANDLE_KEYS) {
				if (Extras.containsKey(key)) {
					addHandleLines(lines, Extras.getInt(key, 0));
				}
			}
			for (String key : NAME_KEYS) {
				if (Extras.getString(key) != null) {
					lines.add(getString(R.string.sys_dev_nickname) + Extras.getString(key));
				}
			}
			for (String key : SN_KEYS) {
				if (Extras.containsKey(key)) {
					lines.add(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(Extras.getLong(key)));
				}
			}
			// "username" may be a String or a long (a device serial).
			for (String key : ACCOUNT_KEYS) {
				if (Extras.get(key) != null) {
					lines.add(getString(R.string.plain_page_account) + Extras.get(key));
				}
			}
			ArrayList<String> accounts = Extras.getStringArrayList("data");
			if (accounts != null) {
				for (String account : accounts) {
					lines.add(getString(R.string.plain_page_account) + account);
				}
			}
			StringBuilder text = new StringBuilder();
			for (String line : lines) {
				text.append(line).append('\n');
			}
			txt_target.setText(text.toString().trim());
		}
	}

	/**
	 * Adds the name and serial of what the handle points at: a slave or camera, else the phone
	 * number of a phone user, else a device (for a device user's handle, its device).
	 */
	private void addHandleLines(LinkedHashSet<String> lines, int handle) {
		Obj obj = CLib.ObjLookupByHandle(handle);
		if (obj != null) {
			lines.add(getString(R.string.sys_dev_nickname) + obj.name);
			lines.add(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(obj.sn));
			return;
		}
		UserInfo user = CLib.UserLookup(handle);
		if (user != null && user.UserHandle == handle && user.is_phone_user) {
			lines.add(getString(R.string.plain_page_account) + user.username);
			return;
		}
		DevInfo dev = CLib.DevLookup(handle);
		if (dev != null) {
			lines.add(getString(R.string.sys_dev_nickname) + dev.getShowNickorName());
			lines.add(getString(R.string.sys_dev_sn) + MyUtils.formatSnShow(dev.sn));
		}
	}
}
