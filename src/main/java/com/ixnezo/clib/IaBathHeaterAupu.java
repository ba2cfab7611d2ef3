package com.ixnezo.clib;

/**
 * State of the AUPU bath heater (DevInfo.bathHeaterAupu, sub_type 53).
 */
public class IaBathHeaterAupu {
	public boolean onoff;		//取暖工作
	public boolean anion;		//负离子
	public boolean light;		//照明
	public boolean ventilat;	//换气
	public boolean dry;		//干燥
	public int wind;		//风暖 0 关, 1 弱, 2 强
	public int timer;		//定时关机分钟数，0 表示无定时

	/**
	 * True while any function runs (lighting included), i.e. while there is something for the
	 * power key to switch off.
	 */
	public boolean isPowerEnable() {
		return onoff || anion || light || ventilat || dry || wind != 0;
	}
}
