/*
 * Keeps a list of lifecycle callbacks and calls each one, in registration order, on
 * dispatchDestroy or dispatchExit. Subclasses override only the hooks they need; the others do
 * nothing. getInstance lazily creates one shared object that also carries the public activity and
 * callbackId fields, but the public constructor still lets separate instances exist. The class
 * offers no way to remove a callback.
 */
package com.obvanex.appcloud.core.event;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 窗口销毁、退出时通知登记的回调；getInstance()保存带回调打开的窗口(activity)及其回调名(callbackId)
 */
public final class ActivityLifecycle {
	private static ActivityLifecycle instance;

	public AppcloudActivity activity;
	public String callbackId;
	private final List<ActivityLifecycleCallback> callbacks = new ArrayList<ActivityLifecycleCallback>();

	public ActivityLifecycle() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one shared instance.
	 */
	public static synchronized ActivityLifecycle getInstance() {
		if (instance == null) {
			instance = new ActivityLifecycle();
		}
		return instance;
	}

	public void addCallback(ActivityLifecycleCallback callback) {
		this.callbacks.add(callback);
	}

	public void dispatchDestroy(AppcloudActivity activity) {
		for (ActivityLifecycleCallback callback : this.callbacks) {
			callback.onDestroy(activity);
		}
	}

	public void dispatchExit(AppcloudActivity activity) {
		for (ActivityLifecycleCallback callback : this.callbacks) {
			callback.onExit(activity);
		}
	}

	/**
	 * 按需覆盖其中的方法
	 */
	public static abstract class ActivityLifecycleCallback {
		public void onDestroy(AppcloudActivity activity) {
		}

		public void onExit(AppcloudActivity activity) {
		}
	}
}
