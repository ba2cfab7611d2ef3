/*
 * Draws up to five rows around currentItem from a WheelAdapter and turns touches into new indexes.
 * onTouchEvent records the press, then turns vertical drag distance into a whole-item offset from
 * the item held at press time, or treats a release without a drag as a one-step move. Both paths
 * go through moveTo, which clamps non-cyclic wheels before setCurrentItem stores the index and
 * asks for a redraw. The setters also only store a value and invalidate, so every change shows on
 * the next onDraw.
 */
package com.ixnezo.utils.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A vertical picker: shows the current item between its neighbours, with the label beside it.
 * Dragging up or down moves through the items; a tap above or below the middle row steps one item.
 */
public class WheelView extends View {

	/**
	 * Number of rows drawn at once. Integer division gives drawn offsets −2..2, and the preferred
	 * height is itemHeight × 5.
	 */
	private static final int VISIBLE_ITEMS = 5;

	/**
	 * Index of the selected item; the same value getCurrentItems() returns.
	 */
	public int currentItem = 0;

	private WheelAdapter adapter;
	private String label;
	private boolean cyclic = false;

	private Paint paint;
	private float itemHeight;
	private int touchSlop;
	private float downY;
	private int downItem;
	private boolean dragged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		// Row pitch in px, for example 108 px at density 3; it is also the step that converts drag
		// distance into items.
		itemHeight = 36 * density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/**
	 * An index outside the items wraps round on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() <= 0)
			return;
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			// Wraps negatives as well: index −1 with count 12 gives (−1 % 12 + 12) % 12 = 11.
			index = (index % count + count) % count;
		}
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	public int getCurrentItems() {
		return currentItem;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Prefers five rows, but resolveSize lets an exact or at-most height from the parent win.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// drawText takes a baseline and ascent is negative, so this offset puts the text's
		// vertical middle on the row centre.
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		paint.setColor(Color.GRAY);
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);

		if (adapter == null || adapter.getItemsCount() <= 0) {
			// A wheel without items just shows its label.
			if (label != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(label, centerX, centerY + baseline, paint);
			}
			return;
		}
		int count = adapter.getItemsCount();
		// On a non-cyclic wheel, indexes past either end reach getItem out of range; the null it
		// returns skips that row.
		for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
			int index = currentItem + offset;
			if (cyclic)
				index = (index % count + count) % count;
			String text = adapter.getItem(index);
			if (text == null)
				continue;
			paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text, centerX, centerY + offset * itemHeight + baseline, paint);
		}
		if (label != null) {
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.LEFT);
			// The label starts a quarter row past the right edge of the middle item's text, so it
			// moves with that text's width.
			float textWidth = paint.measureText(adapter.getItem(currentItem));
			canvas.drawText(label, centerX + textWidth / 2 + itemHeight / 4, centerY + baseline, paint);
			paint.setTextAlign(Paint.Align.CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() <= 0)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downItem = currentItem;
			dragged = false;
			// Stops a scrolling parent from taking the gesture once the wheel is pressed.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			// Movement within the touch slop still counts as a tap. Once past it, the gesture
			// stays a drag until release.
			if (Math.abs(dy) > touchSlop)
				dragged = true;
			if (dragged)
				moveTo(downItem - Math.round(dy / itemHeight));
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				float centerY = getHeight() / 2f;
				// A tap above the middle band steps back one item and a tap below steps forward; a
				// tap inside the band changes nothing.
				if (event.getY() < centerY - itemHeight / 2)
					moveTo(currentItem - 1);
				else if (event.getY() > centerY + itemHeight / 2)
					moveTo(currentItem + 1);
			}
			break;
		}
		// Every event is consumed while items exist, so later moves and the release arrive here.
		return true;
	}

	private void moveTo(int index) {
		// A non-cyclic wheel stops at its first and last items.
		if (!cyclic)
			index = Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
		setCurrentItem(index);
	}
}
