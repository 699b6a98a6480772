/*
 * Exposes playlist calls to web scripts under "video", passing JSON arrays of items to a
 * PlayListManager created for the activity. addPlaylist remembers the first item's JSON text in
 * firstData. downloadVideo later downloads that stored item after checking free storage, so it
 * relies on an earlier non-empty addPlaylist call.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.LayoutStyle;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.PlayListManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video_API extends BaseApi{
	public static String TAG = "Video_API";
	public static String INTERFACE_NAME = "video";
	public PlayListManager mVideoManager = null;
	/**
	 * JSON text of the first item from the latest non-empty addPlaylist call.
	 */
	private String firstData;
	public Video_API(AppcloudActivity activity) {
		super(activity);
		if(mVideoManager == null){
			mVideoManager = new PlayListManager(activity);
		}
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	/*
	 * 批量添加视频播放列表项
	 */
	public void addPlaylist(String data){
		Log.i(TAG, "video msg : = " + data);
		try {
			JSONObject jsonArgs = new JSONObject();
			// The data must be a JSON array. Parse errors are logged and ignored, and empty arrays
			// are skipped.
			JSONArray jArray = new JSONArray(data);
			if(jArray.length()> 0){
				firstData = jArray.getString(0);
				// The array is wrapped in an object under LayoutStyle.attributesKey before being
				// handed to the manager.
				jsonArgs.put(LayoutStyle.attributesKey, jArray);
				mVideoManager.addItems(jsonArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//播放一个视频
	public void play(String data){
		try {
			JSONObject jData = new JSONObject(data);
			mVideoManager.play(jData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * 下载视频
	 */
	public void downloadVideo(String data){
		Log.i(TAG, "download video == " + data);
		Log.i(TAG, "FileUtils.getSDavailSize(mActivity) =" + FileUtil.getSdCardAvailableMb());
		// Downloads are refused when less than 100 MB of storage is free.
		if (FileUtil.getSdCardAvailableMb() < 100) {
			Toast.makeText(mActivity, "空间不足", 1200).show();
			return;
		}else{
			//获取视频信息
			final JSONObject item = JsonUtil.parseObject(firstData);
			if(item == null){
				return;
			}
			if(mVideoManager!=null){
				// The download itself is started on the UI thread.
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mVideoManager.download(item);
					}});
			}
		}
	}
	
	public void removePlaylist(String data){
		try {
			JSONObject jsonArgs = new JSONObject();
			JSONArray jArray = new JSONArray(data);
			if(jArray.length() > 0){
				// Uses the same wrapping as addPlaylist, applied to the items to remove.
				jsonArgs.put(LayoutStyle.attributesKey, jArray);
				mVideoManager.removeItems(jsonArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This interface handles no activity results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
}
