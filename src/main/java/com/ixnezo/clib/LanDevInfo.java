package com.ixnezo.clib;

import java.util.ArrayList;

/**
 * A device found on the local network by probing (ClGetProbeList); also hosts the smart-config
 * helpers that find the device a configuration has just brought online.
 */
public class LanDevInfo {
	public long dev_sn;
	public int dev_type;		//设备类型，同 DevInfo.sub_type
	public int dev_run_mode;	//DevInfo.DR_MODE_SLAVE/MASTER/INDPD

	/**
	 * Devices of the given type in the current probe list, in probe order; empty when none.
	 */
	public static ArrayList<LanDevInfo> getCurrLanDeviceBySubtype(int subtype) {
		ArrayList<LanDevInfo> list = new ArrayList<LanDevInfo>();
		LanDevInfo[] lan_dev = CLib.ClGetProbeList();
		if (lan_dev != null) {
			for (int i = 0; i < lan_dev.length; i++) {
				if (lan_dev[i] != null && lan_dev[i].dev_type == subtype) {
					list.add(lan_dev[i]);
				}
			}
		}
		return list;
	}

	/**
	 * The first probed device of the given type whose sn is not in old_list, or null. A null
	 * old_list counts as empty.
	 */
	public static LanDevInfo GetNewDeviceWithOldListAndSubType(ArrayList<LanDevInfo> old_list, int subtype) {
		ArrayList<LanDevInfo> cur_list = getCurrLanDeviceBySubtype(subtype);
		for (int i = 0; i < cur_list.size(); i++) {
			LanDevInfo dev = cur_list.get(i);
			boolean is_old = false;
			if (old_list != null) {
				for (int j = 0; j < old_list.size(); j++) {
					if (old_list.get(j).dev_sn == dev.dev_sn) {
						is_old = true;
						break;
					}
				}
			}
			if (!is_old) {
				return dev;
			}
		}
		return null;
	}

	/**
	 * Sends the network name and password by the broadcast smart config (the one the 6621 module
	 * listens to).
	 */
	public static int start6621SmartConfig(String ssid, String password) {
		return CLib.ClStartSmartConfig(ssid, password);
	}

	public static void stopSmartConfig() {
		CLib.ClStopSmartConfig();
	}
}
