/*
 * Keeps each device's comment messages in per-device SQLite tables and drives the menu entry,
 * button dot and count badge that show them. CLib reports through CmtMsgCallback. A list of
 * comment serial numbers with their newest report IDs goes to compareReportId, which checks each
 * against the stored maximum and asks CLib for only the newer messages. The messages that come
 * back are stored by insertCmtMsgs. Screen code then reads totals and unread counts to add the
 * menu item, paint the more-button dot and fill the badge. One shared instance holds the latest
 * caller's context and the single captured menu row and badge.
 */
package com.ixnezo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.CmtNotifyRequestItem;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.NotifyMsg;
import com.ixnezo.view.MoreMenuData;
import com.galmevo.giearth.MyNoticeActivity;
import com.galmevo.giearth.R;

import java.util.ArrayList;
import java.util.List;

public class CmtMsgManager
{
	/**
	 * Static and shared, so it is fetched on the first getInstance call and reused by every later
	 * one.
	 */
	private static SQLiteHelper sqLite;
	private static CmtMsgManager _instance;
	private Context context;
	private BitmapUtils bitmapUtils;
	private View menuItemView;
	private BadgeView cmtViewNewIcon;

	public static final int MAX_MSG_REQUEST = 100;
	public static final int NO_DATA = 0;
	
	private CmtMsgManager(){}

	/**
	 * Returns the one shared manager and creates it on first use. Each call replaces its context
	 * and bitmap helper with ones for the given context, so later work uses the most recent
	 * caller's context.
	 */
	public static CmtMsgManager getInstance(Context context)
	{
		if (_instance == null)
		{
			_instance = new CmtMsgManager();
		}

		if (sqLite == null)
		{
			sqLite = SQLiteHelper.getInstance();
		}
		_instance.context = context;
		_instance.bitmapUtils = BitmapUtils.getInstance(context);
		return _instance;
	}

	/**
	 * Same as getInstance(Context), but also makes sure the comment table for the device's serial
	 * number exists. An unknown handle skips that step.
	 */
	public static CmtMsgManager getInstance(Context context, int dev_handle)
	{
		getInstance(context);

		// 更新表名
		DevInfo devInfo = CLib.DevLookup(dev_handle);
		if (devInfo != null)
		{
			sqLite.createCmtTable(context, devInfo.sn+"");
		}
		return _instance;
	}

	public static CmtMsgManager getInstance(Context context, DevInfo dev)
	{
		getInstance(context);

		// 更新表名
		if (dev != null)
		{
			sqLite.createCmtTable(context, dev.sn+"");
		}		
		return _instance;
	}

	/**
	 * CLib中用来回调的方法
	 * 
	 * @param event
	 * @param obj_handle
	 * @param err_no
	 */
	public void CmtMsgCallback(int event, int obj_handle, int err_no)
	{
		// 消息返回
		switch (event)
		{
			case 501:
				NotifyMsg[] msgs = CLib.ClGetCmtMsgArray(obj_handle);
				insertCmtMsgs(msgs, obj_handle);
				break;
			// cmt的SN和它的ReportID返回
			case 504:
				// Each row is a pair read by compareReportId: index 0 is the comment serial number
				// and index 1 is its newest report ID.
				long[][] cmt = CLib.ClGetCmtsnAndReportidArray(obj_handle);
				compareReportId(cmt, obj_handle);
				break;
		}
	}

	/**
	 * For each comment serial whose reported ID is above the stored maximum, it builds an
	 * ascending request that starts at the old maximum and asks for up to MAX_MSG_REQUEST
	 * messages. All requests then go out in one CLib call. Example: stored 40 and reported 55 give
	 * a request from 40. getMaxReortId has already saved 55, so the same report again gives no
	 * request. A serial never seen before starts from 0.
	 */
	public void compareReportId(long[][] cmt, int dev_handle)
	{
		if (cmt == null)
		{
			return;
		}

		ArrayList<CmtNotifyRequestItem> cnRequestItems = new ArrayList<CmtNotifyRequestItem>();
		for (int i = 0; i < cmt.length; i++)
		{
			// This call must come before the comparison. It returns the previous maximum and, as a
			// side effect, records newReportId.
			long oldReportID = getMaxReortId(dev_handle, "" + cmt[i][0], cmt[i][1]);
			long newReportId = cmt[i][1];
			if (newReportId > oldReportID)
			{
				CmtNotifyRequestItem cnRequestItem = new CmtNotifyRequestItem();
				cnRequestItem.cmt_sn = cmt[i][0];
				cnRequestItem.report_id_begin = oldReportID;
				cnRequestItem.report_id_end = 0;
				cnRequestItem.is_descending = 0;// 升序
				cnRequestItem.query_cnt = MAX_MSG_REQUEST;
				cnRequestItems.add(cnRequestItem);
			}
		}

		// No query is sent when every serial is up to date.
		if (cnRequestItems.size() > 0)
		{
			CmtNotifyRequestItem[] cmtArr = new CmtNotifyRequestItem[cnRequestItems.size()];
			for (int i = 0; i < cnRequestItems.size(); i++)
			{
				cmtArr[i] = cnRequestItems.get(i);
			}
			CLib.ClCmtMsgQuery(dev_handle, cmtArr);
		}
	}

