/*
 * Process-wide least-recently-used bitmap cache keyed by string. sizeOf is not overridden, so
 * capacity counts entries: up to 100 bitmaps.
 */
package com.selvono.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ListImageCache extends LruCache<String, Bitmap> {
	private static ListImageCache mInstance = null;
	private static final int MAX_SIZE = 100;

	private ListImageCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * 获取默认大小图片访问实例
	 */
	public static ListImageCache getCache() {
		return getCache(MAX_SIZE);
	}

	/**
	 * 获取图片缓存访问实例，缓存大小固定为MAX_SIZE
	 * 
	 * @return 图片访问实例
	 */
	public static ListImageCache getCache(int maxSize) {
		// The first call creates the shared instance with MAX_SIZE; later calls return that same
		// instance.
		if (mInstance == null) {
			mInstance = new ListImageCache(MAX_SIZE);
		}
		return mInstance;
	}

}
