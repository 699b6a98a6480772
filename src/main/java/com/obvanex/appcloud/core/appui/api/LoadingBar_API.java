/*
 * Exposes one LoadingBar, built in the constructor, under the "loadingbar" interface name. Every
 * method posts its work to the UI thread, so callers need not be on that thread themselves.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.LoadingBar;
import com.obvanex.appcloud.core.appui.clazz.JsApi;

public class LoadingBar_API extends BaseApi {
    public static final String TAG = "LoadingBar_API";
    public static final String INTERFACE_NAME = "loadingbar";


    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    /**
     * Package-private and set once by the constructor; the methods below only call into it.
     */
    LoadingBar loadingBar;

    public LoadingBar_API(AppcloudActivity activity) {
        super(activity);
        loadingBar = new LoadingBar(mActivity);
    }


    /**
     * json
     */
    public void setAttribute(final String json)
    {
        // The JSON text is handed unparsed to LoadingBar.applyJson on the UI thread, which does
        // the parsing and handles any errors.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBar.applyJson(json);
            }
        });
    }

    /**
     * show
     */
    public void showLoadingBar(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because show and hide are posted, several quick calls run on the UI thread in
                // the order they were posted, and the last one decides visibility.
                if(null != loadingBar)
                    loadingBar.show();
            }
        });
    }

    /**
     * hide
     */
    public void hideLoadingBar(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(null != loadingBar)
                    loadingBar.hide();
            }
        });
    }

}
