package com.ixnezo.clib;

/**
 * Common part of the objects a device holds in DevInfo.objs: slaves (type 1), USB cameras
 * (type 2) and equipment.
 */
public class Obj {
	public int handle;		//对象句柄
	public String name;
	public long sn;
	public int type;		//1: Slave, 2: UsbVideo
	public int status;		//0 未绑定, 1 绑定中, 2 在线, 3 离线
	public DevInfo dev_info;	//所属设备，由应用在刷新用户信息时回填
}
