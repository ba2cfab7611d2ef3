package com.ixnezo.clib;

/**
 * The alarm entries that ClGetAlarmMsg returns for one device.
 */
public class AlarmMsgList {
	public long dev_sn;
	public AlarmMsg[] msg;
}
