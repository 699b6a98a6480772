/*
 * Stores UI style strings as files in a cache directory and reads them back by key. A single
 * instance, built from the application context, sets the static directory paths. Reads and writes
 * are synchronized on that instance.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;

/**
 * 读取缓存
 */
public final class UiAttributeCache {
	private Context context;
	private static UiAttributeCache instance;

	public static String appDir = null;
	public static String uiCacheDir = null;

	public static UiAttributeCache getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context is used, and later contexts are ignored.
			instance = new UiAttributeCache(context);
		}
		return instance;
	}

	/**
	 * getInstance()的构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	private UiAttributeCache(Context context) {
		// Holding the application context keeps the singleton from pinning an activity.
		this.context = context.getApplicationContext();
		appDir = CacheDirs.getCacheDir(this.context, "");
		uiCacheDir = CacheDirs.getCacheDir(this.context, CacheDirs.dataDir);
	}

	/**
	 * 读取界面样式的缓存
	 * 
	 * @param key
	 *            缓存的文件名
	 * @return key 与value的容器
	 */
	public synchronized KeyValueHolder readUiAttribute(String key) {
		KeyValueHolder keyValueHolder = new KeyValueHolder();
		KeyValueHolder result = null;
		if (key != null) {
			// Files are looked up by the MD5 hex of the key. A null key or an empty file yields
			// null; otherwise the result is a holder with the key and the file text.
			String md5 = AppConfig.md5Hex(key);
			String value = FileUtil.readFileInDir(uiCacheDir, md5);
			keyValueHolder.setKey(key);
			Log.i("MD5", "MD5:" + md5 + "uiAttribute:" + value);
			if (value.length() != 0) {
				keyValueHolder.setValue(value);
				result = keyValueHolder;
			}
		}
		return result;
	}

	/**
	 * 写缓存文件
	 * 
	 * @param keyValueHolder
	 *            key 与value的容器
	 */
	public synchronized void writeUiAttribute(KeyValueHolder keyValueHolder) {
		if (keyValueHolder != null) {
			Log.i("Write URL", keyValueHolder.getKey());
			// The holder's key is used as the file name as given.
			FileUtil.writeStringToFile(uiCacheDir, keyValueHolder.getKey(),
					keyValueHolder.getValue());
		}
	}

}
