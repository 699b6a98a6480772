/*
 * Gives the device a stable install identifier. A random UUID is written once to an INSTALLATION
 * file in the public cache directory, then read back and kept in a static field.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 生成并读取本机的安装标识
 */
public final class InstallationId {

	private static String sID = null;

	/**
	 * 
	 * 取得当前的InstallationId 如果第一次的话创建一个新的
	 * 
	 */
	public static synchronized String getInstallationId(Context context) {
		// 如果上次建立过，直接返回
		if (sID == null) {
			// 读一下固定目录下面的 INSTALLATION文件
			File installation = new File(CacheDirs.getPublicDir(context),
					"INSTALLATION");
			try {
				// Only a missing file gets a new UUID. An existing file is read as is, whatever
				// its content.
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile f = new RandomAccessFile(installation, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();

				sID = new String(bytes);
			} catch (Exception e) {
				// Any I/O failure surfaces as an unchecked exception and leaves sID null, so a
				// later call tries again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}
}
