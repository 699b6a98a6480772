/*
 * Two-level bitmap cache shared through a lazily created singleton. Memory is an LruCache limited
 * in bytes; on disk each entry is a file in the images cache directory named by AppConfig.md5Hex
 * of the key. get falls back to the file and puts the decoded bitmap back into memory, and put
 * writes to both.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缓存：内存中按SystemInfo.maxCacheSize限定大小，同时写入images缓存目录，内存中没有时从文件读取
 */
public final class ImageCache {
	private static ImageCache instance;
	/**
	 * Static and set only by the constructor, so getCacheFile depends on getInstance having run.
	 */
	private static String cacheDir;
	private final LruCache<String, Bitmap> memoryCache;

	private ImageCache(Context context) {
		cacheDir = CacheDirs.getCacheDir(context, CacheDirs.imagesDir);
		this.memoryCache = new LruCache<String, Bitmap>(SystemInfo.maxCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in bytes, so maxCacheSize is a byte budget; e.g. 100x100 ARGB_8888 counts
				// 400*100 = 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context is used.
			instance = new ImageCache(context);
		}
		return instance;
	}

	/**
	 * 缓存的key，带上图片尺寸
	 */
	public static String buildKey(String url, int w, int h) {
		// Different sizes of one image get separate entries, e.g. "a.png_200x100".
		return url + "_" + w + "x" + h;
	}

	/**
	 * key对应的缓存文件
	 */
	public static File getCacheFile(String key) {
		return new File(cacheDir, AppConfig.md5Hex(key));
	}

	public Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		Bitmap bitmap = this.memoryCache.get(key);
		if (bitmap == null) {
			// Memory miss: the file is tried, and a successful decode is cached in memory again.
			File file = getCacheFile(key);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					this.memoryCache.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	public void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		this.memoryCache.put(key, bitmap);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(getCacheFile(key));
			// PNG keeps alpha and ignores the quality value; opaque images use JPEG at 90. Each
			// put overwrites the file.
			bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
