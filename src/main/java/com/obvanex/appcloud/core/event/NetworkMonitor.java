/*
 * check asks NetworkUtils whether the device is connected and, when it is not and a callback is
 * set, notifies it. Nothing is remembered between calls.
 */
package com.obvanex.appcloud.core.event;

import android.content.Context;

import com.obvanex.appcloud.network.NetworkUtils;

/**
 * 没有网络时通知回调
 */
public final class NetworkMonitor {

	public interface NoNetCallback {
		void onNoNet();
	}

	private NoNetCallback noNetCallback;

	public void setNoNetCallback(NoNetCallback callback) {
		this.noNetCallback = callback;
	}

	/**
	 * 检查网络，没有网络时通知回调
	 */
	public void check(Context context) {
		if (!NetworkUtils.isNetworkConnected(context) && this.noNetCallback != null) {
			this.noNetCallback.onNoNet();
		}
	}
}
