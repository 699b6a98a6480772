/*
 * Refreshes the app's cached data from its bundled assets when the installed version code is newer
 * than the one saved in the cache directory, then signals the handler with message 1. The copy
 * runs on a new thread while a Timer drives ProgressTask, which bumps progressTicks on this object
 * and adds splash progress each second. When no refresh is needed, progress jumps by 50 at once.
 * The context must be an AppcloudActivity.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionChecker {
	public static volatile boolean updating = false;
	
	private Handler handler;
    Timer timer;
    TimerTask timerTask;
    int progressTicks = 0;


	public final void check(final Context context, Handler handler) {
		
		this.handler = handler;
		int currentVersion =  getLocalVersionCode(context);
		String oldVersionStr = FileUtil.readFileInDir(CacheDirs.getCacheDir(context, ""), "version");

		// A missing or unreadable version file leaves oldVersion at 0, so any positive version
		// code triggers a refresh.
		int oldVersion = 0;
		if( oldVersionStr != null ) {
			JSONObject tempJson = JsonUtil.parseObject(oldVersionStr);
			if( tempJson != null ) {
				oldVersion = JsonUtil.getInt(tempJson, "versionCode", 0);
			}
		}

		if( currentVersion > oldVersion) {
            updating = true;
			
			new Thread(new Runnable() {
	           	public void run() {
					timer = new Timer();
					timerTask = new ProgressTask(VersionChecker.this, (AppcloudActivity)context);
			        timer.schedule(timerTask, 0, 1000);
					
					FileUtil.deleteFileOrDir(CacheDirs.getCacheDir(context, CacheDirs.dataDir));
					FileUtil.copyAssetDir(context, CacheDirs.dataDir, CacheDirs.getCacheDir(context, CacheDirs.dataDir));

					//重新写入version
					JSONObject vj = new JSONObject();
					try {
						vj.put("versionCode",getLocalVersionCode(context));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					FileUtil.writeStringToFile(CacheDirs.getCacheDir(context, ""), "version", vj.toString());

					//写入resList
					FileUtil.copyAssetDir(context, "resList", CacheDirs.getCacheDir(context, "") + File.separator+ "resList");
					//刪除图片缓存目录
					FileUtil.deleteFileOrDir(CacheDirs.getCacheDir(context, CacheDirs.imagesDir));

					// The timer is stopped before notifying; ProgressTask adds at most 50 over its
					// first ten ticks.
					timer.cancel();
					timerTask.cancel();
					timer = null;
					timerTask = null;
					notifyDone();
	           	}
		    }).start();
		} else {
			((AppcloudActivity)context).apiManager.splash.addProgress(50);
			notifyDone();
		}
    }

	final void notifyDone() {
		handler.sendEmptyMessage(1);
	}

    final static int getLocalVersionCode(Context context) {
        return ((AppcloudActivity)context).apiManager.util.getVersionCode();
    }

}
