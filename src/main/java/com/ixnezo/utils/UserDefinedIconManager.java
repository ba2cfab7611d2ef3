package com.ixnezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Equipment;

import java.io.File;

/**
 * Icons the user chose for the equipment of one device. They are kept as PNG files under
 * <files>/udi/<device serial>/<equipment name>.png; equipment without one shows its type icon.
 */
public class UserDefinedIconManager {
	private static UserDefinedIconManager instance;

	private int devHandle;
	private File iconDir;

	private UserDefinedIconManager(Context context, int devHandle, long sn) {
		this.devHandle = devHandle;
		iconDir = new File(context.getFilesDir(), "udi" + File.separator + sn);
	}

	/**
	 * The manager of the device with this handle, or null when the device is not known.
	 */
	public static UserDefinedIconManager getInstance(Context context, int devHandle) {
		DevInfo dev = CLib.DevLookup(devHandle);
		if (dev == null) {
			return null;
		}
		if (instance == null || instance.devHandle != devHandle) {
			instance = new UserDefinedIconManager(context, devHandle, dev.sn);
		}
		return instance;
	}

	public void setHolderImage(ImageView img, Equipment eq) {
		File icon = new File(iconDir, eq.name + ".png");
		if (icon.isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(icon.getAbsolutePath());
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
				return;
			}
		}
		img.setImageResource(Equipment.getEqImg(eq.dev_type));
	}
}
