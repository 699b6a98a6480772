/*
 * Builds and cleans the app's cache folders. When external storage is mounted, paths go under its
 * root in a folder named by a string resource plus the last package segment; otherwise they go
 * under the internal files dir. The path getters create missing folders on demand, and the static
 * names serve as subfolder keys. clearTempCache empties the temp folder, while deleteCacheFile
 * prunes a tree but keeps certain folders and files.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obvanex.appcloud.app_imusicapp6091.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CacheDirs {
	public static String tempDir = "temp";
	
	public static String publicDir = "public";
	
	public static String imagesDir = "images";
	public static String playerDir = "player";		
	public static String dataDir = "data";
	
	public static String downloadDir = "download";
	public static String musicDir = "music";
	public static String videoDir = "video";
	public static String tempMusicDir = "tempmusic";
	/**
	 * Depth-first: a subfolder's files come before the entries that follow it. Only files are
	 * returned, never folders, and an unreadable folder gives an empty list.
	 */
	private static List listFilesRecursive(File root) {
		List files = new ArrayList();
		File[] listFiles = root.listFiles();
		if (listFiles != null) {
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					files.addAll(listFilesRecursive(listFiles[i]));
				}
				if (listFiles[i].isFile()) {
					files.add(listFiles[i]);
				}
			}
		}
		return files;
	}
	
	public static void clearTempCache(Context context) {
		// 删除缓存文件
		deleteFiles(new File(getCacheDir(context, tempDir)));
		return ;
	}
	
	private static void deleteFiles(File dir) {
		final List files = listFilesRecursive(dir);
		// Deletes from last to first; folders are left in place because the list holds only files.
		for (int i = files.size();i>0;i--) {
			File  f = (File)files.get(i-1);
			f.delete();
			files.remove(i-1);
		}
	}
	
	/**
	 * For example, "a.b.imusic" gives "imusic", and a name without dots comes back whole.
	 */
	private static String getAppDirName(Context context){
		String packageName = context.getPackageName();
		String [] packageSegs = packageName.split("\\.");
		if(packageSegs!=null && packageSegs.length>0){
			packageName = packageSegs[packageSegs.length-1];
		}
		return packageName;
	}
	
	/**
	 * Unlike getCacheDir, this path has no package-segment level. The mkdirs result is not
	 * checked, so the path is returned even if the folder could not be created.
	 */
	public static String getPublicDir(Context context) {
		final File dir;
		final String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) { // SD卡
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ context.getString(R.string.cache_dir_name)
					+ File.separator + publicDir + File.separator);
		} else {
			dir = new File(context.getFilesDir() + File.separator + publicDir
					+ File.separator);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir.getAbsolutePath();
	}

	/**
	 * 如果sdcard存在则创建在 <cache_dir_name>/<包名末段>/<key> 下，否则创建在internal memory中
	 * 
	 * @param context
	 * @param key 子目录名，如：music
	 * @return String
	 */
	public static String getCacheDir(Context context, String key) {
		final File dir;
		final String state = Environment.getExternalStorageState();
		// With key "", as ResVersionCache passes, the result is the app folder itself.
		if (state.equals(Environment.MEDIA_MOUNTED)) { // SD卡
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ context.getString(R.string.cache_dir_name)
					+ File.separator + getAppDirName(context) + File.separator + key
					+ File.separator);
		} else {
			dir = new File(context.getFilesDir() + File.separator + key
					+ File.separator);
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir.getAbsolutePath();
	}
	
	public static File getCacheRoot(Context context) {
		final File dir;
		final String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) { // SD卡
			dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ context.getString(R.string.cache_dir_name)
					+ File.separator + getAppDirName(context));
		} else {
			// Returns the root without creating it.
			dir = new File(context.getFilesDir()+"");
		}
		return dir;
	}
	
	public static void deleteCacheFile(String path) {
		if(!TextUtils.isEmpty(path)) {
			try {
				File dirOrFile = new File(path);
				// Folders named data, music, video or images are kept whole at any depth.
				if (dirOrFile.isDirectory()) {
					if(dirOrFile.getName().equals("data") 
							|| dirOrFile.getName().equals("music")
							|| dirOrFile.getName().equals("video") 
							|| dirOrFile.getName().equals("images")){
						return;
					}
					File files[] = dirOrFile.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteCacheFile(files[i].getAbsolutePath());
					}
				} else {
					// Files named resList or version are kept, which preserves the list that
					// ResVersionCache saves.
					if(dirOrFile.getName().equals("resList")||dirOrFile.getName().equals("version")){
						return;
					}
					dirOrFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
