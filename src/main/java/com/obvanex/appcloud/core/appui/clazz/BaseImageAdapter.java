/*
 * Base list adapter over a JSONArray that tracks item size and a short, newest-first list of image
 * download tasks keyed by URL, cancelling older tasks once more than five are tracked. getView
 * here returns null, so subclasses supply the views while reusing the data, sizing and load
 * bookkeeping.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class BaseImageAdapter extends BaseAdapter {

	protected int itemWidth, itemHeight;

	protected JSONArray data ;

	protected AppcloudActivity activity;

	/**
	 * The newest request sits at index 0, and addLoad keeps the list at five entries at most.
	 */
	protected ArrayList<LoadRequest> pendingLoads = new ArrayList<LoadRequest>() ;

	protected int defaultWidth;

	protected int defaultHeight;

	public final int getItemWidth() {
		return itemWidth ;
	}

	public final int getItemHeight() {
		return itemHeight ;
	}

	public BaseImageAdapter(AppcloudActivity a) {
		activity = a ;
		defaultWidth = ScreenUtils.screenWidth;
		defaultHeight = ScreenUtils.contentHeight;
	}

	public final void setData(JSONArray obj) {
		this.data = obj ;
		notifyDataSetChanged() ;
	}


	/**
	 * Zero or negative sizes fall back to the screen width and content height, e.g. setItemSize(0,
	 * 300) gives screenWidth by 300; notifyDataSetChanged then rebuilds the views.
	 */
	public final void setItemSize(int w, int h) {
		if(w > 0){
			this.itemWidth = w;
		}else{
			this.itemWidth = ScreenUtils.screenWidth;
		}

		if(h > 0){
			itemHeight = h;
		}else{
			itemHeight = ScreenUtils.contentHeight;
		}
		notifyDataSetChanged() ;
	}


	@Override
	public int getCount() {
		return (data == null) ? 0 : data.length() ;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the JSON row.
		return position ;
	}

	@Override
	public long getItemId(int position) {
		return position ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null ;
	}

	/**
	 * True when a request for this URL is still in pendingLoads, comparing with equals.
	 */
	public final boolean isLoaded(String url) {
		boolean result = false ;
		for(int i = 0; i < pendingLoads.size(); ++i) {
			if(pendingLoads.get(i).url.equals(url)) {
				result = true ;
				break ;
			}
		}
		return result ;
	}

	/**
	 * Removes only the first request with a matching URL.
	 */
	public final void removeLoaded(String url) {
		for(int i = 0; i < pendingLoads.size(); ++i) {
			if(pendingLoads.get(i).url.equals(url)) {
				pendingLoads.remove(i) ;
				Log.i("ImageAdapter", "removeLoaded:" + url) ;
				break ;
			}
		}
	}

	public final void addLoad(String url, AsyncImageLoader task) {
		LoadRequest r = new LoadRequest(url, task) ;
		pendingLoads.add(0, r) ;
		Log.i("ImageAdapter", "addUrl:" + url) ;
		// if items count > 5, then remove some tasks
		while(pendingLoads.size() > 5) {
			// Trims from the oldest end: adding a sixth request drops the last one. If that oldest
			// entry carries the URL just added, the one before it is dropped instead, so a
			// re-added URL keeps a request; unfinished tasks are cancelled before removal.
			LoadRequest toCancel = pendingLoads.get(pendingLoads.size() - 1) ;
			if(toCancel.url.equals(url)) {
				toCancel = pendingLoads.get(pendingLoads.size() - 2) ;
			}
			if(!toCancel.loadTask.isFinished()) {
				toCancel.loadTask.setCancelled(true) ;
				Log.i("ImageAdapter", "Cancel Url:" + toCancel.url) ;
			}
			// Removal is by object, so only this exact request leaves the list even if another
			// shares its URL.
			pendingLoads.remove(toCancel) ;
			Log.i("ImageAdapter", "cancel remove Url:" + toCancel.url) ;
		}
	}

	public final void cancelAll() {
		// Cancels every task whether finished or not; removing through the iterator avoids
		// ConcurrentModificationException during the loop.
		Iterator<LoadRequest > iter = pendingLoads.iterator() ;
		while(iter.hasNext()) {
			LoadRequest item = iter.next() ;
			item.loadTask.setCancelled(true) ;
			item.loadTask = null ;
			iter.remove() ;
		}
	}

	final class LoadRequest {
		String url ;
		AsyncImageLoader loadTask ;
		public LoadRequest(String u, AsyncImageLoader task) {
			url = u ;
			loadTask = task ;
		}
	}

}
