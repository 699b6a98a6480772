/*
 * Base WebViewClient that keeps a reference to its owning window for subclasses.
 */
package com.obvanex.appcloud.activity;

import android.webkit.WebViewClient;

/**
 * 通用窗口中WebView的WebViewClient基类
 */
public class AppWebClient extends WebViewClient {

    /**
     * protected so subclasses can reach the window's layout and helpers.
     */
    protected AppcloudActivity mActivity;

    public AppWebClient(AppcloudActivity appcloudActivity) {
        mActivity = appcloudActivity;
    }
}
