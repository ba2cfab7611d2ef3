package com.ixnezo.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files on the "SD card": the app's external files directory, or its internal files directory
 * when there is no external storage (as under Robolectric). createSDDir, createSDFile and
 * WriteSDFile take paths relative to that root; FileExists and ReadSDFile take full paths, such as
 * the one filenaleForSlaveLastImage gives.
 */
public class FileUtils {

	private String SDPATH;

	public FileUtils(Context context) {
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		SDPATH = root.getAbsolutePath() + File.separator;
	}

	public String getSDPATH() {
		return SDPATH;
	}

	public boolean hasSD() {
		File root = new File(SDPATH);
		return root.isDirectory() || root.mkdirs();
	}

	/**
	 * Full path of the last picture kept for a camera, named by its serial:
	 * <root>/ihome/last/<sn>.jpg. handle is the camera's object handle, which is not kept across
	 * runs and so is not part of the name.
	 */
	public String filenaleForSlaveLastImage(int handle, long sn) {
		return SDPATH + "ihome" + File.separator + "last" + File.separator + sn + ".jpg";
	}

	public boolean FileExists(String path) {
		return new File(path).isFile();
	}

	public byte[] ReadSDFile(String path) throws IOException {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		try {
			int off = 0;
			while (off < data.length) {
				int n = fis.read(data, off, data.length - off);
				if (n < 0)
					break;
				off += n;
			}
		} finally {
			fis.close();
		}
		return data;
	}

	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}

	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		file.createNewFile();
		return file;
	}

	public void WriteSDFile(String fileName, byte[] data) throws IOException {
		FileOutputStream fos = new FileOutputStream(SDPATH + fileName);
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}
}
