/*
 * WebChromeClient that ends the owning view's pull refresh when loading reaches 100 percent, and
 * passes back navigation through to that view's web view.
 */
package com.obvanex.appcloud.core.layout;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 页面的WebChromeClient：按页面历史后退，页面加载完成时结束刷新
 */
public final class HistoryNavigator extends WebChromeClient {

	private final PullToRefreshWebView refreshView;

	public HistoryNavigator(PullToRefreshWebView refreshView) {
		this.refreshView = refreshView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// onRefreshComplete does nothing when the view is at rest, so it can be called on every
		// completed load.
		if (newProgress == 100) {
			refreshView.onRefreshComplete();
		}
	}

	public boolean canGoBack() {
		return refreshView.getRefreshableView().canGoBack();
	}

	public void goBack() {
		refreshView.getRefreshableView().goBack();
	}
}
