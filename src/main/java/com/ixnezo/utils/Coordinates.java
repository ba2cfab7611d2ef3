package com.ixnezo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * A line chart: X and Y axes with their values and names, and one polyline per point series.
 * The X axis shows a window of points; dragging sideways moves the window (the "point base", the
 * index of the first point shown), which is reported to the mPointBaseListener.
 */
public class Coordinates extends View {

	/**
	 * One point: its value (Data) and its date label (Date).
	 */
	public static class pointData {
		public float Data;
		public String Date;
		public int type;
		public int fm_id;
		public String name;
	}

	public interface mPointBaseListener {
		void onmPointBaseChanged(int position, float mPointBaseValue);
	}

	private ArrayList<ArrayList<pointData>> lines = new ArrayList<ArrayList<pointData>>();
	private ArrayList<Paint> linePaints = new ArrayList<Paint>();
	private int scaleX = 1, scaleY = 1;
	private int xMin = 0, xMax = 6;
	private float xStep = 1;
	private int yMin = 0, yMax = 10;
	private float yStep = 1;
	private int titleHeight = 0;
	private String xName = "", xUnit = "", yName = "", yUnit = "";
	private int padLeft, padTop, padRight, padBottom;
	/**
	 * Index of the first point shown; -1 shows the last points.
	 */
	private float mPointBase = -1;
	private mPointBaseListener pointBaseListener;
	private int listenerPosition;

	private Paint axisPaint;
	private Paint textPaint;
	private float density;
	private int touchSlop;
	private float downX;
	private int downBase;
	private boolean dragged;

	public Coordinates(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setColor(Color.GRAY);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(10 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addPointData(ArrayList<pointData> points, Paint paint) {
		lines.add(points);
		linePaints.add(paint);
		describe();
		invalidate();
	}

	/**
	 * The chart in words (for accessibility): the Y axis name, then each line's points as "date value".
	 */
	private void describe() {
		StringBuilder text = new StringBuilder(yName + "(" + yUnit + "):");
		for (int l = 0; l < lines.size(); l++) {
			text.append(l > 0 ? " |" : "");
			for (int k = 0; lines.get(l) != null && k < lines.get(l).size(); k++)
				text.append(" ").append(lines.get(l).get(k).Date).append(" ").append(axisText(lines.get(l).get(k).Data));
		}
		setContentDescription(text);
	}

	/**
	 * Axis values are labelled every scaleX-th / scaleY-th step.
	 */
	public void setScaleXY(int scaleX, int scaleY) {
		this.scaleX = Math.max(1, scaleX);
		this.scaleY = Math.max(1, scaleY);
		invalidate();
	}

	/**
	 * (max - min) / step point slots fit on the X axis.
	 */
	public void setXAxisValue(int min, int max, float step) {
		xMin = min;
		xMax = max;
		xStep = step;
		invalidate();
	}

	public void setYAxisValue(int min, int max, float step) {
		yMin = min;
		yMax = max;
		yStep = step;
		invalidate();
	}

	/**
	 * Height (dp) above the chart, where the Y axis name goes.
	 */
	public void setTitleHeight(int height) {
		titleHeight = height;
		invalidate();
	}

	public void setAxisNamePrickleXY(String xName, String xUnit, String yName, String yUnit) {
		this.xName = xName;
		this.xUnit = xUnit;
		this.yName = yName;
		this.yUnit = yUnit;
		describe();
		invalidate();
	}

	/**
	 * Space (dp) around the chart.
	 */
	public void setCoordinatesPadding(int left, int top, int right, int bottom) {
		padLeft = left;
		padTop = top;
		padRight = right;
		padBottom = bottom;
		invalidate();
	}

	public void setmPointBase(float pointBase) {
		mPointBase = pointBase;
		invalidate();
	}

	/**
	 * The listener hears each change of the point base made by dragging, with the given position.
	 */
	public void setmPointBaseListener(mPointBaseListener listener, int position) {
		pointBaseListener = listener;
		listenerPosition = position;
	}

	private int slots() {
		int slots = xStep > 0 ? (int) ((xMax - xMin) / xStep) : 0;
		return Math.max(1, slots);
	}

	private int maxBase() {
		int size = 0;
		for (ArrayList<pointData> points : lines) {
			if (points != null)
				size = Math.max(size, points.size());
		}
		return Math.max(0, size - slots());
	}

	private int base() {
		if (mPointBase < 0)
			return maxBase();
		return Math.min(maxBase(), Math.round(mPointBase));
	}

	private static String axisText(float value) {
		return value == (int) value ? String.valueOf((int) value) : String.format("%.1f", value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (180 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = (padLeft + 36) * density;
		float top = (padTop + titleHeight) * density;
		float right = getWidth() - (padRight + 12) * density;
		float bottom = getHeight() - (padBottom + 20) * density;
		if (right <= left || bottom <= top)
			return;

		canvas.drawLine(left, top, left, bottom, axisPaint);
		canvas.drawLine(left, bottom, right, bottom, axisPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(yName + "(" + yUnit + ")", padLeft * density, top - 4 * density, textPaint);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(xName + "(" + xUnit + ")", right, getHeight() - padBottom * density, textPaint);

		// Y values, bottom to top
		float yRange = Math.max(1, yMax - yMin);
		float step = yStep > 0 ? yStep : yRange;
		int n = 0;
		for (float v = yMin; v <= yMax; v += step, n++) {
			if (n % scaleY != 0)
				continue;
			float y = bottom - (v - yMin) / yRange * (bottom - top);
			canvas.drawText(axisText(v), left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
			if (v > yMin)
				canvas.drawLine(left - 2 * density, y, left, y, axisPaint);
		}

		// point series, each visible point in the middle of its slot
		int slots = slots();
		float slotWidth = (right - left) / slots;
		int base = base();
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (int l = 0; l < lines.size(); l++) {
			ArrayList<pointData> points = lines.get(l);
			if (points == null)
				continue;
			Paint paint = linePaints.get(l) != null ? linePaints.get(l) : axisPaint;
			float lastX = 0, lastY = 0;
			for (int k = 0; k < slots && base + k < points.size(); k++) {
				pointData point = points.get(base + k);
				float x = left + (k + 0.5f) * slotWidth;
				float y = bottom - (point.Data - yMin) / yRange * (bottom - top);
				if (k > 0)
					canvas.drawLine(lastX, lastY, x, y, paint);
				canvas.drawCircle(x, y, 3 * density, paint);
				if (l == 0 && k % scaleX == 0 && point.Date != null)
					canvas.drawText(point.Date, x, bottom + 14 * density, textPaint);
				lastX = x;
				lastY = y;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downBase = base();
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			if (Math.abs(dx) > touchSlop)
				dragged = true;
			if (dragged) {
				float slotWidth = (getWidth() - (padLeft + padRight + 48) * density) / slots();
				int newBase = Math.max(0, Math.min(maxBase(), downBase - Math.round(dx / slotWidth)));
				if (newBase != base()) {
					mPointBase = newBase;
					invalidate();
					if (pointBaseListener != null)
						pointBaseListener.onmPointBaseChanged(listenerPosition, mPointBase);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A drag is not a click.
			if (dragged)
				event.setAction(MotionEvent.ACTION_CANCEL);
			break;
		}
		super.onTouchEvent(event);
		return true;
	}
}
