package com.ixnezo.clib;

/**
 * One recorded span on a camera's TF card: begin_time (UTC seconds) and its duration in seconds.
 */
public class VtapInfo {
	public int begin_time;
	public int duration;
}
