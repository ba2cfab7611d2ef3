package com.ixnezo.skin;

import android.widget.TextView;

/**
 * Sets view colours from colour resources.
 */
public class ColorUtils {

	public void SetTextColor(TextView textView, int colorRes) {
		textView.setTextColor(textView.getResources().getColor(colorRes, null));
	}
}
