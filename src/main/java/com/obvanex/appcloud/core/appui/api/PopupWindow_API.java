/*
 * Wraps one PopupWindowHelper created from the activity. show, showHtml, close and setReturn post
 * their calls to the UI thread, while setData calls the helper directly on the caller's thread.
 * The constructor also keeps the activity's browser view container in contentLayout. onDestroy
 * releases the helper after the base class cleanup.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.WebContainerLayout;
import com.obvanex.appcloud.core.popup.PopupWindowHelper;

public class PopupWindow_API extends BaseApi {
    public static String TAG = PopupWindow_API.class.getSimpleName();
    public static String INTERFACE_NAME = "popwindow";
    public String MODULE = "popwindow";

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    PopupWindowHelper popupWindow = null;
    WebContainerLayout contentLayout;

    public PopupWindow_API(AppcloudActivity activity) {
        super(activity);

        // The field's own initializer sets it to null before this body runs, so this check always
        // passes and each instance creates its own helper.
        if (popupWindow == null) {
            popupWindow = new PopupWindowHelper(activity);
        }
        // Reads the activity's appLayout field, which must already be built when this API is
        // constructed; otherwise this line throws NullPointerException.
        contentLayout = activity.appLayout.browserView;
    }

    public void show(final String content) {
        // Logs under the tag "js" rather than TAG.
        Log.i("js", "popupWindow,show:" + getCtx());
        if (popupWindow != null) {
            getCtx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupWindow.show(content);
                }
            });

        }
    }

    public void showHtml(final String content) {
        if (popupWindow != null) {
            getCtx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupWindow.showHtml(content);
                }
            });
        }
    }

    public void close() {
        if (popupWindow != null) {
            getCtx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupWindow.close();
                }
            });
        }
    }

    /**
     * The value reaches the helper on the UI thread, so it takes effect after any show call that
     * was posted earlier.
     */
    public void setReturn(final String value) {
        if (popupWindow != null) {
            getCtx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupWindow.setReturn(value);
                }
            });
        }
    }

    public void setData(String data) {
        // Not posted, so it runs on the caller's thread and can take effect before a show call
        // posted earlier has run.
        if (popupWindow != null) {
            popupWindow.setData(data);
        }
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @Override
    public void onDestroy(AppcloudActivity activity) {
        super.onDestroy(activity);
        // The base class cleanup runs first, then the helper is released.
        if (popupWindow != null) {
            popupWindow.release();
        }
    }

}
