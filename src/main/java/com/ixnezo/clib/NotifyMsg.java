package com.ixnezo.clib;

/**
 * A notice pushed by the server (system notice or a device's business message); the app turns it
 * into a NoticeNode to store and show it.
 */
public class NotifyMsg {
	public long report_id;		//消息编号
	public long sn;			//相关设备序列号
	public int msg_type;		//5 系统消息, 6 业务消息
	public int msg_format;		//0 HTML, 1 URL, 2 文本
	public String msg;		//消息内容
	public String url;		//详情地址
	public int msg_time;		//UTC秒
}
