/*
 * Background task that fetches layout data from a LayoutStyle and passes it to a callback on the
 * main thread. Mode 0 loads the global layout map and merges the item into it; any other mode
 * loads the node layout. The item is read only in mode 0, so setItem must be called before
 * execute.
 */
package com.obvanex.appcloud.util;

import android.os.AsyncTask;

import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;

import java.util.Map;

public final class LayoutLoadTask extends AsyncTask<Object, Integer, Object> {
	private int mode = 0;
	
	private LayoutStyle loader = null;
	private KeyValueHolder item;
	private volatile boolean cancelled = false;
	
	public interface Callback {
		public void onResult(Object result);
	}
		
	private Callback callback;
	
	public LayoutLoadTask(int mode, LayoutStyle loader, Callback callback) {
		this.mode = mode;
		this.loader = loader;
		this.callback = callback;
	}
	
	public void setItem(KeyValueHolder item) {
		this.item = item;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Object result = null;
		if(mode ==0 ){
			result = loader.getGlobalLayout();
			// Relies on getGlobalLayout returning a Map<Integer, LayoutConfig>; the cast is not
			// checked.
			loader.mergeLayout((Map<Integer, LayoutConfig>) result, item);

		}else{
			result = loader.getNodeLayout();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A task flagged as cancelled passes null instead of its result.
		callback.onResult(cancelled ? null : result);
	}
	
	@Override
	protected void onCancelled() {
		cancelled = true;
		super.onCancelled();
	}

}
