/*
 * Shows one search result page in a full-size WebView with JavaScript on. The URL comes from the
 * search_arg argument, and bindData ignores its data.
 */
package com.obvanex.appcloud.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.fragment.AppFragment;

import org.json.JSONObject;

/**
 * 搜索结果的一个tab页：加载参数 search_arg 中的地址，页面内链接交给当前窗口处理
 */
public final class SearchFragment extends AppFragment {

	public SearchFragment() {
		super();
	}

	public SearchFragment(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public void bindData(JSONObject jsonData) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		// The hosting activity must be an AppcloudActivity, or this cast throws.
		final AppcloudActivity owner = (AppcloudActivity) getActivity();
		WebView webView = new WebView(owner);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When handleUrl returns true the WebView does not load the link itself; when it
				// returns false the WebView loads it.
				return owner.schemaProcessor.handleUrl(url);
			}
		});
		// With no arguments or no search_arg the WebView stays blank.
		String url = getArguments() == null ? null : getArguments().getString("search_arg");
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}
}
