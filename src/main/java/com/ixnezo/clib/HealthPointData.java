package com.ixnezo.clib;

import android.graphics.Color;
import android.graphics.Paint;

import com.ixnezo.utils.Coordinates.pointData;

import java.util.ArrayList;

/**
 * One chart series of health data: the points of one measurement type (points_another holds the
 * second line of the blood-pressure chart), the paints they are drawn with, the axis names and
 * the Y range.
 */
public class HealthPointData {
	public int hdt;			//数据类型，同 HealthMeasureData.hdt
	public String char_name;	//图表名称
	public String[] XYname;		//X轴名称, X轴单位, Y轴名称, Y轴单位
	public ArrayList<pointData> points;
	public ArrayList<pointData> points_another;
	public Paint[] paints;		//paints[0] 画 points, paints[1] 画 points_another
	public int max;
	public int min;
	public float grap;		//Y轴刻度间隔

	public HealthPointData(int hdt, String char_name, String[] XYname) {
		this.hdt = hdt;
		this.char_name = char_name;
		this.XYname = XYname;
		paints = new Paint[2];
		paints[0] = newPaint(Color.rgb(0x1e, 0x88, 0xe5));
		paints[1] = newPaint(Color.rgb(0xfb, 0x8c, 0x00));
	}

	private static Paint newPaint(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(3);
		return paint;
	}
}