	/**
	 * 数据添加入库
	 * 
	 * @param msgs
	 */
	public void insertCmtMsgs(NotifyMsg[] msgs, int dev_handle)
	{
		if (msgs == null || msgs.length <= 0){
			return;
		}else{
			// Messages for a handle CLib cannot look up are dropped. Otherwise each message is
			// converted to a NoticeNode and inserted into the device's table, which is created
			// first if it does not exist.
			DevInfo devInfo = CLib.DevLookup(dev_handle);
			if (devInfo != null)
			{
				sqLite.createCmtTable(context, devInfo.sn+"");
				for (int i = 0; i < msgs.length; i++)
				{
					NoticeNode notice = NoticeNode.toNoticeNode(msgs[i]);
					sqLite.insertCmtMsg(context, notice, devInfo.sn+"");
				}
			}
		}
	}

	/**
	 * 获得消息总数
	 * 
	 * @param dev_handle
	 * @return
	 */
	public int getTotalMsg(int dev_handle)
	{
		// Returns NO_DATA for an unknown handle, so callers treat that device as having no
		// messages.
		int msgs = NO_DATA;
		DevInfo devInfo = CLib.DevLookup(dev_handle);
		if (devInfo != null)
		{
			sqLite.createCmtTable(context, devInfo.sn+"");
			msgs = sqLite.getCmtMsgSize(context, devInfo.sn+"");
		}
		return msgs;
	}
	/**
	 * 获得所有记录
	 * @param dev_sn
	 * @return
	 */
	public ArrayList<NoticeNode> getAllCmtMsg(String dev_sn)
	{
		sqLite.createCmtTable(context, dev_sn);
		if (dev_sn == null){
			return null;
		}else{
			return sqLite.getAllCmtMsg(context, dev_sn);
		}
	}

	/**
	 * 更新逻辑
	 * 
	 * @param report_id
	 * @param dev_sn
	 */
	public void updateCmtMsg(int report_id, String dev_sn)
	{
		if(dev_sn != null){
			sqLite.updateCmtRead(context, report_id, dev_sn);
		}
	}

	/**
	 * 获取最大的ReportID
	 * 
	 * @param dev_handle
	 * @param cmt_sn
	 * @param newReportId
	 * @return
	 */
	public long getMaxReortId(int dev_handle, String cmt_sn, long newReportId)
	{

		// Returns the stored maximum for this comment serial as it was before the call, or 0 if
		// there is none. It raises the stored value to newReportId when that is higher. Example:
		// stored 60 and new 55 return 60 and change nothing.
		long maxReportId = NO_DATA;
		DevInfo devInfo = CLib.DevLookup(dev_handle);
		if (devInfo != null)
		{
			String dev_sn = String.valueOf(devInfo.sn);
			if (cmt_sn == null){
				return maxReportId;
			}else{
				sqLite.createCmtReprtIdTable(context, dev_sn);// 建立reportid表
				maxReportId = sqLite.getCmtMaxReportId(context, cmt_sn, dev_sn);
				if (maxReportId < 0)// 表中没记录
				{
					// The first stored value becomes newReportId while 0 goes back to the caller,
					// so the caller fetches from the start.
					maxReportId = NO_DATA;
					sqLite.insertCmtReportId(context, newReportId, cmt_sn, dev_sn);
				}else if (maxReportId < newReportId){//更新maxreportId
					sqLite.updateCmtReportId(context, newReportId, cmt_sn, dev_sn);
				}
			}
		}

		return maxReportId;
	}

	/**
	 * 未读消息的数量
	 * 
	 * @param dev_sn
	 * @return
	 */
	public int getUnreadMsgNum(String dev_sn)
	{
		if (dev_sn == null){
			return 0;
		}else{
			return sqLite.getMsgNumOfNotRead(context, dev_sn);
		}
	}

	/**
	 * 删除单条记录
	 * 
	 * @param dev_sn
	 * @param report_id
	 */
	public void deleteMsg(String dev_sn, int report_id)
	{

		if (dev_sn != null){
			sqLite.deleteCmtMsg(context, report_id, dev_sn);
		}
	}

	/**
	 * 删除所有表记录
	 * 
	 * @param dev_sn
	 * @param report_id
	 */
	public void deleteAllMsgs(String dev_sn, int report_id)
	{
		
		if (dev_sn != null){
			 // Drops the device's table and recreates it empty, so later reads and inserts still
			 // find a table.
			 sqLite.deleteCmtTable(context, dev_sn);
			 sqLite.createCmtTable(context, dev_sn);
		}

	}

