/*
 * Exposes a single AdsView to page script under the interface name "adview". The view is built
 * once with the activity. Both of its operations are posted to the activity's UI thread, so
 * callers on other threads never touch the view directly. Neither interface factory supplies a
 * JsApi object.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.AdsView;

import org.json.JSONObject;

/**
 * 弹出广告。
 * 
 */
public class ADViewAPI extends BaseApi {

    public static String TAG = ADViewAPI.class.getSimpleName();

    public static String INTERFACE_NAME = "adview";

    private AdsView mAdsView;

    public ADViewAPI(AppcloudActivity context) {
        super(context);
        mAdsView = new AdsView(context);
    }

    /**
     * This runs later on the UI thread, so the caller returns before the attributes take effect on
     * the view.
     */
    public void setAttribute(final JSONObject object) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdsView.setAttribute(object);
            }
        });
    }

    public void hideAdsView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdsView.hide();
            }
        });
    }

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

}
