/*
 * Each dispatch calls every registered callback, in the order added, with the resumed activity. No
 * callback can be removed once added.
 */
package com.obvanex.appcloud.core.event;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 窗口恢复(onResume)时通知登记的回调
 */
public final class ResumeDispatcher {

	public interface ResumeCallback {
		void onResume(AppcloudActivity activity);
	}

	private final List<ResumeCallback> callbacks = new ArrayList<ResumeCallback>();

	public void addCallback(ResumeCallback callback) {
		this.callbacks.add(callback);
	}

	public void dispatch(AppcloudActivity activity) {
		for (ResumeCallback callback : this.callbacks) {
			callback.onResume(activity);
		}
	}
}
