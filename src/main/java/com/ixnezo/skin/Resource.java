package com.ixnezo.skin;

import android.content.Context;

/**
 * Names an app resource as a uri that BitmapUtils reads back: "local://" followed by the id.
 */
public class Resource {

	public static String getResourceUri(Context context, int resId) {
		return "local://" + resId;
	}
}
