/*
 * Maps an area's stored image choice to a drawable resource.
 */
package com.ixnezo.clib;

import com.galmevo.giearth.R;

public class Area {

	/**
	 * These values match img_resv in getAreaDefaultImg.
	 */
	public final static int  CL_AREA_PARLOR = 1;//客厅
	public final static int  CL_AREA_KITCHEN = 2;//厨房
	public final static int  CL_AREA_BALCONY = 3;//阳台
	public final static int  CL_AREA_MASTER_LIE = 4;//主卧
	public final static int  CL_AREA_LIVING_ROOM = 5;//起居室
	public final static int  CL_AREA_CHILD = 6;//儿童房间
	
	public int    area_handle;
	public String area_name;
	public int    item_count;
	public int[]  items;
	public int    create_time;
	public int    img_resv;//头像默认id
	
	/**
	 * When create_time is 0, the default image is returned whatever img_resv holds. Otherwise
	 * img_resv values 1 to 6 each pick their own drawable, and any other value, such as 0 or 7,
	 * falls back to area_default.
	 */
	public int getAreaDefaultImg() 
	{
		int image = R.drawable.area_default;
	    if (create_time == 0) {
	    	image = R.drawable.area_default;
		} else {
			switch (this.img_resv) {
			case CL_AREA_PARLOR:
				image = R.drawable.area_parlor;
				break;
			case CL_AREA_KITCHEN:
				image = R.drawable.area_kitchen;
				break;
			case CL_AREA_BALCONY:
				image = R.drawable.area_balcony;
				break;
			case CL_AREA_MASTER_LIE:
				image = R.drawable.area_master_lie;
				break;
			case CL_AREA_LIVING_ROOM:
				image = R.drawable.area_livingroom;
				break;
			case CL_AREA_CHILD:
				image = R.drawable.area_child;
				break;
			default:
				image = R.drawable.area_default;
				break;
			}
		}

		return image;
	}
}
