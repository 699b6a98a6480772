/*
 * Callbacks added with requestResult wait until deliverResult, which hands the string to each of
 * them once on the main thread.
 */
package com.obvanex.appcloud.core.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 等待页面交回脚本结果的回调队列：deliverResult 时在主线程中把结果交给所有等待的回调(各一次)
 */
public final class JsBridge {

	public interface ResultCallback {
		void onResult(String js);
	}

	private final List<ResultCallback> callbacks = new ArrayList<ResultCallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public synchronized void requestResult(ResultCallback callback) {
		this.callbacks.add(callback);
	}

	/**
	 * 页面交回结果(可在JS线程中调用)
	 */
	public synchronized void deliverResult(final String js) {
		// The list is copied and cleared under the lock, so callbacks added after this call wait
		// for the next result. The main-thread loop also never walks a list another thread is
		// changing.
		final List<ResultCallback> waiting = new ArrayList<ResultCallback>(this.callbacks);
		this.callbacks.clear();
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				for (ResultCallback callback : waiting) {
					callback.onResult(js);
				}
			}
		});
	}
}
