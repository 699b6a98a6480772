/*
 * Base for JS-facing API objects bound to one activity: it caches that activity's layout, browser
 * container and schema processor, routes commands to public methods by name through reflection,
 * and leaves the lifecycle and style hooks as empty defaults for subclasses.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.SchemaProcessor;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.layout.WebContainerLayout;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseApi implements JsApi {

	protected AppcloudActivity mActivity;
	protected AppLayoutView mLayout;
	protected WebContainerLayout mBrowserDiv;
	protected SchemaProcessor mSchemaProcessing;

	/**
	 * The activity's appLayout must already be set, because its browserView is read here.
	 */
	public BaseApi(AppcloudActivity activity) {
		this.mActivity = activity;
		this.mLayout = activity.appLayout;
		this.mBrowserDiv = mLayout.browserView;
		this.mSchemaProcessing = this.mActivity.schemaProcessor;
	}

	public String TAG = "Base_API";

	// 通过反射调用与 action 同名的方法
	public boolean receiveOpt(String action, String args) {
		// Only no-arg methods (when args is null) or methods taking one String are reachable, so
		// receiveOpt("set", url) calls set(url); a missing method or a thrown exception is logged
		// and gives false.
		try {
			if (args == null) {
				Method m = this.getClass().getMethod(action);
				if (m != null)
					m.invoke(this);
			} else {
				Method m = this.getClass().getMethod(action, String.class);
				if (m != null)
					m.invoke(this, args);
			}
			return true;
		} catch (Exception e) {
			Log.i(TAG, String.valueOf(e.getMessage()));
			return false;
		}
	}

	public void onDestroy(AppcloudActivity activity) {

	}

	public void onPause(AppcloudActivity activity) {

	}

	public void onResume(AppcloudActivity activity) {

	}

	public boolean isCorrespondingAPI(String className) {
		// The match ignores case, so "WebView" matches the "webview" interface.
		return className.equalsIgnoreCase(getInterfaceName());
	}
	
	public void setCtx(AppcloudActivity activity){
		// Only the activity is replaced; the layout, browser container and schema processor keep
		// the values taken from the constructor's activity.
		this.mActivity = activity;
	}
	
	public AppcloudActivity getCtx(){
		return this.mActivity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onGotNewStyle() {
		
	}
	
	public void setStyle(JSONObject clazzStyle,JSONArray datas){
		
	}

	@Override
	public abstract String getInterfaceName();


}
