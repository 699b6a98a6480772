/*
 * Keeps every link navigation inside the same WebView: the override loads the requested URL into
 * the calling view itself and reports the navigation as handled.
 */
package com.obvanex.appcloud.activity;

import android.util.Log;
import android.webkit.WebView;

public final class InlineWebClient extends AppWebClient {

    public InlineWebClient(AppcloudActivity appcloudActivity) {
        super(appcloudActivity);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("shouldOverrideUrlLoading", "pop:url");
        view.loadUrl(url);
        return true;
    }
}
