package com.ixnezo.clib;

/**
 * A measurement query of ClMeasureQuery: the member fm_id, the data type hdt (as
 * HealthMeasureData.hdt) and a time span in UTC seconds.
 */
public class HealthMeasureQuery {
	public int fm_id;
	public int hdt;
	public int begin_time;
	public int end_time;
}
