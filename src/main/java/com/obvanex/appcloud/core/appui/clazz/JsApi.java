/*
 * Contract for each module that ApiManager manages: a bridge name, a string-command entry point,
 * and style, lifecycle and activity-result hooks.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsApi {
	/**
	 * args is null when the command had empty parentheses.
	 */
	boolean receiveOpt(String fn_name, String args);
	String getInterfaceName() ;
	void onGotNewStyle() ;
	void onResume(AppcloudActivity activity) ;
	void onPause(AppcloudActivity activity) ;
	void onDestroy(AppcloudActivity activity) ;
	void onActivityResult(int requestCode, int resultCode, Intent data) ;
	void setStyle(JSONObject appStyle, JSONArray pageStyles);
	
}
