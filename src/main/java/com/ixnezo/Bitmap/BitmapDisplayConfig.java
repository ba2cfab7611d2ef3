package com.ixnezo.Bitmap;

import android.view.animation.Animation;

/**
 * How a bitmap is shown: the animation started when a cached bitmap is put on a view (none by default).
 */
public class BitmapDisplayConfig {
	private Animation animation;

	public Animation getAnimation() {
		return animation;
	}

	public BitmapDisplayConfig cloneNew() {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.animation = animation;
		return config;
	}
}
