/*
 * Plain data for one timer, passed to SaAirModifyTimer and stored in timers.
 */
package com.ixnezo.clib;

public class AirPlugTimerDetail
{	
	public int id;
	public int week;
	public int hour;
	public int minute;
	public boolean onoff;
	public boolean enable;
}
