package com.ixnezo.Bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Settings shared by every BitmapUtils display: the memory cache of decoded bitmaps, keyed by uri.
 */
public class BitmapGlobalConfig {
	private BitmapCache bitmapCache;

	public BitmapGlobalConfig(Context context) {
		bitmapCache = new BitmapCache();
	}

	public BitmapCache getBitmapCache() {
		return bitmapCache;
	}

	// The cache lives in memory only, so clearing the cache and the memory cache is the same.
	public void clearCache() {
		bitmapCache.clearCache();
	}

	public void clearMemoryCache() {
		bitmapCache.clearCache();
	}

	public void clearCache(String uri) {
		bitmapCache.removeBimap(uri);
	}

	public void clearMemoryCache(String uri) {
		bitmapCache.removeBimap(uri);
	}

	/**
	 * Least-recently-used bitmaps, up to an eighth of the heap.
	 */
	public static class BitmapCache {
		private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
				(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};

		public void addBitmapToMemoryCache(String uri, BitmapDisplayConfig config, Bitmap bitmap) {
			memoryCache.put(uri, bitmap);
		}

		public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
			return memoryCache.get(uri);
		}

		public boolean containsKey(String uri) {
			return memoryCache.snapshot().containsKey(uri);
		}

		public void removeBimap(String uri) {
			memoryCache.remove(uri);
		}

		public void clearCache() {
			memoryCache.evictAll();
		}
	}
}
