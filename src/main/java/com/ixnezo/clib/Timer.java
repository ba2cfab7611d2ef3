/*
 * Holds one timer entry: id, enabled flag, weekday selector, start hour and minute, run length in
 * minutes, once flag, name and sort key. Static helpers give the local UTC offset, fill default
 * form values, and convert between epoch seconds and formatted text.
 */
package com.ixnezo.clib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.galmevo.giearth.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Timer {

	public int id;			//定时器内部ID
	public boolean enable;
	public int week; 
	public int hour; 
	public int minute; 
	public int last;//运行时长，分钟
	
	public int location_time;
	public boolean is_once;
	public String name;
	public int sort;
	
	public static int getZone(){
		Calendar cal = Calendar.getInstance();
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET); 
		int dstOffset = cal.get(Calendar.DST_OFFSET); 
		// Gives whole hours only, truncated: a +5:30 zone is 19800000 ms, which becomes 5.
		int zone = (zoneOffset + dstOffset)/1000/3600;
		return zone;
	
	}
	
	public static void setDefault(Context cont, TextView timer_name, TextView start_time, TextView last, TextView repeat, int num){
		Calendar c = Calendar.getInstance();       
		int curHours = c.get(Calendar.HOUR_OF_DAY);
		int curMinutes = c.get(Calendar.MINUTE);
		timer_name.setText(cont.getString(R.string.timer_name) +num);
		start_time.setText(curHours + ":" + curMinutes);
		repeat.setText(cont.getString(R.string.timer_week_no_day));
		last.setText("00:30");
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getTime(int time, String formate){
    	SimpleDateFormat sdf = new SimpleDateFormat(formate);
    	// Multiplying by 1000L makes the product a long, so second counts above about 2.1 million
    	// do not overflow int before being turned into milliseconds.
    	String date = sdf.format(new Date(time * 1000L));
    	return date;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static int getTime(String time_str, String formate){
    	int time = 0;
    	SimpleDateFormat sdf = new SimpleDateFormat(formate);
		
		try {
			Date d = sdf.parse(time_str);
			// Milliseconds are cut to seconds and cast to int. If parsing fails, the method
			// returns 0 instead.
			time = (int)(d.getTime() / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
}
