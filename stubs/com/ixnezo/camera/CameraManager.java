package com.ixnezo.camera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * STAND-IN of the phone's camera for the bar code scanner (CaptureActivity). There is no camera
 * here: a preview frame is the picture in the image file that the system property "scan.picture"
 * names, handed over as the camera hands over its preview frames: the luminance plane (Y of
 * YUV), one byte a pixel, row by row. Without the property or a readable picture no frame comes.
 */
public class CameraManager {

	/** Receives a preview frame. */
	public interface PreviewCallback {
		void onPreviewFrame(byte[] data, int width, int height);
	}

	/** Takes one preview frame and gives it to callback; false when the camera gives none. */
	public static boolean requestPreviewFrame(PreviewCallback callback) {
		String path = System.getProperty("scan.picture");
		BufferedImage picture = null;
		try {
			picture = path == null ? null : ImageIO.read(new File(path));
		} catch (IOException e) {
		}
		if (picture == null) {
			return false;
		}
		int width = picture.getWidth();
		int height = picture.getHeight();
		byte[] y = new byte[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int rgb = picture.getRGB(col, row);
				int lum = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
				y[row * width + col] = (byte) lum;
			}
		}
		callback.onPreviewFrame(y, width, height);
		return true;
	}
}
