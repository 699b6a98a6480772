/*
 * Each dispatch calls every registered callback, in the order added, with the paused activity. No
 * callback can be removed once added.
 */
package com.obvanex.appcloud.core.event;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 窗口暂停(onPause)时通知登记的回调
 */
public final class PauseDispatcher {

	public interface PauseCallback {
		void onPause(AppcloudActivity activity);
	}

	private final List<PauseCallback> callbacks = new ArrayList<PauseCallback>();

	public void addCallback(PauseCallback callback) {
		this.callbacks.add(callback);
	}

	public void dispatch(AppcloudActivity activity) {
		for (PauseCallback callback : this.callbacks) {
			callback.onPause(activity);
		}
	}
}
