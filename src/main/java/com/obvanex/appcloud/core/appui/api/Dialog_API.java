/*
 * Exposes the "dialog" interface. Its confirm and alert overloads choose a DialogHelper call by
 * argument count and pass titles, messages, captions and URLs through unchanged. Both interface
 * lookups return null, and onActivityResult ignores every result.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.popup.DialogHelper;

public class Dialog_API extends BaseApi {
	
	private static String TAG = "Dialog_API";
	private static String INTERFACE_NAME = "dialog";
	
	public Dialog_API(AppcloudActivity appcloudActivity) {
		super(appcloudActivity);
	}

	/**
	 * The three-argument confirm shows DialogHelper's alert rather than its two-URL confirm.
	 */
	public void confirm(String title, String msg, String url) {
		DialogHelper.getInstance(getCtx()).showAlert(title, msg, url);
	}
	
	public void confirm(String title, String msg, String ok_url, String cancel_url) {
		DialogHelper.getInstance(getCtx()).showConfirm(title, msg, ok_url, cancel_url);
	}
	
	/**
	 * The six-argument form passes a caption and three URLs to showCustomConfirm.
	 */
	public void confirm(String title, String msg,String caption,String ok_url, String cancel_url, String left_url) {
		DialogHelper.getInstance(getCtx()).showCustomConfirm(title, msg, caption, ok_url, cancel_url, left_url);
	}
	
	/**
	 * getInstance is called with its result unused, before the static showMessage. Keep that order
	 * when editing.
	 */
	public void alert(String title,String msg) {
		DialogHelper.getInstance(getCtx());
		DialogHelper.showMessage(title, msg);
	}
	
	/**
	 * This follows the same pattern with the static showMessageAndRun, which also takes ok_url.
	 */
	public void alert(String title,String msg,String ok_url) {
		DialogHelper.getInstance(getCtx());
		DialogHelper.showMessageAndRun(title, msg, ok_url);
	}
	
	/**
	 * The four-argument alert uses the instance method showAlertWithOk, which adds a caption.
	 */
	public void alert(String title, String msg, String caption, String url) {
		DialogHelper.getInstance(getCtx()).showAlertWithOk(title, msg, caption, url);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public JsApi getInheritInterface(WebView wv) {
		return null;
	}

	public JsApi getNewInterface(WebView wv) {
		return null;
	}
}
