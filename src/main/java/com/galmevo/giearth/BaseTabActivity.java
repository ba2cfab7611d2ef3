package com.galmevo.giearth;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.ixnezo.clib.DevUpgradeInfo;
import com.ixnezo.skin.ColorUtils;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.List;

/**
 * Base of the app's tab screens: like BaseActivity (page shell with the title bar, injection,
 * ActivityManagement, library events while resumed) for a layout that holds a TabHost with the ids
 * android:id/tabhost, tabs and tabcontent; tabHost is that TabHost once setContentView ran.
 */
public class BaseTabActivity extends TabActivity {

	protected Config ConfigUtils;
	protected DevUpgradeInfo dUpgradeInfo;
	/**
	 * The title bar's "more" button; shown once a menu is set.
	 */
	protected Button btnMore;
	protected ColorUtils colorUtils;
	protected TabHost tabHost;
	private BaseActivity.TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityManagement.getInstance().addActivity(this, getIntent().getExtras());
		ConfigUtils = Config.getInstance(this);
		dUpgradeInfo = DevUpgradeInfo.getInstance(this);
		colorUtils = new ColorUtils();
		BaseActivity.installEventHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseActivity.resumedActivities.add(this);
	}

	@Override
	protected void onPause() {
		BaseActivity.resumedActivities.remove(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityManagement.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Shows the layout in the page shell under the title bar and injects the screen's members;
	 * TabActivity finds the TabHost in it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		titleBar = new BaseActivity.TitleBar(this, layoutResID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackBtnClick();
			}
		});
		btnMore = titleBar.more;
		super.setContentView(titleBar.page);
		// The TabHost TabActivity set up; looked up by id since Robolectric's getTabHost() gives a
		// detached one.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		ViewUtils.inject(this, titleBar.page, this);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (titleBar != null)
			titleBar.title.setText(title);
	}

	/**
	 * Adds a button with the given picture to the title bar (at most three).
	 */
	public void addTitleButton(int drawableRes, View.OnClickListener listener) {
		titleBar.addButton(drawableRes, listener);
	}

	/**
	 * Removes the buttons added by addTitleButton.
	 */
	public void cleranTitleButton() {
		titleBar.clearButtons();
	}

	/**
	 * Replaces the "more" menu; showMoreButton shows the title bar's "more" button that opens it.
	 */
	public void setMoreMenu(boolean showMoreButton, List<MoreMenuData> data,
			CustomDialogInterface.OnClickListener listener) {
		titleBar.setMoreMenu(showMoreButton, data, listener, dUpgradeInfo);
	}

	/**
	 * A library event; screens override it.
	 */
	protected void CallbackHandler(int event, int obj_handle, int err_no) {
	}

	/**
	 * The title bar's back button: leaves the screen.
	 */
	protected void onBackBtnClick() {
		finish();
	}
}
