package com.ixnezo.clib;

/**
 * State of a smart plug (ClPlugGetInfo). Energy values are in units of 1/1000 kWh.
 */
public class PlugInfo {
	public boolean is_on;
	public int current;		//0.1A
	public int voltage;		//V
	public int electric_section;	//本统计周期的电量
	public int electric_total;	//总电量
	public int section_begin_time;	//统计周期开始时间(UTC秒)，0表示未开始
	public boolean next_on;		//下一个定时事件是否为开
	public int next_minute;		//距下一个定时事件的分钟数
	public PlugTimer[] timer;
}
