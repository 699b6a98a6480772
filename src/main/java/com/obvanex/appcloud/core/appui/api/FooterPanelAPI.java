/*
 * Builds the bottom toolbar as a FooterPager on top of ToolPanelAPI. setAttribute creates the
 * pager in the layout's bottom region and applies its config, and setContent loads items into it;
 * each posts its pager work to the UI thread after calling the superclass. setStyle does both only
 * while content is not yet initialised. hasColumn looks up a key's position in the pager.
 */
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

	public FooterPanelAPI(AppcloudActivity activity) {
		super(activity);
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	/**
	 * For activities other than AppMain, this resets the base state and drops the pager, so the
	 * next setAttribute builds a new one. AppMain skips both steps.
	 */
	public void onGotNewStyle() {
		// AppMain keeps its toolbar panel
		if (mActivity instanceof AppMain) ;
		else {
			super.onGotNewStyle();
			mToolbarPanel = null;
		}
	}

	public void setAttribute(final JSONObject attr) {
		super.setAttribute(attr);
		if (mToolbarPanel == null) {			
			mToolbarPanel = new FooterPager(mActivity);
			mLayout.addViewToRegion(AppLayoutView.bottomTag, -1, mToolbarPanel.getContainer());
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToolbarPanel.applyConfig(attr);
			}
		});
		return;
	}

	public void setContent(final JSONArray items) {
		super.setContent(items);
		// Unlike setAttribute, a pager created here is not added to the layout. Calling
		// setAttribute first is what puts it on screen.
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

	public void setStyle(JSONObject attr, JSONArray items) {
		if (!hasContentInited()) {
			setAttribute(attr);
			setContent(items);
		}
	}

	/**
	 * Returns -1 when no pager exists; otherwise it returns whatever indexOfKey gives for
	 * orderKey.
	 */
	public int hasColumn(String orderKey) {
		int ret = -1;
		if (mToolbarPanel != null) {
			ret = ((FooterPager) mToolbarPanel).indexOfKey(orderKey);
		}
		return ret;
	}

}
