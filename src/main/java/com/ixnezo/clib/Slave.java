/*
 * Describes one slave device reached through a master, extending Obj, with its type code, online
 * and binding state, versions and capability flags. getImage and has_video branch on dev_type. The
 * static getLastImgPath looks up a saved snapshot file for a device position and serial number
 * through FileUtils.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.ixnezo.utils.FileUtils;
import com.galmevo.giearth.R;

public  class Slave extends Obj{
	public final static int IJ_MAINTYE_SCAN =	(0x1000);
	public final static int IJ_MAINTYE_UNKONWN=	(0x2000);
	public final static int IJ_MAINTYE_IA	   =	(0x3000);
	
	public final static int IJ_OPT =0x20;//一体机内部控制
	
	/**
	 * IJ_001 and IJ_001E share 0x01, so either value takes the IJ_001 branch in getImage.
	 */
	public final static int IJ_001 =0x01;//兼容老接口，不要使用
	public final static int IJ_001E =0x01;
	
	public final static int IJ_002=0x02;
	public final static int IJ_003=0x03;
	public final static int IJ_006 =0x06;
	public final static int IJ_007 =0x00;
	public final static int IJ_008 =0x08; 
	public final static int IJ_807 =0x09; 
	/**
	 * Written in decimal: 10 is 0x0A, a different value from IJ_808, which is 0x10 = 16.
	 */
	public final static int IJ_FANSBOX =10; 
	public final static int IJ_808 =0x10; 
	public final static int IJ_813 =0x13; 
	
	public final static int IJ_AIRCONDITION =0x30;
	public final static int IJ_WATERHEATER =0x31; 
	public final static int IJ_AIRHEATER =0x32; 
	public final static int IJ_AIRCLEANER =0x33;
	public final static int IJ_ELECTRICFAN =0x34;
	public final static int IJ_BATHHEATER_AUPU =0x35;
	public int dev_type  ;	//可能是以上值，也可以是IJ_MAINTYE_IA | sub_type
	public int online;  
	public int bind_error;		// 子关联主设备的错误信息
	public long other_master_sn;	// 当前绑定的其它主设备序列号
	public int uptime ;		// 上线时间 
	public int conn_internet;	// 是否连接互联网
	public String soft_version;	//主设备的软件版本
	public String upgrade_version;//'n':表示已是最新版本，其它有意义
	public boolean has_rf;		//是否包含有rf
	public boolean has_ir;		//是否包含ir
	public boolean has_alarm;	//是否包含alarm
	public boolean has_v4l2_color_setting;//是否有色彩控制
	public boolean has_video_record;		  //是否有录像
	public boolean has_electric_stat;     //是否有电量统计
	public boolean has_video_flip;		  //是否有倒影
	public boolean is_master_dev;	// 是否可以作为主设备
	public int area_handle;
	public boolean has_roll_speed_ctrl;
	public boolean has_current_detect;
	
	/**
	 * Returns null when there is no SD card, when FileUtils gives no name or an empty one, or when
	 * the named file does not exist, so a non-null result is a path that existed at the time of
	 * the check.
	 */
	static public String getLastImgPath(Context context, int pos, long sn){
    	String picpath  = null;
		FileUtils fs = new FileUtils(context);
    	if(fs.hasSD()){
    		picpath = fs.filenaleForSlaveLastImage( pos,  sn);
        	if( picpath == null || picpath.equals("") || !fs.FileExists(picpath)){
        		picpath = null;
        	}
    	}
    	return picpath;
    }
	
	public int getImage(){
    	int image;
    	// Only exact plain type codes match. A combined value such as IJ_MAINTYE_IA |
    	// IJ_AIRCONDITION = 0x3030, and any type without a case, gets the help icon.
    	switch (dev_type){
    	case IJ_001:
    		image = R.drawable.device_001e;
    		break;
    	case IJ_003:
    		image = R.drawable.device_003;
    		break;
    	case IJ_006:
    		image = R.drawable.device_006;
    		break;
    	case IJ_FANSBOX:
    		image = R.drawable.device_fansbox;
    		break;
    	case IJ_007:
    	case IJ_807:
    		image = R.drawable.device_007;
    		break;
    	case IJ_008:
    		image = R.drawable.device_008;
    		break;
    	case IJ_808:
    		image = R.drawable.device_808;
    		break;
    	default:
    		image = R.drawable.com_action_help;
    		break;
    	}
    	return image;
    }
	
	/**
	 * True for a slave that is a camera (IJ_003), the only slave type with a video stream.
	 */
	public boolean has_video(){
		return dev_type == IJ_003;
	}
}
