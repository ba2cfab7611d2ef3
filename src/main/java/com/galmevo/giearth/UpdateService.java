package com.galmevo.giearth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new version of the app. The download address is the setting (system property)
 * "update.url", where "%s" stands for the version; without it nothing is downloaded and the
 * download counts as cancelled. The file goes to the app's files directory as update_<version>.apk.
 */
public class UpdateService extends Service {
	public static final String UPDATE_URL_PROPERTY = "update.url";

	private DownloadBinder binder = new DownloadBinder();
	private String version;
	private volatile boolean cancelled = false;
	private Thread downloadThread;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class DownloadBinder extends Binder {

		public void setVersion(String ver) {
			version = ver;
		}

		/**
		 * Starts the download of the version set by setVersion.
		 */
		public void start() {
			String url = System.getProperty(UPDATE_URL_PROPERTY);
			if (url == null || url.length() == 0 || version == null) {
				cancelled = true;
				stopSelf();
				return;
			}
			if (downloadThread != null && downloadThread.isAlive()) {
				return;
			}
			cancelled = false;
			final String address = url.replace("%s", version);
			final File target = new File(getFilesDir(), "update_" + version + ".apk");
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						download(address, target);
					} catch (IOException e) {
						e.printStackTrace();
						target.delete();
						cancelled = true;
					}
					stopSelf();
				}
			});
			downloadThread.start();
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	private void download(String address, File target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
