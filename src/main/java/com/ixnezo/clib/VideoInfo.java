package com.ixnezo.clib;

/**
 * Recording state of a camera (ClVideoGetInfo).
 */
public class VideoInfo {
	public boolean has_establish;	//视频连接是否已建立
	public int record_status;	//0 初始化, 1 无TF卡, 2 出错, 3 就绪, 4 录像中
	public boolean record_enable;	//定时录像总开关
	public VrtItem[] timer;
}
