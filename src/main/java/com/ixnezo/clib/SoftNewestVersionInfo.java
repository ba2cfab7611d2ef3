package com.ixnezo.clib;

/**
 * Newest app version known to the server (ClUpdateGetNewestVersion).
 */
public class SoftNewestVersionInfo {
	public float android_newest_version;
	public String desc_android_ch;	//版本说明
}
