package com.ixnezo.clib;

/**
 * One JPEG frame of TF-card playback and its time stamp (UTC seconds).
 */
public class VtapPicture {
	public byte[] pic;
	public int pic_time;
}
