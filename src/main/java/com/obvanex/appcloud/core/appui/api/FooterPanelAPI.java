package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.FooterPager;
import com.obvanex.appcloud.core.layout.AppLayoutView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FooterPanelAPI extends ToolPanelAPI {
	private static final String INTERFACE_NAME = "footer";
	private static final String TAG = "FooterPanelAPI";

	public FooterPanelAPI(AppcloudActivity paramAppcloudActivity) {
		super(paramAppcloudActivity);
	}

	public JsApi getInheritInterface(WebView paramWebView) {
		return null;
	}

	public String getInterfaceName() {
		return "footer";
	}

	public JsApi getNewInterface(WebView paramWebView) {
		return null;
	}

	public void onGotNewStyle() {
		// AppMain keeps its toolbar panel
		if (mActivity instanceof AppMain) ;
		else {
			super.onGotNewStyle();
			mToolbarPanel = null;
		}
	}

	public void setAttribute(JSONObject paramJSONObject) {
		final JSONObject json = paramJSONObject;
		super.setAttribute(paramJSONObject);
		if (mToolbarPanel == null) {			
			mToolbarPanel = new FooterPager(mActivity);
			mLayout.addViewToRegion(AppLayoutView.bottomTag, -1, mToolbarPanel.getContainer());
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.applyConfig(json);
			}
		});
		return;
	}

	public void setContent(JSONArray paramJSONArray) {
		final JSONArray items = paramJSONArray;
		super.setContent(paramJSONArray);
		if (mToolbarPanel == null) {
			mToolbarPanel = new FooterPager(mActivity);
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.loadItems(items);
			}
		});
	}

	public void setStyle(JSONObject paramJSONObject, JSONArray paramJSONArray) {
		if (!hasContentInited()) {
			setAttribute(paramJSONObject);
			setContent(paramJSONArray);
		}
	}

	public int hasColumn(String orderKey) {
		int ret = -1;
		if (mToolbarPanel != null) {
			ret = ((FooterPager) mToolbarPanel).indexOfKey(orderKey);
		}
		return ret;
	}

}