	/**
	 * 菜单部分设置
	 * 
	 * @param context
	 * @param data
	 * @param dev_handle
	 */
	public void setCmtMsgMenuItem(Context context, List<MoreMenuData> data, int dev_handle)
	{

		if (data == null){
			return;
		}
		int location = data.size();
		MoreMenuData devMenuItem = null;
		int cmtMsgDrawable = R.drawable.my_inf;
		boolean isCmtMsg = false;
		int totalMsg = 0;
		// 判断是否有消息，没有无更新
		totalMsg = getTotalMsg(dev_handle);
		if (totalMsg > 0)
		{
			isCmtMsg = true;
		}

		if (isCmtMsg)
		{
			devMenuItem = new MoreMenuData(cmtMsgDrawable, context.getString(R.string.cmt));
			if (location > 1)
			{
				// With more than one item, the entry goes before the last two. Example: size 5
				// puts it at index 3, leaving two items after it. With 0 or 1 items it is
				// appended.
				data.add(location - 2, devMenuItem);
			}else{
				data.add(devMenuItem);
			}
		}
	}

	public void setCmtMsgMenuItemSkipEv(Activity srcActivity, String itemString, int dev_handle)
	{
		// Only the comments item navigates. It opens the notice screen with the device handle in
		// the extras under "dev_handle".
		if (itemString.equals(srcActivity.getString(R.string.cmt)))
		{
			Intent intentToCmtMsg = new Intent(srcActivity, MyNoticeActivity.class);
			Bundle bundleToCmtMsg = new Bundle();
			bundleToCmtMsg.putInt("dev_handle", dev_handle);
			intentToCmtMsg.putExtras(bundleToCmtMsg);
			srcActivity.startActivity(intentToCmtMsg);
		}
	}

	/**
	 * 更新菜单项的消息数目显示
	 * 
	 * @param context
	 * @param dev_handle
	 */
	public void refreshCmtMsgMenuItem(Context context, int dev_handle)
	{
		DevInfo dev = CLib.DevLookup(dev_handle);
		if (dev != null)
		{
			String dev_sn = String.valueOf(dev.sn);
			int totalUnreadMsgs = getUnreadMsgNum(dev_sn);
			// The badge changes only after getCmtMsgMenuItemCallBack has captured the menu row.
			// Before that, the unread count is read but not shown.
			if (menuItemView != null)
			{
				if (totalUnreadMsgs > 0)
				{
					showCmtViewIconNew(menuItemView, String.valueOf(totalUnreadMsgs));
				}
				else
				{
					dismissCmtViewIconNew();
				}
			}
		}
	}

	/**
	 * 更新通知小圆点
	 * 
	 * @param context
	 * @param btnMore
	 * @param dev_handle
	 */
	public void refreshCmtMsgMenuButton(Context context, Button btnMore, int dev_handle)
	{
		//查询个数
		int totalMsgs = getTotalMsg(dev_handle);
		// The dot follows the unread count.
		if (totalMsgs > 0 && getUnreadMsgNum(String.valueOf(CLib.DevLookup(dev_handle).sn)) > 0)
		{
			// 更新菜单button通知小圆点
			if (btnMore != null)
			{
				// The marked drawable is used only when messages exist and at least one is unread;
				// otherwise the plain drawable is shown.
				bitmapUtils.display(btnMore, R.drawable.com_access_more_new);
			}
		}
		else
		{
			// 更新菜单button通知小圆点
			if (btnMore != null)
			{
				bitmapUtils.display(btnMore, R.drawable.com_access_more);
			}
		}
	}

	public void getCmtMsgMenuItemCallBack(View v, String title)
	{
		if (title != null && title.equals(context.getString(R.string.cmt)))
		{
			// The captured row is what refreshCmtMsgMenuItem later attaches the count badge to.
			menuItemView = v;
			// A new menu's row gets its own badge.
			cmtViewNewIcon = null;
		}
	}

	private void showCmtViewIconNew(View v, String num)
	{
		// The badge is built once for the row; its text follows each count.
		if (cmtViewNewIcon == null)
		{
			cmtViewNewIcon = new BadgeView(context, v);
			cmtViewNewIcon.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		    cmtViewNewIcon.setTextSize(10);
		}
		cmtViewNewIcon.setText(num);

		if (!cmtViewNewIcon.isShown())
		{
			cmtViewNewIcon.show();
		}
	}

	private void dismissCmtViewIconNew()
	{
		if (cmtViewNewIcon != null && cmtViewNewIcon.isShown())
		{
			// toggle is called only while the badge is shown, so here it hides it.
			// showCmtViewIconNew reuses the same badge object later.
			cmtViewNewIcon.toggle();
		}
	}
}
