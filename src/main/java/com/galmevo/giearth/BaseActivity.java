package com.galmevo.giearth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevUpgradeInfo;
import com.ixnezo.clib.EnvMonitorInfo;
import com.ixnezo.skin.ColorUtils;
import com.ixnezo.utils.ActivityManagement;
import com.ixnezo.utils.BitmapUtils;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.SQLiteHelper;
import com.ixnezo.utils.ViewUtils;
import com.ixnezo.view.MoreMenuData;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: shows each screen's layout under the app's title bar (title, back
 * button, added buttons, "more" menu), injects its @ViewInject fields and @OnClick methods,
 * registers it with ActivityManagement and hands it the library's events (CallbackHandler) while it
 * is resumed.
 */
public class BaseActivity extends Activity {

	/**
	 * Set when a screen closes back to the phone main page.
	 */
	public static boolean showBindTip = false;

	/**
	 * The resumed BaseActivity and BaseTabActivity screens: the ones the library's events go to.
	 */
	static final List<Activity> resumedActivities = new ArrayList<Activity>();
	private static Handler eventHandler;

	protected SharedPreferences ihomePref;
	protected SQLiteHelper SQLiteUtils;
	protected Config ConfigUtils;
	protected BitmapUtils bitmapUtils;
	protected DevUpgradeInfo dUpgradeInfo;
	/**
	 * The title bar's "more" button; shown once a menu is set.
	 */
	protected Button btnMore;
	protected ColorUtils colorUtils;
	private TitleBar titleBar;

	private View.OnClickListener commonButtonOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onEveryButtonClicked(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page shell brings its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityManagement.getInstance().addActivity(this, getIntent().getExtras());
		ihomePref = getSharedPreferences("iHome", MODE_PRIVATE);
		SQLiteUtils = SQLiteHelper.getInstance();
		SQLiteUtils.create_main_db(this);
		ConfigUtils = Config.getInstance(this);
		bitmapUtils = BitmapUtils.getInstance(this);
		dUpgradeInfo = DevUpgradeInfo.getInstance(this);
		colorUtils = new ColorUtils();
		installEventHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedActivities.add(this);
	}

	@Override
	protected void onPause() {
		resumedActivities.remove(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ActivityManagement.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Makes CLib.ServiceHandler the handler that gives each library event (what = event; data ints
	 * "event", "obj_handle", "err_no") to CallbackHandler of every resumed screen, once each.
	 */
	static void installEventHandler() {
		if (eventHandler == null) {
			eventHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					int event = data.getInt("event");
					int obj_handle = data.getInt("obj_handle");
					int err_no = data.getInt("err_no");
					for (Activity activity : new ArrayList<Activity>(resumedActivities)) {
						// A screen paused while an earlier one handled the event is skipped.
						if (!resumedActivities.contains(activity))
							continue;
						if (activity instanceof BaseActivity)
							((BaseActivity) activity).CallbackHandler(event, obj_handle, err_no);
						else
							((BaseTabActivity) activity).CallbackHandler(event, obj_handle, err_no);
					}
				}
			};
		}
		CLib.ServiceHandler = eventHandler;
	}

