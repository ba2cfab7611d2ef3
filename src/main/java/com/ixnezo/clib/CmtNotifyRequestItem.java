package com.ixnezo.clib;

/**
 * One request of ClCmtMsgQuery: up to query_cnt messages of the cmt sn starting at
 * report_id_begin (report_id_end 0 = no end), ascending when is_descending is 0.
 */
public class CmtNotifyRequestItem {
	public long cmt_sn;
	public long report_id_begin;
	public long report_id_end;
	public int is_descending;
	public int query_cnt;
}
