package com.galmevo.giearth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Downloads a new version of the app. The app names no download server, so a started download
 * ends at once as cancelled.
 */
public class UpdateService extends Service {

	private DownloadBinder binder = new DownloadBinder();
	private String version;
	private boolean cancelled = false;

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
			cancelled = true;
			stopSelf();
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}
}
