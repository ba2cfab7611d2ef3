/*
 * Holds one scene's data: handle, name, image selector, creation time, its events and timers, next
 * run time and whether it last ran. It also maps the four preset scene ids to their drawables, and
 * getDefaultSceneImg is static so a caller can pick an icon from img_resv alone.
 */
package com.ixnezo.clib;

import com.galmevo.giearth.R;

public class Scene {
	public final static int SCENCE_ID_GONHOME	= 0x01;
	public final static int SCENCE_ID_LHOME		= 0x02;
	public final static int SCENCE_ID_SAFE_ON	= 0x03;
	public final static int SCENCE_ID_SAFE_OFF	= 0x04;

	public final static int ACTION_ADD		= 0x01;
	public final static int ACTION_MOD		= 0x02;
	
	public final static int MAX_SCENE_NAME_LENGTH = 64;
	public int scene_handle;
    public String scene_name; 
    public int img_resv;
    public int create_time ;
	public int event_count; 
	public SceneEven  events[];
	public Timer timer[];
	public int next_time;
	public boolean last_executed;
	
	
	/**
	 * Returns the preset drawable when img_resv is 0x01 to 0x04, and the generic scene_img for
	 * every other value, such as 0 or 5.
	 */
	public static int getDefaultSceneImg(int img_resv){
		int image = R.drawable.scene_img;
		switch(img_resv){
    	    case SCENCE_ID_LHOME:
    	    	image = R.drawable.scene_leavehome;
    	    	break;
    	    case SCENCE_ID_GONHOME:
    	    	image = R.drawable.scene_gohome;
    	    	break;
    	    case SCENCE_ID_SAFE_ON:
    	    	image = R.drawable.scene_safe_on;
    	    	break;
    	    case SCENCE_ID_SAFE_OFF:
    	    	image =  R.drawable.scene_safe_off;
    	    	break;
    	    default:
    	    	break;
		}
		return image;
	}
}
