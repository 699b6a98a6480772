/*
 * Base class for standalone full-screen windows; it only supplies a log tag from the runtime class
 * name.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;

/**
 * 独立全屏窗口（视频、电子书）的基类，不创建通用窗口的布局与接口
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Uses the concrete subclass's simple name, not "BaseActivity".
	 */
	protected String logTag = getClass().getSimpleName();

}
