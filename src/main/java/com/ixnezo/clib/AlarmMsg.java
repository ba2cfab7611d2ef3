package com.ixnezo.clib;

/**
 * One alarm log entry of a device, as pushed by the library and stored in the log database.
 */
public class AlarmMsg {
	public int alarm_uuid;		//日志编号，递增
	public boolean is_read;
	public int alarm_type;
	public int alarm_id;
	public int alarm_time;		//UTC秒
	public int alarm_duration;
	public String alarm_name;
	public String alarm_msg;
	public long dev_sn;
}
