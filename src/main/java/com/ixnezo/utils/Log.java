/*
 * Sends messages through five fixed channels, each a static class whose d, e and i methods forward
 * to the debug, error and info levels of android.util.Log. Callers pick the subsystem by class and
 * the level by method.
 */
package com.ixnezo.utils;

/**
 * Log channels of the app: each nested class writes to android.util.Log with its own name as tag.
 */
public class Log {

	/**
	 * Each tag is a string literal, so renaming a nested class leaves its tag unchanged, and
	 * logcat filters still match the old name.
	 */
	public static class Activity {
		public static void d(String msg) { android.util.Log.d("Activity", msg); }
		public static void e(String msg) { android.util.Log.e("Activity", msg); }
		public static void i(String msg) { android.util.Log.i("Activity", msg); }
	}

	public static class Annotation {
		public static void d(String msg) { android.util.Log.d("Annotation", msg); }
		public static void e(String msg) { android.util.Log.e("Annotation", msg); }
		public static void i(String msg) { android.util.Log.i("Annotation", msg); }
	}

	public static class BindPhone {
		public static void d(String msg) { android.util.Log.d("BindPhone", msg); }
		public static void e(String msg) { android.util.Log.e("BindPhone", msg); }
		public static void i(String msg) { android.util.Log.i("BindPhone", msg); }
	}

	/**
	 * Only debug, error and info exist here; no channel offers verbose or warning output.
	 */
	public static class CLib {
		public static void d(String msg) { android.util.Log.d("CLib", msg); }
		public static void e(String msg) { android.util.Log.e("CLib", msg); }
		public static void i(String msg) { android.util.Log.i("CLib", msg); }
	}

	public static class Video {
		public static void d(String msg) { android.util.Log.d("Video", msg); }
		public static void e(String msg) { android.util.Log.e("Video", msg); }
		public static void i(String msg) { android.util.Log.i("Video", msg); }
	}
}
