/*
 * Starts an app download when a broadcast arrives, at most once per download id while that id is
 * marked 1. A process-wide map keeps a state per id. A state of 0 or 2 starts a DownloadAppTask
 * and sets the state to 1. Only state 0 also reports the notification as read first.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.network.DownloadAppTask;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.AppConfig;

import java.util.HashMap;

public class DownloadAppReceiver extends BroadcastReceiver {

	/**
	 * Static, so states last for the process and are shared by every receiver instance; keys are
	 * the id as a string, and a missing "id" extra falls back to "0".
	 */
	public static HashMap<String, Integer> downloadStatusMap = new HashMap<String, Integer>();
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		String downloadUrl = intent.getStringExtra(AppConfig.homeUrlKey);
		Log.i("DownloadAppReceiver", "download url  : "+ intent.getStringExtra(AppConfig.homeUrlKey));
		int id = intent.getIntExtra("id", 0);
		if (!downloadStatusMap.containsKey(String.valueOf(id))) {
			downloadStatusMap.put(String.valueOf(id), 0);
		}
		Log.i("DownloadAppReceiver", "id : -- " + id +"   key : " + downloadStatusMap.get(String.valueOf(id)));
		// Repeated broadcasts for an id in state 1 are ignored until that entry changes to 0 or 2.
		if (downloadStatusMap.get(String.valueOf(id)) == 0
				|| downloadStatusMap.get(String.valueOf(id)) == 2) {
			Log.i("DownloadAppReceiver", "first");
			String appName = intent.getStringExtra("title");
			String notify_id = intent.getStringExtra("notify_id");
			if (downloadStatusMap.get(String.valueOf(id)) == 0) {
				Log.i("DownloadAppReceiver", "msgRefernum---" );
				PushService.reportMessageRead(context, notify_id, R.string.msgRefernum);
			}
			downloadStatusMap.put(String.valueOf(id), 1);
			new DownloadAppTask(context, id, notify_id, appName).execute(new String[] {
					downloadUrl });
		}
	}


}
