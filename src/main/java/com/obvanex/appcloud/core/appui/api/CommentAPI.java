/*
 * Keeps one comment bar for the page. setAttribute creates it the first time, places it in the
 * layout's bottom region and then binds the JSON to it on the UI thread. onGotNewStyle detaches
 * the bar, so the next setAttribute builds a new one. Both interface lookups return null.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.CommentBar;
import com.obvanex.appcloud.core.layout.AppLayoutView;

import org.json.JSONObject;

public class CommentAPI extends BaseApi {
	private static final String INTERFACE_NAME = "comment";
	private static final String TAG = "CommentAPI";

	public CommentBar mCommentPanel;

	public CommentAPI(AppcloudActivity activity) {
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
	 * Removes the bar from whatever parent holds it, then forgets it. The parent check covers a
	 * bar that was never attached or was already removed.
	 */
	public void onGotNewStyle() {
		if (mCommentPanel != null) {
			ViewGroup vg = (ViewGroup) mCommentPanel.getParent();
			if (vg != null)
				vg.removeView(mCommentPanel);
		}
		mCommentPanel = null;
	}

	/**
	 * Creating and adding the bar happen on the calling thread, and only the binding is posted to
	 * the UI thread. So the bar exists before the posted run reads mCommentPanel.
	 */
	public void setAttribute(final JSONObject comments) {
		if (mCommentPanel == null) {
			mCommentPanel = new CommentBar(mActivity);
			mLayout.addViewToRegion(AppLayoutView.bottomTag, -1, mCommentPanel);
		}
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCommentPanel.bindComments(comments);
			}
		});
	}
}
