/*
 * Base class for UI components. The hooks default to doing nothing and getHandler to null, and the
 * no-argument constructor leaves activity null.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.os.Handler;

import com.obvanex.appcloud.activity.AppcloudActivity;

/**
 * 界面组件基类，持有所在的窗口
 */
public abstract class AppClazzBase {

	public AppcloudActivity activity;

	public AppClazzBase() {
	}

	public AppClazzBase(AppcloudActivity activity) {
		this.activity = activity;
	}

	public Handler getHandler() {
		return null;
	}

	public void onShow() {
	}

	public void onRelease() {
	}
}
