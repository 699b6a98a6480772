/*
 * Drives page-load side effects for the main browser view. Each navigation is passed to the
 * activity's schema processor, whose result decides whether the WebView still loads the URL. When
 * a page finishes, the client notifies the page-load tracker, hides the loading bar, lets the
 * tab-bar callback select the tab that matches the URL, and re-enables network images. Load errors
 * also hide the loading bar before the base class handles them.
 */
package com.obvanex.appcloud.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.BaseLayout;
import com.obvanex.appcloud.util.SchemaProcessor;
import com.obvanex.appcloud.util.UrlUtils;

public final class RefreshWebClient extends AppWebClient {
    private final PullToRefreshWebView refreshView;
    private WebSettings settings;
    private SchemaProcessor urlInterceptor;

    public RefreshWebClient(AppcloudActivity appcloudActivity, WebSettings webSettings, PullToRefreshWebView qmwebview) {
        super(appcloudActivity);
        urlInterceptor = appcloudActivity.schemaProcessor;
        settings = webSettings;
        refreshView = qmwebview;
    }

    /**
     * 跳转页面的时候
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("ActWebClient", "shouldOverrideUrlLoading:" + url);
        // Returning true stops the WebView from loading the URL, so the processor's boolean alone
        // decides whether navigation proceeds.
        return urlInterceptor.handleUrl(url);
    }

    /**
     * 页面开始加载
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("ActWebClient", "onPageStarted:" + url);
    }

    /**
     * 页面加载完成
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("ActWebClient", "onPageFinished:" + url);
        mActivity.appLayout.browserView.pageLoadTracker.onPageFinished();
        mActivity.apiManager.loadingBar.hideLoadingBar();
        if (UrlUtils.isNotEmpty(url) && mActivity.appLayout != null) {
            // 底部栏选中与页面地址对应的tab
            BaseLayout.StringCallback tabBar = mActivity.appLayout.browserView.listener;
            if (tabBar != null) {
                // The callback receives the finished URL plus the fixed second argument "sname".
                tabBar.accept(url, "sname");
            }
        }
        // Clearing the block flag on every finished page lets network images load once a page
        // completes, whatever the setting was during the load.
        settings.setBlockNetworkImage(false);
    }

    /**
     * 加载出错
     */
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Hides the loading bar on failure too, so it is dismissed on this path as well as on a
        // finished page.
        mActivity.apiManager.loadingBar.hideLoadingBar();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
