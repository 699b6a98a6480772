/*
 * Turns a setAttribute call into launching SearchActivity, with the raw data string passed as the
 * "searchDate" extra. No state is kept between calls.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.search.SearchActivity;

public class Search_API extends BaseApi {
    private static final String TAG = "SearchAPI";
    private static final String INTERFACE_NAME = "search_api";

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }
    public Search_API(AppcloudActivity activity)
    {
        super(activity);
    }


    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    public void setAttribute(String data)
    {
        // Each call starts a new activity. The string is not parsed here, so any checking of it
        // happens in SearchActivity.
        Intent intent = new Intent(mActivity, SearchActivity.class);
        intent.putExtra("searchDate", data);
        mActivity.startActivity(intent);
    }
}
