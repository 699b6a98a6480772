package com.obvanex.appcloud.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.widget.NavBar;
import com.obvanex.appcloud.core.widget.TabBar;
import com.obvanex.appcloud.util.TextUtil;
import com.obvanex.appcloud.util.UrlInterceptor;

public final class RefreshWebClient extends AppWebClient {
    private final PullToRefreshWebView refreshView;
    private WebSettings settings;
    private UrlInterceptor urlInterceptor;

    public RefreshWebClient(AppcloudActivity appcloudActivity, WebSettings webSettings, PullToRefreshWebView qmwebview) {
        super(appcloudActivity);
        urlInterceptor = appcloudActivity.urlInterceptor;
        settings = webSettings;
        refreshView = qmwebview;
    }

    /**
     * 跳转页面的时候
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("ActWebClient", "shouldOverrideUrlLoading:" + url);
        return urlInterceptor.intercept(url);
    }

    /**
     * 页面开始加载
     */
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i("ActWebClient", "onPageStarted:" + url);
        if (url != null && url.length() > 0 && mActivity.layoutManager != null) {
            NavBar navBar = mActivity.layoutManager.navBar;
            navBar.judgeNavStyle(url);
        }
    }

    /**
     * 页面加载完成
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("ActWebClient", "onPageFinished:" + url);
        if (TextUtil.isNotEmpty(url) && mActivity.layoutManager != null) {
            TabBar tabBar = mActivity.layoutManager.tabBar;
            tabBar.executeTab();
        }
        settings.setBlockNetworkImage(false);
    }

    /**
     * 加载出错
     */
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mActivity.viewManager.loadingView.hideLoadingBar();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
