package com.ixnezo.utils;

import com.ixnezo.clib.NotifyMsg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One notice (system or business message) as kept in the local database and listed by
 * MyNoticeActivity.
 */
public class NoticeNode {
	/** row id in the table */
	public int id;
	public String username;
	public long reportId;
	/** serial of the device the notice is about */
	public long sn;
	/** title text */
	public String notice;
	/** details: an HTML file name, a URL or plain text, after noticeFormat */
	public String detailsUrl;
	/** 5 system, 6 business */
	public int noticeType;
	/** 0 HTML, 1 URL, 2 text */
	public int noticeFormat;
	/** 0 unread, 1 read */
	public int read;
	public String receiptTime;

	/**
	 * A new, unread notice from a message of the library. msg_time is in seconds since the epoch.
	 */
	public static NoticeNode toNoticeNode(NotifyMsg msg) {
		NoticeNode node = new NoticeNode();
		node.reportId = msg.report_id;
		node.sn = msg.sn;
		node.notice = msg.msg;
		node.detailsUrl = msg.url;
		node.noticeType = msg.msg_type;
		node.noticeFormat = msg.msg_format;
		node.read = 0;
		node.receiptTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(msg.msg_time * 1000L));
		return node;
	}
}
