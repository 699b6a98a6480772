/*
 * Keeps one process-wide video playlist, which is filled and trimmed from JSON whose "attributes"
 * array holds items keyed by movieId. addItems and removeItems are static and edit the shared
 * list. play and download need an instance bound to an AppcloudActivity. play hands the whole list
 * and the chosen index to VideoPlayerActivity, while download hands a freshly built item to the
 * activity's download helper.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.SystemInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayListManager {

	/**
	 * Static, so every instance shares it; entries are matched by sort key, which holds the
	 * movieId.
	 */
	public static ArrayList<PlayListItem> playList = new ArrayList<PlayListItem>();
	public static String mediaType = "video";
	private AppcloudActivity activity;

	public PlayListManager(AppcloudActivity activity) {
		this.activity = activity;
	}

	/**
	 * 将 "attributes" 数组中的条目加入播放列表
	 */
    public static void addItems(JSONObject object){
    	if(object == null){
    		return;
    	}
    	try {
			// A missing or non-array "attributes" makes getJSONArray throw, and the call ends in
			// the catch with the list unchanged.
			JSONArray array = object.getJSONArray("attributes");
			if(array == null || array.length() == 0){
				return;
			}
			for(int i=0; i<array.length(); i++){
				JSONObject obj = JsonUtil.getJSONObjectAt(array, i);
				if(obj == null){
					continue;
				}
				PlayListItem pl = new PlayListItem();
				pl.setArtist(obj.optString("singer"));
				pl.setAlbum(obj.optString("img"));
				// The device identity is appended as a query parameter, e.g. url "v.mp4?id=5"
				// becomes "v.mp4?id=5&imsi=" followed by the identity.
				pl.setFileName(obj.optString("url")+"&imsi="+SystemInfo.getDeviceIdentity());
				pl.setTrackTitle(obj.optString("name"));
				pl.setUrl(obj.optString("category"));
				pl.setSortKey(obj.optString("movieId"));
				// Items without a movieId are skipped, because play, removeItems and the duplicate
				// check all match on this key.
				if(pl.getSortKey() == null || pl.getSortKey().length() == 0){
					continue;
				}
				//如果存在同名，则删除后添加
				for (int j = 0; j < playList.size(); j++) {
					if(playList.get(j).getSortKey().equals(pl.getSortKey())){
						playList.remove(j);
						break;
					}
				}
				// Appending after the removal moves a replaced item to the end of the list, which
				// shifts the indices that play later sends.
				playList.add(pl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
	 * 按 "attributes" 数组中的 movieId 从播放列表中删除条目
     */
    public static void removeItems(JSONObject object){
    	if(object == null){
    		return;
    	}
    	try {
			JSONArray array = object.getJSONArray("attributes");
			if(array == null){
				return;
			}
			for(int i=0; i<array.length(); i++){
				JSONObject obj = JsonUtil.getJSONObjectAt(array, i);
				if(obj == null){
					continue;
				}
				//删除数组中指定记录
				if(obj.isNull("movieId")){
					continue;
				}
				// The isNull check above skips a missing or JSON-null movieId, and only the first
				// entry with a matching key is removed.
				String movieId = JsonUtil.getString(obj, "movieId", "");
				for (int j = 0; j < playList.size(); j++) {
					if(playList.get(j).getSortKey().equals(movieId)){
						playList.remove(j);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
	 * 播放列表中的视频
     */
    public final void play(JSONObject object){
    	if(object == null){
    		return;
    	}
    	String movieId = JsonUtil.getString(object, "movieId", "");
    	if(movieId.length() <= 0){
    		return;
    	}
		int find_id = -1;
		for (int i = 0; i < playList.size(); i++) {
			if(playList.get(i).getSortKey().equals(movieId)){
				find_id = i;
				break;
			}
		}
		if(find_id < 0){
			return;
		}
		Intent intent = new Intent(activity,VideoPlayerActivity.class);
		// The full list travels with the Intent as parcelable extras, and play_id is the index
		// into that list.
		intent.putParcelableArrayListExtra("play_list", playList);
		intent.putExtra("play_id", find_id);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    
    /**
	 * 下载播放列表中的视频
     */
    public final void download(JSONObject object){
    	if(object == null){
    		return;
    	}
		PlayListItem pl = new PlayListItem();
		pl.setArtist(object.optString("singer"));
		pl.setAlbum(object.optString("img"));
		// Unlike addItems, the url is kept without the device-identity suffix.
		pl.setFileName(object.optString("url"));
		pl.setTrackTitle(object.optString("name"));
		pl.setUrl(object.optString("category"));
		pl.setSortKey(object.optString("movieId"));
		if(pl.getSortKey() == null || pl.getSortKey().length() == 0){
			return;
		}
		// A matching playlist entry is removed and the new item is not added, so a downloaded
		// movie leaves the playlist.
		for (int j = 0; j < playList.size(); j++) {
			if(playList.get(j).getSortKey().equals(pl.getSortKey())){
				playList.remove(j);
				break;
			}
		}
		activity.apiManager.download.download(pl, false, 2);
    }
}
