package com.ixnezo.clib;

/**
 * One measurement record of a health device (ClMeasureListGet). Values are in tenths of their
 * unit. The pedometer arrays hold one entry per day, entry n for the day n + 1 days before mtime.
 */
public class HealthMeasureData {
	public int mtime;		//测量时间 UTC秒
	public int fm_id;		//成员ID
	public int hdt;			//1 体重, 2 体脂, 3 血压, 4 计步, 5 血糖, 6 血氧, 7 耳温
	public int measure_cnt;
	public int weight;
	public int fat;
	public int water;
	public int muscle;
	public int visual_fat;
	public int pressure_high;
	public int pressure_low;
	public int plus;		//脉搏
	public int temperature;
	public int blood_sugar;
	public int blood_oxygen;
	public int[] step;
	public int[] calorie;
	public int[] oxygen_step;
	public int[] oxygen_calorie;

	public HealthMeasureData() {
		step = new int[1];
		calorie = new int[1];
		oxygen_step = new int[1];
		oxygen_calorie = new int[1];
	}
}
