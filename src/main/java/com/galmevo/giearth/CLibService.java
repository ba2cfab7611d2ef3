/*
 * Runs as a foreground service that starts the CLib library and receives its events as Messages on
 * CLibHandler, which onCreate registers as CLib.handler before calling ClInit. Event 503 received
 * while the app is in the background is stored in SQLite and shown as an alarm notification. Every
 * other event, and 503 in the foreground, goes through CallbackHandler. CallbackHandler refreshes
 * cached user and device state and then passes the event on to CmtMsgManager, DevUpgradeInfo and
 * CLib.ServiceHandler. The alarm and fansbox notices share mNotification and NewBuilder, and a
 * Timer batches fansbox messages counted in msgCounter into one notice.
 */
package com.galmevo.giearth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixnezo.clib.AlarmMsg;
import com.ixnezo.clib.AlarmMsgList;
import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.DevUpgradeInfo;
import com.ixnezo.clib.NotifyMsg;
import com.ixnezo.clib.UserInfo;
import com.ixnezo.utils.CmtMsgManager;
import com.ixnezo.utils.Config;
import com.ixnezo.utils.Log;
import com.ixnezo.utils.NoticeNode;
import com.ixnezo.utils.SQLiteHelper;
import com.ixnezo.utils.config.ConfigManager;
import com.ixnezo.view.AlertToast;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lint checks API calls against ICE_CREAM_SANDWICH, while the runtime SDK_INT tests below still
 * choose between the old Notification constructor and Notification.Builder.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CLibService extends Service {
	/**
	 * CLibBinder declares no members, so bound clients get nothing to call through it; binding
	 * only ties them to the service.
	 */
	private CLibBinder binder = new CLibBinder();
	private NotificationManager mNotificationManager;
	/**
	 * Shared by the alarm and fansbox paths; createAlarmNotification updates whichever of these
	 * the last notice left non-null instead of building a new one.
	 */
	private Notification mNotification;
	private Notification.Builder NewBuilder;
	private SQLiteHelper SQLiteUtils;
	private Config ConfigUtils;
	private DevUpgradeInfo devUpInfo;
	private Timer              msgTimer;
	private NoticeNode         node;
	private CmtMsgManager      cmtManager;
	/**
	 * Returned by getMaxExcepte when the handle is not a phone user or Config is not yet set.
	 */
	private final int          ERROR_MAX_EXCEPTE = -1;
	/**
	 * Only this what value means a toast; every other message is read from its bundle as a library
	 * event.
	 */
	private final int         MSG_TOAST_SHOW = 160;
	/**
	 * Snapshot of msgCounter taken when the timer fires: 1 gives single-message text, more than 1
	 * gives a count, and 0 gives no notice.
	 */
	private int                asyMsgCounter = 0;
	private int                msgCounter = 0;
	private Handler            CLibHandler;

	public class CLibBinder extends Binder {
	}

	// 构造方法
	public CLibService() {
		// Built in the constructor, so it uses the looper of the thread creating the service; the
		// callback reaches fields that onCreate assigns later.
		CLibHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {

				if (msg.what == MSG_TOAST_SHOW) {
					// 显示 更新
					AlertToast.showAlert(CLibService.this.getApplicationContext(), getString(R.string.notification_new_msg));
				} else {
					// The library packs each event under the keys event, obj_handle and err_no,
					// the same keys CallbackHandler uses when forwarding.
					Bundle b = msg.getData();
					int event = b.getInt("event");
					int obj_handle = b.getInt("obj_handle");
					int err_no = b.getInt("err_no");
					Log.CLib.i(String.format("Recv message, event=%d, obj_handle=0x%08x, err_no=%d", event, obj_handle, err_no));
					// In the background, event 503 pulls the alarms here so they are saved and
					// announced; in the foreground it takes the common path.
					if (event == 503) {
						if (isAppOnForeground()) {
							CLibService.this.CallbackHandler(event, obj_handle, err_no);
						} else {
							AlarmMsgList msg_list = CLib.ClGetAlarmMsg(obj_handle);
							if (msg_list != null) {
								AlarmMsg[] log_list = msg_list.msg;
								if (log_list != null) {
									DevInfo dev = CLib.DevLookup(obj_handle);
									if (dev != null) {
										// Adds the whole batch, so three alarms raise the device's
										// unread count by 3.
										dev.unreadLogs += log_list.length;
									}
									SQLiteUtils.insertLogs(CLibService.this, msg_list.dev_sn, log_list);
									//更新sharedPreference中标记当前log编号
									int lastUuid = 0;
									if (log_list.length > 0) {
										// Stores the uuid of the last entry, or 0 for an empty
										// array; getLocalAlarmLogs later asks for that value plus
										// one, e.g. 41 then 42.
										lastUuid = log_list[(log_list.length - 1)].alarm_uuid;
									}
									ConfigUtils.setLogsMaxUUID(msg_list.dev_sn, lastUuid);  //这里应该设置设备的log编号
								}
								createAlarmNotification(msg_list);
							}
						}
					} else {
						CLibService.this.CallbackHandler(event, obj_handle, err_no);
					}

				}
				// Returning false lets the Handler also run its own handleMessage after this
				// callback.
				return false;
			}
		});
	}

	@Override
	public void onCreate() {

		super.onCreate();
		Log.Activity.d("CLibService onCreate");
		// Registering the handler first means events raised during ClInit and probing reach this
		// service.
		setHandler();

		// A bare Notification with id 1 keeps the service in the foreground; onDestroy removes it.
		startForeground(1, new Notification());
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The handler callback and CallbackHandler use these singletons, so they are set before
		// the library starts.
		SQLiteUtils = SQLiteHelper.getInstance();
		ConfigUtils = Config.getInstance(this);
		devUpInfo = DevUpgradeInfo.getInstance(this);
		cmtManager = CmtMsgManager.getInstance(this);
		setScreenListener();

		ConfigManager configManager = new ConfigManager(this);
		configManager.ReadConfig();
		// CLib初始化
		try {
			String dir = getFilesDir().getAbsolutePath();
			CLib.ClInit(com.ixnezo.clib.Timer.getZone(), Config.OEM_VERSION_GI, DevInfo.getUUID(getApplicationContext()).getBytes("utf-8"), "", dir, Config.CLINIT_APP_TYPE);

		} catch (UnsupportedEncodingException e) {
			// Java always provides UTF-8, so this catch does not run in practice; if it did,
			// ClInit would be skipped but ClGetInfo and probing would still run.
			e.printStackTrace();
		}

		ConfigUtils.setCLibInfo(CLib.ClGetInfo());
		// Probing starts only after init, once the library info has been saved to Config.
		CLib.ClStartProbeDevices();

	}

	// 当其他组件与服务建立连接
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.Activity.d("service onDestroy...");
		stopForeground(true);
	}

	// CLib 绑定CLbHandler
	private void setHandler() {
		CLib.handler = CLibHandler;
	}

	// 意图服务监听屏幕锁屏
	private void setScreenListener() {
		ScreenListener l = new ScreenListener(this);
		l.begin(new ScreenListener.ScreenStateListener() {

			@Override
			public void onUserPresent() {
				if (isAppOnForeground()) {
					Log.Activity.d("onUserPresent");
				}
			}

			@Override
			public void onScreenOn() {
				Log.Activity.d("onScreenOn");
			}

			@Override
			public void onScreenOff() {
				if (isAppOnForeground()) {
					Log.Activity.d("onScreenOff");
				}
			}
		});
	}

	// 判断应用程序进程是否在栈顶
	public boolean isAppOnForeground() {
		boolean ret = false;
		// Looks for the process named after the package with IMPORTANCE_FOREGROUND; a null process
		// list counts as background.
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if ((appProcesses == null))
			return ret;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// 安防推送，生成通知栏预览
	private void createAlarmNotification(AlarmMsgList msg_list) {

		// An empty batch or an unknown device serial posts nothing and adds nothing to the unread
		// push list.
		if (msg_list == null || msg_list.msg == null || msg_list.msg.length <= 0) return;
		DevInfo dev = CLib.DevLookup(msg_list.dev_sn);
		if (dev == null) return;
		AlarmMsg log = msg_list.msg[0];
		int unread_logs_size = msg_list.msg.length;
		// Unread pushes pile up across calls; their total fills the title's "X" (for example, 5
		// turns X into 5), the number badge and the unread_logs extra.
		ConfigUtils.addUnreadPush(msg_list.msg);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("unread_logs", ConfigUtils.getUnreadPush().size());
		bundle.putInt("handle", dev.handle);
		bundle.putString("class",AlarmLogDevListActivity.class.getName());
		intent.putExtras(bundle);
		intent.setClass(CLibService.this, BridgeActivity.class);
		// FLAG_CANCEL_CURRENT with request code 0 replaces the earlier PendingIntent, so a tap
		// delivers the newest count and handle.
		PendingIntent contentInten = PendingIntent.getActivity(CLibService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first alarm builds a new notification for this API level; later alarms only update
		// the existing one, with a content intent that carries the current count.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (mNotification != null) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (NewBuilder != null))) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				mNotification.setLatestEventInfo(CLibService.this, getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + ConfigUtils.getUnreadPush().size()), log.alarm_msg, contentInten);
				mNotification.when = log.alarm_time * 1000L;
				mNotification.number = ConfigUtils.getUnreadPush().size();
			}else{
				NewBuilder.setContentTitle(getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + ConfigUtils.getUnreadPush().size()));
				NewBuilder.setContentText(log.alarm_msg);
				NewBuilder.setWhen(log.alarm_time * 1000L);
				NewBuilder.setNumber(ConfigUtils.getUnreadPush().size());
				NewBuilder.setContentIntent(contentInten);
				mNotification = NewBuilder.getNotification();
			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				int icon = R.drawable.ic_launcher;
				CharSequence tickerText = getString(R.string.safe_push_unread_log_title);
				long when = log.alarm_time * 1000L;
				mNotification = new Notification(icon, tickerText, when);
				mNotification.number = ConfigUtils.getUnreadPush().size();
				mNotification.setLatestEventInfo(CLibService.this, getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + ConfigUtils.getUnreadPush().size()), log.alarm_msg, contentInten);
			} else {
				NewBuilder = new Notification.Builder(CLibService.this);
				NewBuilder
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(getString(R.string.safe_push_unread_log_title))
				.setContentTitle(getString(R.string.safe_push_unread_log_remind).replaceAll("X", "" + ConfigUtils.getUnreadPush().size()))
				.setContentText(log.alarm_msg)
				.setWhen(log.alarm_time * 1000L)
				.setNumber(ConfigUtils.getUnreadPush().size())
				.setAutoCancel(true);
				NewBuilder.setContentIntent(contentInten);
				mNotification = NewBuilder.getNotification();
			}
		}
		// 设置通知的事件消息
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 把Notification传递给NotificationManager
		mNotificationManager.notify(123, mNotification);
	}

	// 获取本地报警(安防)日志
	private void getLocalAlarmLogs(int obj_handle) {
		DevInfo dev = CLib.DevLookup(obj_handle);
		if (dev != null) {
			SQLiteUtils.initLog(CLibService.this, dev.sn); // 初始化摄像机数据库
			dev.unreadLogs = SQLiteUtils.get_unread_logs(CLibService.this, dev.sn);
			// Asks the library for alarms from the stored highest uuid plus one, e.g. 41 stored
			// means 42 expected.
			CLib.ClUserSetNotifyExpect(dev.handle, dev.sn, ConfigUtils.getLogsMaxUUID(dev.sn) + 1);
		}
	}

	// 安防推送报警修改CallBack
	private void AlarmLogsModify(int obj_handle) {
		DevInfo dev = CLib.DevLookup(obj_handle);
		if (dev != null) {
			AlarmMsgList alarm_log = CLib.ClGetAlarmMsg(dev.handle);
			if (alarm_log != null) {
				AlarmMsg[] log_list = alarm_log.msg;
				// Reached through event 502 in either app state; it does the same storing as the
				// background 503 branch but posts no notification.
				SQLiteUtils.insertLogs(this, alarm_log.dev_sn, log_list); // 插入数据库
				if (log_list != null) {
					//更新sharedPreference中标记当前log编号
					int lastUuid = 0;
					if (log_list.length > 0) {
						lastUuid = log_list[(log_list.length - 1)].alarm_uuid;
					}
					ConfigUtils.setLogsMaxUUID(alarm_log.dev_sn, lastUuid);
					dev.unreadLogs += log_list.length;
				}
			}
		}
	}

	// 处理 CLib 回调事件并转发
	protected void CallbackHandler(int event, int obj_handle, int err_no) {
		
		// Events 2, 3, 4 and 11 refresh the user object; 2 and 3 also reload local alarm state for
		// the handle.
		if(event==4){
			ue_info_modify(event, obj_handle, err_no);
		}else if(event==3){
			ue_info_modify(event, obj_handle, err_no);
            getLocalAlarmLogs(obj_handle);
		}else if(event==2){
			ue_info_modify(event, obj_handle, err_no);
			getLocalAlarmLogs(obj_handle);
		}else if(event == 502){
			AlarmLogsModify(obj_handle);
		}else if(event == 11){
			ue_info_modify(event, obj_handle, err_no);
		}
		
		// Every event reaches these consumers whichever branch above ran, and the order is
		// CmtMsgManager, upgrade info, then ServiceHandler.
		cmtManager.CmtMsgCallback(event, obj_handle, err_no);
		devUpInfo.devUpCallBack(event, obj_handle, err_no);
		if (CLib.ServiceHandler != null) {
			// Repacks the same three keys so the UI handler reads the event as this service
			// received it.
			Message msg = CLib.ServiceHandler.obtainMessage();
			msg.what = event;
			Bundle b = new Bundle();
			b.putInt("event", event);
			b.putInt("obj_handle", obj_handle);
			b.putInt("err_no", err_no);
			msg.setData(b);
			CLib.ServiceHandler.sendMessage(msg);
		}

	}

	private void ue_info_modify(int event, int obj_handle, int err_no) {
		//用户对象处理逻辑
		UserInfo tmp_user = CLib.UserLookup(obj_handle);
		if (tmp_user == null) {
			Log.CLib.e(String.format("not found user handle = 0x%08x", obj_handle));
			return;
		}
		int user_handle = tmp_user.UserHandle;
		UserInfo user = CLib.ClUserGetInfo(user_handle);

		if (user != null) {
			for (int i = 0; i < user.num_dev && user.dev != null; i++) {
				DevInfo dev = user.dev[i];
				if (dev == null) {
					continue;
				}
				for (int j = 0; j < dev.num_objs; j++) {
					// Links each object back to its device, since the fresh copy arrives without
					// those links.
					dev.objs[j].dev_info = dev;
				}

				boolean is_new_dev = true;
				// Devices matched by handle keep their unread count from the cached copy, e.g. 4
				// stays 4; unmatched ones count as new.
				for (int j = 0; j < tmp_user.num_dev && tmp_user.dev != null; j++) {
					DevInfo tmp_dev = tmp_user.dev[j];
					if (tmp_dev != null && tmp_dev.handle == dev.handle) {
						dev.unreadLogs = tmp_dev.unreadLogs;
						is_new_dev = false;
						break;
					}
				}
				if(is_new_dev){
					// Its log table must stand before its alarms are stored, as getLocalAlarmLogs
					// does for the user's first device.
					SQLiteUtils.initLog(CLibService.this, dev.sn);
					dev.unreadLogs = SQLiteUtils.get_unread_logs(CLibService.this, dev.sn);
					CLib.ClUserSetNotifyExpect(dev.handle, dev.sn, ConfigUtils.getLogsMaxUUID(dev.sn) + 1);
				}
			}
			// Holds the list lock while swapping in the fresh user at the index whose UserHandle
			// matches; if none matches, the list is unchanged.
			synchronized (CLib.UserList) {
				int count = CLib.UserList.size();
				for (int i = 0; i < count; i++) {
					tmp_user = CLib.UserList.get(i);
					if (tmp_user.UserHandle == user.UserHandle) {
						CLib.UserList.set(i, user);
						break;
					}
				}
			}
		} else
			Log.CLib.e(String.format("not found user handle = 0x%08x", obj_handle));
	}

	//获取本次登录之前的通知消息
	private void getLocalNotifyMsgs(int obj_handle,int maxExcepte){
		DevInfo dev = CLib.DevLookup(obj_handle);
		if(dev==null){
			// Runs only when the handle is not a device; 0 is passed as 0, and any other value is
			// passed plus one, e.g. 7 gives 8.
			System.out.println("设置最大期望值：："+(maxExcepte==0?0:maxExcepte+1));
			CLib.ClUserSetNotifyExpect(obj_handle, 0L, maxExcepte==0?0:maxExcepte+1);
		}
	}

	@SuppressLint("NewApi")
	private void creatAlarmFansboxNotification(boolean OnForeground,String user) {

		// 定义Notification的各种属性
		if(OnForeground){
			// Called from the Timer thread, so the toast is posted to CLibHandler rather than
			// shown here.
			CLibHandler.sendEmptyMessage(MSG_TOAST_SHOW);
		}else{
			Intent intent = new Intent();
			String contentText = contentTextOfFansbox(intent,user);
			// A null text (no counted messages, or a single one of another type) posts no notice.
			if(contentText==null)return;
			intent.setClass(CLibService.this, BridgeActivity.class);
			PendingIntent contentInten = PendingIntent.getActivity(CLibService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				CharSequence tickerText = contentText;
				int icon = R.drawable.device_fansbox;
				long when = System.currentTimeMillis();
				mNotification = new Notification(icon, tickerText, when);
				mNotification.setLatestEventInfo(getApplicationContext(), tickerText, tickerText, contentInten);

			} else {
				NewBuilder = new Notification.Builder(CLibService.this);
				NewBuilder
				.setSmallIcon(R.drawable.device_fansbox)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.device_fansbox))
				.setTicker(contentText)
				.setContentTitle(getString(R.string.fansbox))
				.setContentText(contentText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

				NewBuilder.setContentIntent(contentInten);
				mNotification = NewBuilder.build();
			}

			// 设置通知的事件消息
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			// 在通知栏上点击此通知后自动清除此通知
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 把Notification传递给NotificationManager
			mNotificationManager.notify(110, mNotification);
		}
	}

	private void sendFansboxNotification(int obj_handle){
		String user = null;
		UserInfo ui = CLib.UserLookup(obj_handle);
		if (ui != null && ui.is_phone_user) {
			user = ui.username;
			// Messages go into a table per username; the loop drains ClGetNotifyMsg until null,
			// and node holds the last one.
			SQLiteUtils.create_msg_table(getApplicationContext(),ui.username);
			if (SQLiteUtils != null) {
				while (true) {
					NotifyMsg nMsg = CLib.ClGetNotifyMsg(obj_handle);
					if (nMsg == null) {
						break;
					}
					node = NoticeNode.toNoticeNode(nMsg);
					SQLiteUtils.insert(getApplicationContext(), node);
					msgCounter++;
				}
			}
		}
		// msgCounter also holds messages from earlier calls that no timer has reported yet, and
		// any count restarts the batching window.
		if(msgCounter >= 1){
			setMaxExcepte(user);
			sMsgTimer(isAppOnForeground(),user);
		}
	}
	
	private String contentTextOfFansbox(Intent pIntent,String user){
		String contentText = null;
		Bundle bundle = new Bundle();
		bundle.putString("username",user);
		// With one message, the text and target come from node, the last message drained.
		if (asyMsgCounter == 1) {
			switch (node.noticeType) {
			case MyNoticeActivity.MSG_SYSTEM:
				contentText = getString(R.string.system) + node.notice;
				bundle.putString("class",MyNoticeActivity.class.getName());
				break;
			case MyNoticeActivity.MSG_BUSSINESS:
				contentText = getString(R.string.device) + "sn_" + node.sn + ":\n"
						+ node.notice;
				bundle.putString("url", "http://203.0.113.10/cloud/static/page/business_app/business.html?sn="+node.sn);
				bundle.putString("class",WebPageActivity.class.getName());
				break;
			default:
				break;
			}
		} else if (asyMsgCounter > 1) {
			contentText =  getString(R.string.notification_new_msg) + " "
					+ asyMsgCounter + " " + getString(R.string.msg_num);
			bundle.putString("class",MyNoticeActivity.class.getName());
		}
		// The extras always carry username, add class when a text was built, and add url for the
		// business type.
		pIntent.putExtras(bundle);
		return contentText;
	}
	
	// 获取本地数据库中最大期望号
	private long getMaxExcepte(int obj_handle) {
		UserInfo ui = CLib.UserLookup(obj_handle);
		if (ui != null && ui.is_phone_user && ConfigUtils != null) {
			return ConfigUtils.getMsgMaxExcepteNum(ui.username);
		}
		return ERROR_MAX_EXCEPTE;
	}
	
	private void setMaxExcepte(String username){
		// The highest report id in the database is stored per username as that user's expected
		// message number.
		int num = SQLiteUtils.getMaxReportId(getApplicationContext());
		if (ConfigUtils != null) {
			ConfigUtils.setMsgMaxExcepteNum(username, num);
		}
	}
	
	// 通知消息合并显示
	private void sMsgTimer(final boolean onForeground ,final String user) {
		// Cancelling the earlier timer restarts the 2 s window, so three calls inside it produce
		// one notice with the combined count.
		if (msgTimer!=null) {
			msgTimer.cancel();
		}
		
		msgTimer = new Timer();
		msgTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Snapshot then reset, so messages counted while the notice is built fall into the
				// next window.
				asyMsgCounter = msgCounter;
				msgCounter = 0;
				creatAlarmFansboxNotification(onForeground,user);
				asyMsgCounter = 0;
			}
			
		}, 2000);

	}
}
