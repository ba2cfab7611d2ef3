/*
 * Carries one slave's status snapshot: versions, serial, cpu and memory figures, uptimes, WAN and
 * LAN interface data, Wi-Fi settings and attached LAN clients. It also maps device sub-types to
 * the localized title shown for them. getDevInfoTitle and is_gateway_title use the same set of
 * string resources, so a title produced by the first is recognized by the second.
 */
package com.ixnezo.clib;

import android.content.Context;

import com.galmevo.giearth.R;

public class SlaveStatInfo {
	public final static int STATE_INFO_TYPE_WIRELESS = 1;
	public final static int STATE_INFO_TYPE_INTERFER = 2;
	public final static int STATE_INFO_TYPE_CLIENTS = 3;

	public String softVersion;
	public String upgradeVersion;
	public int slaveHandle;
	public long sn;
	public short cpu;
	public short mem;
	public int uptime;
	public NinterfaceInfo wanInfo;
	public NinterfaceInfo lanInfo;
	public String ssidString;
	public String wifiPasswdString;
	public LanClient clients[];
	public int connInterntTime; //连接互联网时长
	public int onlinetime;	//设备在线时长
	
	static public String getDevInfoTitle(Context con, int sub_type) {
		String dev_info_title;
		// Appliance sub-types 0x13 and 0x30 to 0x34 all share devinfo_title_appli. 0x35 has no
		// case, so like any unknown value it gets control_center.
		switch (sub_type) {
		case Slave.IJ_001:
			dev_info_title = con.getString(R.string.devinfo_title_001);
			break;
		case Slave.IJ_003:
			dev_info_title = con.getString(R.string.devinfo_title_003);
			break;
		case Slave.IJ_008:
			dev_info_title = con.getString(R.string.devinfo_title_008);
			break;
		case Slave.IJ_808:
			dev_info_title = con.getString(R.string.devinfo_title_808);
			break;	
		case Slave.IJ_813:
			dev_info_title = con.getString(R.string.devinfo_title_appli);
			break;	
		case Slave.IJ_AIRCONDITION:
			dev_info_title = con.getString(R.string.devinfo_title_appli);
			break;	
		case Slave.IJ_WATERHEATER:
			dev_info_title = con.getString(R.string.devinfo_title_appli);
			break;
		case Slave.IJ_AIRHEATER:
			dev_info_title = con.getString(R.string.devinfo_title_appli);
			break;
		case Slave.IJ_AIRCLEANER:
			dev_info_title = con.getString(R.string.devinfo_title_appli);
			break;
		case Slave.IJ_ELECTRICFAN:
			dev_info_title = con.getString(R.string.devinfo_title_appli);
			break;
		default:
			dev_info_title = con.getString(R.string.control_center);
			break;
		}
		return dev_info_title;
	}
	
	/**
	 * Matches through item.equals, so a String with the same text as any title getDevInfoTitle can
	 * return gives true. The comparison is against the current locale's strings, so a title
	 * produced under another locale does not match.
	 */
	static public boolean is_gateway_title(Context con, CharSequence item){
		return item.equals(con.getString(R.string.control_center)) || item.equals(con.getString(R.string.devinfo_title_001))
				|| item.equals(con.getString(R.string.devinfo_title_003)) || item.equals(con.getString(R.string.devinfo_title_008))
				|| item.equals(con.getString(R.string.devinfo_title_808)) || item.equals(con.getString(R.string.devinfo_title_appli));
	}
}