	/**
	 * Shows the layout in the page shell under the title bar, then injects the screen's
	 * @ViewInject fields and binds its @OnClick methods.
	 */
	@Override
	public void setContentView(int layoutResID) {
		titleBar = new TitleBar(this, layoutResID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackBtnClick();
			}
		});
		btnMore = titleBar.more;
		super.setContentView(titleBar.page);
		ViewUtils.inject(this, titleBar.page, this);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (titleBar != null)
			titleBar.title.setText(title);
	}

	public void setTitleVisibility(boolean visible) {
		titleBar.bar.setVisibility(visible ? View.VISIBLE : View.GONE);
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
	 * A newly inflated view of the layout.
	 */
	public View getLayout(int layoutRes) {
		return getLayoutInflater().inflate(layoutRes, null);
	}

	/**
	 * Fills the environment lines (weather and air of the device's place, as the library last
	 * reported them) into envLayout; without any, envLayout is hidden.
	 */
	public void initEnvInfo(RelativeLayout banner, LinearLayout envLayout, int handle, String sn,
			String vendorId) {
		EnvMonitorInfo info = CLib.ClEnvMonitorGetInfo(handle);
		envLayout.removeAllViews();
		if (info != null && info.get_weather_done) {
			addEnvLine(envLayout, R.string.env_info_city, info.city);
			addEnvLine(envLayout, R.string.env_info_weather, info.weather);
			addEnvLine(envLayout, R.string.env_info_temperature, info.temperature + "℃");
			addEnvLine(envLayout, R.string.env_humidity, info.humidity + "%");
		}
		if (info != null && info.get_air_done) {
			addEnvLine(envLayout, R.string.env_info_air, info.air_quality);
			addEnvLine(envLayout, R.string.env_pm25, String.valueOf(info.pm25));
		}
		envLayout.setVisibility(envLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	private void addEnvLine(LinearLayout envLayout, int nameRes, String value) {
		TextView line = new TextView(this);
		line.setText(getString(nameRes) + ": " + value);
		envLayout.addView(line);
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

	/**
	 * Click of a view that uses getCommonButtonOnclickListener(); screens override it.
	 */
	protected void onEveryButtonClicked(View v) {
	}

	public View.OnClickListener getCommonButtonOnclickListener() {
		return commonButtonOnclickListener;
	}

	/**
	 * Applies the saved language to the resources; called before setContentView.
	 */
	public void setLanguage() {
		ConfigUtils.switchLanguage(ConfigUtils.getLanguage(), this);
	}

	/**
	 * The page shell (R.layout.main_page) of BaseActivity and BaseTabActivity: the title bar over
	 * the content area that holds the screen's layout, and the "more" menu.
	 */
	static class TitleBar {
		final Activity activity;
		final View page;
		final View bar;
		final TextView title;
		final Button more;
		final Button[] buttons;
		private CustomDialog moreMenu;

		TitleBar(Activity activity, int layoutResID, View.OnClickListener backListener) {
			this.activity = activity;
			LayoutInflater inflater = activity.getLayoutInflater();
			page = inflater.inflate(R.layout.main_page, null);
			inflater.inflate(layoutResID, (ViewGroup) page.findViewById(R.id.LinearLayout_main_page_content), true);
			bar = page.findViewById(R.id.LinearLayout_main_page_title);
			title = (TextView) page.findViewById(R.id.TextView_custom_title_title);
			title.setText(activity.getTitle());
			page.findViewById(R.id.Button_custom_title_back).setOnClickListener(backListener);
			buttons = new Button[] { (Button) page.findViewById(R.id.Button_custom_title_btn1),
					(Button) page.findViewById(R.id.Button_custom_title_btn2),
					(Button) page.findViewById(R.id.Button_custom_title_btn3) };
			more = (Button) page.findViewById(R.id.Button_custom_title_more);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (moreMenu != null)
						moreMenu.show();
				}
			});
		}

		/**
		 * Puts the button on the first free place; with all three taken it is not shown.
		 */
		void addButton(int drawableRes, View.OnClickListener listener) {
			for (Button button : buttons) {
				if (button.getVisibility() != View.VISIBLE) {
					button.setBackgroundResource(drawableRes);
					button.setOnClickListener(listener);
					button.setVisibility(View.VISIBLE);
					return;
				}
			}
		}

		void clearButtons() {
			for (Button button : buttons) {
				button.setVisibility(View.GONE);
				button.setOnClickListener(null);
			}
		}

		/**
		 * Builds the menu now, so the upgrade and message badges can attach to its rows; a pick
		 * closes the menu and gives the listener the row's index and label.
		 */
		void setMoreMenu(boolean showMoreButton, List<MoreMenuData> data,
				final CustomDialogInterface.OnClickListener listener, DevUpgradeInfo dUpgradeInfo) {
			more.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
			LinearLayout rows = new LinearLayout(activity);
			rows.setOrientation(LinearLayout.VERTICAL);
			ScrollView scroll = new ScrollView(activity);
			scroll.addView(rows);
			final CustomDialog menu = new CustomDialog(activity).setCancelable(true).setView(scroll);
			for (int i = 0; i < data.size(); i++) {
				final int which = i;
				final String label = data.get(i).getTitle();
				View row = activity.getLayoutInflater().inflate(R.layout.more_menu_item, rows, false);
				((ImageView) row.findViewById(R.id.ImageView_more_menu_item_icon)).setImageResource(data.get(i).getIcon());
				((TextView) row.findViewById(R.id.TextView_more_menu_item_title)).setText(label);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.dismiss();
						listener.onClick(menu, which, label);
					}
				});
				rows.addView(row);
				dUpgradeInfo.getDevUpMenuItemCallBack(row, label);
			}
			moreMenu = menu;
		}
	}
}
