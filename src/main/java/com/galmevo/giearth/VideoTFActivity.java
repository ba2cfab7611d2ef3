/*
 * Plays back recordings stored on a camera's TF card. The user picks a day, then a two-hour slot,
 * then a point by dragging a seek bar. Startup or a camera switch asks the native library for the
 * recording list, and CallbackHandler receives its events. When the list arrives, the code picks
 * the two-hour window holding the latest recording, paints it on the seek bar, enables the slot
 * buttons and starts playback. Picture events decode each JPEG frame into the view and move the
 * seek bar, and the first one starts a one-second timer that refreshes the stream statistics.
 * TimeZero and TimeTwentyFour bound the chosen day and are shared by the slot buttons, the window
 * logic and the day label.
 */
package com.galmevo.giearth;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Obj;
import com.ixnezo.clib.PlugTimer;
import com.ixnezo.clib.Slave;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.clib.VideoInfo;
import com.ixnezo.clib.VideoStat;
import com.ixnezo.clib.VtapInfo;
import com.ixnezo.clib.VtapPicture;
import com.ixnezo.utils.AudioPlayer;
import com.ixnezo.utils.FileUtils;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.MyUtils;
import com.ixnezo.view.AlertToast;
import com.ixnezo.view.dialog.CustomDialog;
import com.ixnezo.view.dialog.CustomDialogInterface;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoTFActivity extends BaseActivity {
	@ViewInject(R.id.LinearLayout_page_tf_video_camera_content)
	private LinearLayout camera_content;
	@ViewInject(R.id.RelativeLayout_page_tf_video_controls)
	private RelativeLayout layout_controls_panel;
	@ViewInject(R.id.RelativeLayout_page_tf_video_info_panel)
	private RelativeLayout layout_info_panel;
	@ViewInject(R.id.RelativeLayout_page_tf_video_time_picker_panel)
	private RelativeLayout layout_time_picker_panel;
	@ViewInject(R.id.SeekBar_page_tf_video_progress)
	private SeekBar seekbar_progress;

	@ViewInject(R.id.TableLayout_page_tf_video_info)

	private TableLayout layout_video_info;
	@ViewInject(R.id.TextView_page_tf_video_speed)
	private TextView text_video_speed;
	@ViewInject(R.id.TextView_page_tf_video_quality)
	private TextView text_video_quality;
	@ViewInject(R.id.TextView_page_tf_video_fps)
	private TextView text_video_fps;
	@ViewInject(R.id.TextView_page_tf_video_people)
	private TextView text_video_people;
	@ViewInject(R.id.TextView_page_tf_video_date_time)
	private TextView text_video_time;

	@ViewInject(R.id.TextView_page_tf_video_title)
	private TextView text_title;

	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time0)
	private Button btn_time_picker_time0;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time2)
	private Button btn_time_picker_time2;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time4)
	private Button btn_time_picker_time4;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time6)
	private Button btn_time_picker_time6;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time8)
	private Button btn_time_picker_time8;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time10)
	private Button btn_time_picker_time10;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time12)
	private Button btn_time_picker_time12;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time14)
	private Button btn_time_picker_time14;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time16)
	private Button btn_time_picker_time16;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time18)
	private Button btn_time_picker_time18;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time20)
	private Button btn_time_picker_time20;
	@ViewInject(R.id.LinearLayout_page_tf_video_time_picker_time22)
	private Button btn_time_picker_time22;

	@ViewInject(R.id.TextView_page_tf_video_time_picker_date)
	private TextView text_time_picker_date;

	@ViewInject(R.id.TextView_page_tf_video_laoding)
	private TextView text_laoding;

	/**
	 * Created in code and added to camera_content in onCreate; every decoded frame is shown here.
	 */
	private ImageView cameraView;
	private SimpleDateFormat sdf;
	private SimpleDateFormat sdf_hms;
	private Bundle Extras;
	private boolean isShowControls;
	/**
	 * bitmap and bitmap_backup point at the same decoded frame once showVideo succeeds;
	 * bitmap_backup is the one recycled before the next frame is decoded.
	 */
	private Bitmap bitmap;
	private Bitmap bitmap_backup;
	/**
	 * Raw JPEG bytes of the last frame shown; onClickCapture writes exactly these bytes to the SD
	 * card.
	 */
	private byte[] jpgdata;
	private VideoInfo video_info;
	private VtapInfo[] vtap_info;
	private AudioPlayer audio_player = null;
	private Runnable runnable = null;
	private int slave_handle;
	/**
	 * Seconds timestamp of the last frame shown. initViews resets it to 0, and onStart resumes
	 * playback from it only when it is positive.
	 */
	private int play_time;
	/**
	 * Bounds in seconds of the two-hour window the seek bar covers; end is inclusive, so end =
	 * start + 7199.
	 */
	private int seek_bar_time_start, seek_bar_time_end;
	private String select_time;

	/**
	 * Length of the seek-bar window in seconds: 7200, two hours.
	 */
	private final int SEEK_BAR_TIME_AXIS = (60 * 60 * 2);
	/**
	 * Local midnight at the start and at the end of the chosen day, as seconds timestamps; set
	 * only through initTime.
	 */
	private int TimeZero, TimeTwentyFour;
	/**
	 * Cameras the user can switch to; rebuilt by every initViews call, so it never holds the
	 * camera being shown.
	 */
	private List<Obj> CameraHandles = new ArrayList<Obj>();
	/**
	 * True while a finger is on the seek bar; showVideo then leaves the progress alone so frames
	 * do not fight the drag.
	 */
	private volatile boolean SeekTrackingTouch;

	public DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Playback of the old day stops before the list is cleared, so no frame from it moves
			// the seek bar afterwards.
			CLib.ClVtapStop(slave_handle);
			vtap_info = null;
			seekbar_progress.setEnabled(false);
			// This runs before initTime, so it formats the old day's date. The setText below then
			// overwrites the label. vtap_info is already null here, so every slot button stays
			// disabled until the new list arrives.
			initTimePicker();
			// monthOfYear is zero-based, hence the +1; the "yyyy-M-d" form matches sdf, so
			// getUTCTime can parse it once a time is appended.
			select_time = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
			int select_utc_time = getUTCTime(select_time + " 00:00:00");
			text_time_picker_date.setText(select_time);
			text_laoding.setText(getString(R.string.info_video_loading));
			text_laoding.setVisibility(View.VISIBLE);

			// The day bounds must be set before the list arrives, because the list-ready event
			// uses them to pick the window and the slot buttons.
			initTime(select_utc_time);
			CLib.ClQueryVtapList(slave_handle, select_utc_time);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLanguage();
		setContentView(R.layout.page_tf_video);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitleVisibility(false);
		// The camera handle comes from the "handle" extra and defaults to 0 when absent.
		Extras = this.getIntent().getExtras();
		if (Extras != null) {
			slave_handle = Extras.getInt("handle", 0);
		}
		cameraView = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The view is built in code and put into the container; any views already in it are
		// removed first.
		camera_content.removeAllViews();
		camera_content.addView(cameraView, params);
		initViews();
		if (Extras != null) {
			// Without a TF card there is no list to ask for, as when switching cameras.
			if (video_info != null && video_info.record_status == 1)
				text_laoding.setText(getString(R.string.no_tf_card));
			else
				CLib.ClQueryVtapList(slave_handle, 0);
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Resumes from the last frame time after onStop stopped playback; before any frame has
		// arrived play_time is 0 and nothing starts.
		if (play_time > 0)
			CLib.ClVtapStart(slave_handle, play_time, 2);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playback and audio stop whenever the screen is hidden; audio_player is set to null so
		// the next sound event starts a new player.
		CLib.ClVtapStop(slave_handle);
		if (audio_player != null) {
			audio_player.stopPlaying();
			audio_player = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frames are recycled only here and in showVideo; both check isRecycled first, so a bitmap
		// is never recycled twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (bitmap_backup != null && !bitmap_backup.isRecycled()) {
			bitmap_backup.recycle();
			bitmap_backup = null;
		}
		if (runnable != null || TimerHandler != null) {
			TimerHandler.removeCallbacks(runnable);
		}
	}

	/**
	 * Resets all per-camera state for the current slave_handle. Callers switching cameras must set
	 * slave_handle first, and onCreate calls it once. It does not query the list; its callers do
	 * that after checking video_info.
	 */
	private void initViews() {
		play_time = 0;
		// The title falls back to the layout's text when the handle does not resolve to an object.
		Obj obj = CLib.ObjLookupByHandle(slave_handle);
		if (obj != null)
			text_title.setText(obj.name);
		HiddenControlPanel();
		// sdf must exist before initTime below, since getTimeZero and getTimeTwentyFour parse
		// through getUTCTime, which uses sdf.
		sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.getDefault());
		sdf_hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		seekbar_progress.setEnabled(false);
		InitCameraHandles();
		seekbar_progress
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						text_laoding.setVisibility(View.GONE);
						seekbar_progress.getProgress();
						// Converts the released position back to seconds. For example, with max
						// 720 each step is 7200 / 720 = 10 s, so progress 360 starts playback at
						// window start + 3600.
						CLib.ClVtapStart(
								slave_handle,
								seek_bar_time_start
										+ seekbar_progress.getProgress()
										* (SEEK_BAR_TIME_AXIS / seekbar_progress
												.getMax()), 2);
						SeekTrackingTouch = false;
						Log.Video.e("onStopTrackingTouch");
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

						SeekTrackingTouch = true;
						Log.Video.e("onStartTrackingTouch");
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Shows the time under the thumb while dragging, using the same integer
						// step as onStopTrackingTouch so the label matches where playback will
						// start.
						int time = seek_bar_time_start
								+ (SEEK_BAR_TIME_AXIS / seekbar_progress
										.getMax()) * progress;
						text_laoding.setText(sdf_hms.format(new Date(
								time * 1000L)) + "");
						text_laoding.setVisibility(View.VISIBLE);
						Log.Video.e("onProgressChanged, progress = "
								+ progress);
					}
				});

		// Today is the default day; initTimePicker then labels it and disables every slot until a
		// list arrives.
		initTime((int) (System.currentTimeMillis() / 1000L));
		initTimePicker();
		SeekTrackingTouch = false;
		vtap_info = null;
		seekbar_progress.setProgressDrawable(getResources().getDrawable(
				R.drawable.seekbar_progress_selector));
		text_laoding.setText(getString(R.string.info_video_loading));
		text_laoding.setVisibility(View.VISIBLE);

		// Fetched last; onCreate and the camera switch read record_status from it to decide
		// whether to query the list at all.
		video_info = CLib.ClVideoGetInfo(slave_handle, PlugTimer.getZone());
	}

	private void ShowControlPanel() {
		layout_controls_panel.setVisibility(View.VISIBLE);
		layout_info_panel.setVisibility(View.VISIBLE);
		layout_video_info.setVisibility(View.VISIBLE);
		isShowControls = true;
	}

	private void HiddenControlPanel() {
		layout_time_picker_panel.setVisibility(View.INVISIBLE);
		layout_controls_panel.setVisibility(View.INVISIBLE);
		layout_info_panel.setVisibility(View.INVISIBLE);
		layout_video_info.setVisibility(View.INVISIBLE);
		isShowControls = false;
	}

	@OnClick(R.id.btn_id_back)
	public void onClickBack(View v) {
		finish();
	}

	/**
	 * Builds a compact year-month-day folder name with two-digit month and day, e.g. month 3 and
	 * day 9 become "03" and "09" after the year.
	 */
	private String getCalendar() {
		Calendar c = Calendar.getInstance();
		int cYear = c.get(Calendar.YEAR);
		int cMonth = c.get(Calendar.MONTH) + 1;
		int cDay = c.get(Calendar.DAY_OF_MONTH);
		String fMonth;
		String fDay;
		if (cMonth < 10) {
			fMonth = "0" + cMonth;
		} else {
			fMonth = Integer.toString(cMonth);
		}
		if (cDay < 10) {
			fDay = "0" + cDay;
		} else {
			fDay = Integer.toString(cDay);
		}
		return cYear + fMonth + fDay;
	}

	@OnClick(R.id.RelativeLayout_page_tf_video_video_layout)
	public void onClickImage(View v) {
		if (isShowControls) {
			HiddenControlPanel();
		} else {
			ShowControlPanel();
		}
	}

	@OnClick(R.id.Button_page_tf_video_capture)
	public void onClickCapture(View v) {
		// has_establish comes from video_info, which showStat refreshes every second, so capture
		// is refused until the stream reports it is established.
		if (video_info == null || !video_info.has_establish) {
			AlertToast.showAlert(this, getString(R.string.video_no_image));
			return;
		}
		FileUtils fileUtils = new FileUtils(this);
		if (fileUtils.hasSD()) {
			// Files go under ihome/<year><month><day>/, named after the current milliseconds so
			// that repeated captures get distinct names.
			String fName = "cap" + System.currentTimeMillis() + ".jpg";
			String path = "ihome/" + getCalendar();
			fileUtils.createSDDir(path);
			path += "/" + fName;
			try {
				fileUtils.createSDFile(path);
				fileUtils.WriteSDFile(path, jpgdata);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The media-mounted broadcast with the SD path lets the system media scanner pick up
			// the new picture.
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + fileUtils.getSDPATH())));
			AlertToast.showAlert(this, getString(R.string.video_cut_image_ok));
		}
	}

	@OnClick(R.id.TextView_page_tf_video_time_picker_date)
	public void onClickDatePick(View v) {
		SelectDate();
	}

	@OnClick(R.id.Button_page_tf_video_time_picker)
	public void onClickTimePick(View v) {
		if (video_info != null && video_info.record_status == 1)
			return;// 无存储卡时不显示时间选择布局
		// Toggles the slot panel; it is hidden again with GONE here, but with INVISIBLE by
		// HiddenControlPanel.
		if (layout_time_picker_panel.getVisibility() != View.VISIBLE) {
			layout_time_picker_panel.setVisibility(View.VISIBLE);
		} else {
			layout_time_picker_panel.setVisibility(View.GONE);
		}
	}

	private boolean checkLoginType(int handle) {
		DevInfo dev = CLib.DevLookup(handle);
		// True when the device is not found or its login type is anything other than LT_UNBIND.
		return dev == null || dev.login_type != DevInfo.LT_UNBIND;
	}

	/**
	 * Walks every device of the user found for slave_handle and, for each, its num_slave slaves
	 * stored in objs starting at idx_slave. It keeps those with video, status 2 and video
	 * recording that pass checkLoginType and are not the current camera.
	 */
	private void InitCameraHandles() {
		CameraHandles.clear();
		UserInfo user = CLib.UserLookup(slave_handle);
		if (user != null && user.dev != null) {
			for (int i = 0; i < user.dev.length; i++) {
				DevInfo dev = user.dev[i];
				if (dev != null)
					for (int j = 0; j < dev.num_slave; j++) {
						Slave camera = (Slave) dev.objs[dev.idx_slave + j];
						if (camera.has_video() && camera.status == 2
								&& camera.has_video_record
								&& checkLoginType(camera.handle)
								&& slave_handle != camera.handle) {
							CameraHandles.add(camera);
						}
					}
			}
		}
	}

	@OnClick(R.id.Button_page_tf_video_video_switch)
	public void onClickVideoSwitch(View v) {
		if (CameraHandles == null)
			return;
		// With exactly one other camera the switch happens at once; with more, the user picks one
		// from a dialog.
		if (CameraHandles.size() == 0) {
			AlertToast.showAlertCenter(this,
					getString(R.string.video_switch_no_camera));
		} else if (CameraHandles.size() == 1) {
			CLib.ClVtapStop(slave_handle);
			if (audio_player != null) {
				audio_player.stopPlaying();
				audio_player = null;
			}
			// The last frame is cleared so the old camera's picture does not stay on screen while
			// the new one loads.
			cameraView.setImageBitmap(null);
			slave_handle = CameraHandles.get(0).handle;
			initViews();
			if (video_info != null && video_info.record_status == 1) {
				text_laoding.setText(getString(R.string.no_tf_card));
				text_laoding.setVisibility(View.VISIBLE);
			} else {
				CLib.ClQueryVtapList(slave_handle, 0);
			}
		} else if (CameraHandles.size() > 1) {// 多个摄像头时
			String item[] = new String[CameraHandles.size()];
			for (int i = 0; i < item.length; i++) {
				item[i] = CameraHandles.get(i).name;
			}
			new CustomDialog(this)
					.setTitle(getString(R.string.choose_video_switch))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(true)
					.setItems(item, new CustomDialogInterface.OnClickListener() {
						@Override
						public void onClick(CustomDialogInterface dialog,
								int which, CharSequence item) {
							CLib.ClVtapStop(slave_handle);
							if (audio_player != null) {
								audio_player.stopPlaying();
								audio_player = null;
							}
							cameraView.setImageBitmap(null);
							slave_handle = CameraHandles.get(which).handle;
							initViews();
							if (video_info != null
									&& video_info.record_status == 1) {
								text_laoding.setText(getString(R.string.no_tf_card));
								text_laoding.setVisibility(View.VISIBLE);
							} else {
								CLib.ClQueryVtapList(slave_handle, 0);
							}
						}
					}).show();
		}
	}

	/**
	 * 弹出日期选择框并触发日期选择功能
	 */
	public void SelectDate() {
		// The dialog always opens on today's date, not on the day currently shown.
		new DatePickerDialog(this, dateListener, Calendar.getInstance().get(
				Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * @param time
	 *            传入时间戳，调用此方法后，会设置当前时间的零点时间戳和24点时间戳
	 */
	private void initTime(int time) {
		TimeZero = getTimeZero(time);
		TimeTwentyFour = getTimeTwentyFour(time);
	}

	private int getTimeZero(int time) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());
		// For example, a timestamp at 15:20 local time formats to its day, and " 00:00:00" turns
		// it back into that day's local midnight.
		return getUTCTime(s.format(new Date(time * 1000L)) + " 00:00:00");
	}

	private int getTimeTwentyFour(int time) {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());
		// With SimpleDateFormat's default lenient parsing, 24:00:00 rolls over to midnight at the
		// start of the next day.
		return getUTCTime(s.format(new Date(time * 1000L)) + " 24:00:00");
	}

	/**
	 * 获取一定基准时间向后推一定时长后，所在的两个小时时间段的起始点
	 * 
	 * @param start_time
	 *            基准时间
	 * @param duration
	 *            基准时间向后推的时长
	 */
	private int getNearestTime(int start_time, int duration) {
		// Finds the start of the even-hour slot that holds start_time + duration. For example,
		// with an end at 13:30, hour is 13, which is odd, so 12:00 is returned. An end at or past
		// TimeTwentyFour is clamped to 23:59:59 and gives 22:00.
		int time = start_time + duration;
		// A start outside the current day moves TimeZero and TimeTwentyFour to the start's day,
		// which also changes what the slot buttons and day label refer to.
		if (start_time > TimeTwentyFour || start_time < TimeZero) {
			initTime(start_time);
		}
		if (time >= TimeTwentyFour) {
			time = TimeTwentyFour - 1;
		}
		int time_zero = TimeZero;
		int hour = (time - time_zero) / (60 * 60);
		if (hour % 2 == 0) {
			return time_zero + hour * (60 * 60);
		} else {
			return time_zero + (hour - 1) * (60 * 60);
		}
	}

	/**
	 * 获取user输入时间的utc时间戳<br>
	 * 
	 * @userTime user输入的时间字符串 例如： 2014-1-7 18:09:36
	 */
	private int getUTCTime(String userTime) {
		int time = 0;
		Date d;
		try {
			// The string must follow sdf's "yyyy-M-d HH:mm:ss" form in the default time zone; on a
			// parse error 0 is returned.
			d = sdf.parse(userTime);
			time = (int) (d.getTime() / 1000);// 获取时间戳
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Returns the largest hour i from 23 down to 0 with time >= TimeZero + i hours: 05:59 gives 5,
	 * anything before TimeZero gives 0, and anything past the day's end gives 23.
	 */
	private int getWhatTimeByTimeStamp(int time) {
		int i = 0;
		for (i = 23; i >= 0; i--) {
			if (time >= TimeZero + i * (60 * 60)) {
				return i;
			}
		}
		return 0;
	}

	private void setTimePickerEnable(int hours) {
		// Only even hours have a button: an odd hour enables the slot of the even hour before it.
		switch (hours - hours % 2) {
		case 0:
			btn_time_picker_time0.setEnabled(true);
			break;
		case 2:
			btn_time_picker_time2.setEnabled(true);
			break;
		case 4:
			btn_time_picker_time4.setEnabled(true);
			break;
		case 6:
			btn_time_picker_time6.setEnabled(true);
			break;
		case 8:
			btn_time_picker_time8.setEnabled(true);
			break;
		case 10:
			btn_time_picker_time10.setEnabled(true);
			break;
		case 12:
			btn_time_picker_time12.setEnabled(true);
			break;
		case 14:
			btn_time_picker_time14.setEnabled(true);
			break;
		case 16:
			btn_time_picker_time16.setEnabled(true);
			break;
		case 18:
			btn_time_picker_time18.setEnabled(true);
			break;
		case 20:
			btn_time_picker_time20.setEnabled(true);
			break;
		case 22:
			btn_time_picker_time22.setEnabled(true);
			break;
		}
	}

	private void initTimePicker() {

		SimpleDateFormat s = new SimpleDateFormat("yyyy-M-d", Locale.getDefault());
		// The label comes from TimeZero, so initTime must run first for the label to show the
		// intended day.
		text_time_picker_date.setText(s.format(new Date(TimeZero * 1000L)));
		btn_time_picker_time0.setEnabled(false);
		btn_time_picker_time2.setEnabled(false);
		btn_time_picker_time4.setEnabled(false);
		btn_time_picker_time6.setEnabled(false);
		btn_time_picker_time8.setEnabled(false);
		btn_time_picker_time10.setEnabled(false);
		btn_time_picker_time12.setEnabled(false);
		btn_time_picker_time14.setEnabled(false);
		btn_time_picker_time16.setEnabled(false);
		btn_time_picker_time18.setEnabled(false);
		btn_time_picker_time20.setEnabled(false);
		btn_time_picker_time22.setEnabled(false);
		if (vtap_info == null) {
			return;
		}
		// A recording running from hour 9 to hour 12 enables slots 8, 10 and 12, because each hour
		// from start to end is passed to setTimePickerEnable.
		for (VtapInfo info : vtap_info) {
			if (info == null)
				continue;
			int start_hours = getWhatTimeByTimeStamp(info.begin_time);
			int end_hours = getWhatTimeByTimeStamp(info.begin_time
					+ info.duration);
			for (int i = start_hours; i <= end_hours; i++) {
				setTimePickerEnable(i);
			}
		}
	}

	/**
	 * Builds the list of recording spans that fall in the window starting at start_time and paints
	 * them on the seek bar. Spans that begin before the window but reach it are trimmed to start
	 * at the window start.
	 */
	private void initSeekBar(int start_time) {

		seek_bar_time_start = start_time;
		// Callers pass an even-hour start from getNearestTime or a slot button; nothing here
		// aligns it.
		seek_bar_time_end = seek_bar_time_start + SEEK_BAR_TIME_AXIS - 1;

		List<VtapInfo> seek_has_data = new ArrayList<VtapInfo>();
		if (vtap_info != null && vtap_info.length > 0) {
			seek_has_data.clear();

			for (int i = 0; i < vtap_info.length; i++) {
				VtapInfo info = vtap_info[i];
				if (info == null)
					continue;
				if (info.begin_time >= seek_bar_time_start) {
					// 存储起点不早于seekbar计数起点的视频
					VtapInfo date_info = new VtapInfo();
					date_info.begin_time = info.begin_time;
					date_info.duration = info.duration;
					seek_has_data.add(date_info);
				} else if ((info.begin_time + info.duration) >= seek_bar_time_start) {
					// 将超出计数起点的视频截断
					VtapInfo date_info = new VtapInfo();
					date_info.begin_time = seek_bar_time_start;
					// For example, a recording beginning 600 s before the window with duration
					// 1200 s is kept as beginning at the window start with duration 600 s.
					date_info.duration = info.duration
							- (seek_bar_time_start - info.begin_time);
					seek_has_data.add(date_info);
				}
			}
		}
		drawSeekProgressBg(seek_has_data);
	}

	private void setSeekProgress(int time) {
		// When playback passes the window's end, the bar moves to the next two-hour window and
		// redraws its spans before the progress is set.
		if (time > seek_bar_time_end) {
			initSeekBar(getNearestTime(time, 0));
		}
		// One progress step stands for 10 seconds here, so 3600 s into the window gives progress
		// 360.
		seekbar_progress.setProgress((time - seek_bar_time_start) / 10);
	}

	private void drawSeekProgressBg(List<VtapInfo> seek_has_data) {
		// Uses the seek bar's current size, so it needs the bar to have been laid out with a width
		// and height above zero.
		int h = seekbar_progress.getHeight();
		int w = seekbar_progress.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(w,
				h,
				Bitmap.Config.ARGB_8888); // 创建一个和seekbar长度宽度一样的位图
		Canvas canvas = new Canvas(bitmap);
		int pad = MyUtils.dip2px(this, 2);
		Paint paint = new Paint();
		// 绘制灰色长条
		paint.setColor(Color.rgb(201, 201, 201));
		// The grey track is 2 dp above and below the vertical centre, so it is 4 dp thick and
		// spans the full width.
		canvas.drawRect(0, h / 2 - pad, w, h / 2 + pad, paint);
		// 设置画笔颜色为蓝色
		if (seek_has_data == null)
			return;
		paint.setColor(Color.rgb(81, 196, 212));
		float each_scale_w = (w / (float) seekbar_progress.getMax());

		for (int i = 0; i < seek_has_data.size(); i++) {
			VtapInfo info = seek_has_data.get(i);
			if (info == null || info.begin_time < seek_bar_time_start)
				continue;
			// 绘制蓝色长条
			float start_point = ((float) (info.begin_time - seek_bar_time_start) / (SEEK_BAR_TIME_AXIS / seekbar_progress
					.getMax())) * each_scale_w;
			float end_point = ((float) info.duration / (SEEK_BAR_TIME_AXIS / seekbar_progress
					.getMax()))
					* each_scale_w + start_point;
			canvas.drawRect(start_point + 0, h / 2 - pad, end_point, h / 2
					+ pad, paint);
		}

		// The bar becomes draggable only once a window has been painted; it stays disabled after
		// an empty or missing list.
		seekbar_progress.setEnabled(true);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		seekbar_progress.setProgressDrawable(bd);
	}

	/**
	 * Each slot button shows the two-hour window starting N hours after TimeZero and plays from
	 * its start, even if the recording begins later in it.
	 */
	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time0)
	public void onClickTimePicker0(View v) {
		initSeekBar(TimeZero + 0 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time2)
	public void onClickTimePicker2(View v) {
		initSeekBar(TimeZero + 2 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time4)
	public void onClickTimePicker4(View v) {
		initSeekBar(TimeZero + 4 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time6)
	public void onClickTimePicker6(View v) {
		initSeekBar(TimeZero + 6 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time8)
	public void onClickTimePicker8(View v) {
		initSeekBar(TimeZero + 8 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time10)
	public void onClickTimePicker10(View v) {
		initSeekBar(TimeZero + 10 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time12)
	public void onClickTimePicker12(View v) {
		initSeekBar(TimeZero + 12 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time14)
	public void onClickTimePicker14(View v) {
		initSeekBar(TimeZero + 14 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time16)
	public void onClickTimePicker16(View v) {
		initSeekBar(TimeZero + 16 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time18)
	public void onClickTimePicker18(View v) {
		initSeekBar(TimeZero + 18 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time20)
	public void onClickTimePicker20(View v) {
		initSeekBar(TimeZero + 20 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	@OnClick(R.id.LinearLayout_page_tf_video_time_picker_time22)
	public void onClickTimePicker22(View v) {
		initSeekBar(TimeZero + 22 * (60 * 60));
		CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
	}

	private void showVideo() {
		// Pulls the latest frame from the library; a null picture or null JPEG leaves the screen,
		// the time and the seek bar unchanged.
		VtapPicture picture = CLib.ClVtapGetPicture(slave_handle);
		if (picture != null) {

			jpgdata = picture.pic;
			if (jpgdata == null)
				return;
			play_time = picture.pic_time;// 时间戳
			// Frames at or after the day's end do not move the bar; nor do frames that arrive
			// while the user is dragging.
			if (play_time < TimeTwentyFour && (!SeekTrackingTouch)) {
				setSeekProgress(play_time);
				if (text_laoding.getVisibility() == View.VISIBLE) {
					text_laoding.setVisibility(View.GONE);
				}
			}
			text_video_time.setText(sdf.format(new Date(play_time * 1000L)));

			// Only one decoded frame is kept. The previous one is taken off the view and recycled
			// before the next JPEG is decoded.
			if (bitmap_backup != null && !bitmap_backup.isRecycled()) {
				cameraView.setImageBitmap(null);
				bitmap_backup.recycle();
				bitmap_backup = null;
			}
			// Decoding happens on each picture event; a JPEG that fails to decode leaves the view
			// empty, since the previous frame was already removed.
			bitmap = BitmapFactory.decodeByteArray(jpgdata, 0, jpgdata.length);
			if (bitmap != null) {
				cameraView.setImageBitmap(bitmap);
				bitmap_backup = bitmap;
			}

		}
	}

	/**
	 * The first picture event also starts the statistics timer; runnable stays non-null
	 * afterwards, so later events only show frames.
	 */
	private void ve_get_picture() {
		showVideo();
		if (runnable == null) {
			runnable = new Runnable() {

				@Override
				public void run() {

					// The runnable schedules its next run before sending, so it keeps going once a
					// second until onDestroy removes it.
					TimerHandler.postDelayed(runnable, 1000);
					Message msg = TimerHandler.obtainMessage();
					Bundle b = new Bundle();
					// These values are what handleMessage checks to call showStat.
					b.putInt("event", 0);
					b.putInt("obj_handle", 0);
					b.putInt("callback_handle", 0);
					msg.setData(b);
					TimerHandler.sendMessage(msg);
				}
			};
			TimerHandler.postDelayed(runnable, 1000);
		}
	}

	private void ve_get_sound() {
		// The player is created and started once per playback session; onStop and a camera switch
		// null it so the next sound event starts a new one.
		if (audio_player == null) {
			audio_player = AudioPlayer.getInstance();
			audio_player.startPlaying(slave_handle);
		}
	}

	/**
	 * Keeps one decimal by truncation: 2,345,678 becomes "2.3 Mbps", 1,500 becomes "1.5 Kbps" and
	 * 999 becomes "999 bps".
	 */
	private String formatBitrate(int bitrate) {
		if (bitrate >= 1000000) {
			return String.format("%d.%d Mbps",
					bitrate / 1000000,
					bitrate % 1000000 / 100000);
		} else if (bitrate >= 1000) {
			return String.format("%d.%d Kbps",
					bitrate / 1000,
					bitrate % 1000 / 100);
		} else {
			return String.format("%d bps", bitrate);
		}
	}

	private Handler TimerHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle b = msg.getData();
			int event = b.getInt("event");
			int obj_handle = b.getInt("obj_handle");
			// 定时刷新视频统计信息
			if (event == 0 && obj_handle == 0) {
				showStat();
			}
			return false;
		}
	});

	private void showStat() {
		VideoStat vs = CLib.ClVideoGetStat(slave_handle);

		if (vs != null) {
			// video_info is refreshed here every second; onClickCapture and the time-picker toggle
			// read it.
			video_info = CLib.ClVideoGetInfo(slave_handle, PlugTimer.getZone());
			text_video_speed.setText(formatBitrate(vs.bitrate));
			text_video_fps.setText(vs.fps + " FPS");
			text_video_people
					.setText(((vs.client_count > 0) ? vs.client_count : 1)
							+ "");
			text_video_quality.setText(String.format("%dx%d", vs.width,
					vs.height));
			// Colours are only ever set to the TCP colour here; no branch sets them for the other
			// case.
			if (vs.is_tcp) {
				colorUtils.SetTextColor(text_video_speed,
						R.color.video_quality_tcp);
				colorUtils.SetTextColor(text_video_fps,
						R.color.video_quality_tcp);
				colorUtils.SetTextColor(text_video_people,
						R.color.video_quality_tcp);
				colorUtils.SetTextColor(text_video_quality,
						R.color.video_quality_tcp);
			}
		}
	}

	@Override
	protected void CallbackHandler(int event, int obj_handle, int err_no) {
		// The base class sees every event first; only the four codes below are handled here.
		super.CallbackHandler(event, obj_handle, err_no);
		switch (event) {

		case 202:// 获取到图片
			ve_get_picture();
			break;
		case 203:// 获取到声音
			ve_get_sound();
			break;
		case 254:// 获取录像列表成功
			System.out.println("VE_VTAP_GET_LIST_OK");
			vtap_info = CLib.ClGetVtapListData(slave_handle);
			if (vtap_info != null && vtap_info.length > 0) {
				// The starting window is the even-hour slot holding the end of the last entry in
				// the list. For example, an entry beginning 13:10 with 40 minutes ends at 13:50,
				// so playback starts at 12:00.
				int start_time = getNearestTime(
						vtap_info[vtap_info.length - 1].begin_time,
						vtap_info[vtap_info.length - 1].duration);

				initSeekBar(start_time);

				CLib.ClVtapStart(slave_handle, seek_bar_time_start, 2);
				// Slot buttons are enabled only after vtap_info is set, since initTimePicker reads
				// it.
				initTimePicker();
				for (VtapInfo info : vtap_info) {
					System.out.println(info.begin_time + ", "
							+ sdf.format(new Date(info.begin_time * 1000L)));
				}
			} else {
				// select_time is set only by choosing a date, so the first empty list shows just
				// the message.
				text_laoding.setText((select_time == null ? "" : select_time)
						+ getString(R.string.vedio_no_record));
				text_laoding.setVisibility(View.VISIBLE);
			}
			break;
		case 255:// 获取录像列表失败
			// A failed query leaves the seek bar disabled and the slot buttons unchanged.
			text_laoding.setText(getString(R.string.get_record_failed));
			text_laoding.setVisibility(View.VISIBLE);
			break;

		}
	}

}
