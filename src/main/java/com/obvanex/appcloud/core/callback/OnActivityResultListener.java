/*
 * Single-method callback that receives the result Intent of a launched screen.
 */
package com.obvanex.appcloud.core.callback;

import android.content.Intent;

/**
 * 启动的界面返回结果时的回调
 */
public interface OnActivityResultListener {
	void onResult(Intent data);
}
