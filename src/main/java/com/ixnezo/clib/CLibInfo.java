package com.ixnezo.clib;

/**
 * Global information of the library (ClGetInfo), kept by Config; limit holds the bounds the
 * screens check input against.
 */
public class CLibInfo {
	public Limit limit = new Limit();

	/**
	 * Bounds of names, passwords and list sizes.
	 */
	public static class Limit {
		public int max_mod_name_len;		//名称最大长度
		public int max_user_passwd_len;		//密码最大长度
		public int max_equipment;		//最多电器数
		public int max_scene;			//最多情景数
		public int max_record_timer;		//最多录像定时器数
		public int max_belter_user;		//健康设备最多成员数
		public int max_belter_user_name_len;
		public int max_belter_user_age;
		public int min_belter_user_age;
		public int min_belter_user_height;	//cm
		public int max_belter_user_weight;	//kg
		public int min_belter_user_weight;	//kg
	}
}
