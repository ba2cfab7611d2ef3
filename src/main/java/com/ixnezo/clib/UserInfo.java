/*
 * Mirrors a logged-in user's account data and device list, and moves the v3 devices stored in
 * SQLite onto or off a user session through CLib. addAPlugV3 binds every stored v3 device to the
 * given user and then empties the table. LoginOutAPlugV3 logs out each user that currently owns
 * one of those devices.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.ixnezo.utils.MyUtils;
import com.ixnezo.utils.SQLiteHelper;

import java.util.ArrayList;

public  class UserInfo {
	public String username;/* 用户名 */
	public String password; /* 用户密码 */
	public String vendor_id;/* 生产厂商的标识 */
	public String vendor_url; /* 相关信息的URL信息，如生产厂商网站、设备帮助信息等 */
	public int UserHandle; /* 用户句柄：登录成功以后的用户对应句柄 */
	public boolean is_login; /* 是否处于登录状态：BOOL型，TRUE/FALSE */
	public boolean is_phone_user;/*是否是手机号注册的用户*/
	public int num_dev;
	public SoftNewestVersionInfo NewestVersionInfo; /*设备当前是否有新软件版本信息*/
	public DevInfo dev[];
	public int last_err;	//最近一次操作失败的错误号
	
	static protected SQLiteHelper SQLiteUtils;
	
	/**
	 * Phone-registered users, and users without a first device, get 0. Otherwise the first
	 * device's sub_type is returned as the user type.
	 */
	public int getUserType(){//多路开关要显示真实的类型
		int user_type = 0;
		if(is_phone_user == false){
			if(dev != null && dev[0] != null){
				user_type = dev[0].sub_type;	
			}
		}
		return user_type;
	}
	
	public void addAPlugV3(UserInfo user, Context context){
		SQLiteUtils = SQLiteHelper.getInstance();
		ArrayList<DevInfo> devs = SQLiteUtils.get_all_v3_devs(context);
		if(devs == null){
			return;
		}
		for (int i = 0; i < devs.size(); i++) {
			CLib.ClUserAddDev(user.UserHandle, MyUtils.FormatSn(devs.get(i).sn), devs.get(i).password);
		}
		// The table is deleted only after every device has been passed to ClUserAddDev, so the
		// early return on a null list leaves it untouched.
		SQLiteUtils.deleteV3Table(context);
	}
	
	static public void LoginOutAPlugV3(Context context){//用户登出的时候要注销所有使用相应的v3设备的用户登录
		SQLiteUtils = SQLiteHelper.getInstance();
		ArrayList<DevInfo> devs = SQLiteUtils.get_all_v3_devs(context);
		if(devs == null){
			return;
		}
		UserInfo user_v3 = new UserInfo();
		for (int i = 0; i < devs.size(); i++) {
			DevInfo dev = CLib.DevLookup(devs.get(i).sn);
			if(dev != null){
				user_v3 = CLib.UserLookupbyDeviceHandle(dev.handle);
				if(user_v3 != null){
					CLib.ClUserLogout(user_v3.UserHandle);
				}
			}
		}
	}
}
