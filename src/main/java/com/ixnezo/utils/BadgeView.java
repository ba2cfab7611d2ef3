package com.ixnezo.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small badge (text on a red patch) laid over a corner of a target view. The target is moved into
 * a FrameLayout, in its place in its parent, that holds the target and the badge. Hidden until show().
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setTextColor(Color.WHITE);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(pad * 2);
		setBackground(background);
		setVisibility(View.GONE);

		ViewParent parent = target.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			group.removeView(target);
			FrameLayout container = new FrameLayout(context);
			group.addView(container, index, params);
			container.addView(target);
			container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = gravity();
			setLayoutParams(params);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void toggle() {
		setVisibility(isShown() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Whether the badge itself is shown, whether or not its target is on screen.
	 */
	@Override
	public boolean isShown() {
		return getVisibility() == View.VISIBLE;
	}

	private int gravity() {
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			return Gravity.TOP | Gravity.LEFT;
		case POSITION_BOTTOM_LEFT:
			return Gravity.BOTTOM | Gravity.LEFT;
		case POSITION_BOTTOM_RIGHT:
			return Gravity.BOTTOM | Gravity.RIGHT;
		default:
			return Gravity.TOP | Gravity.RIGHT;
		}
	}
}
