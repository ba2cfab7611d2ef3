package com.ixnezo.clib;

/**
 * Live statistics of a camera stream (ClVideoGetStat).
 */
public class VideoStat {
	public int bitrate;		//bit/s
	public int fps;
	public int client_count;	//观看人数
	public int width;
	public int height;
	public boolean is_tcp;
}
