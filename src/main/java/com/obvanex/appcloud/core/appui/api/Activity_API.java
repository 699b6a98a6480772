/*
 * Lets page script open another page from a JSON request and hand a return value to the hosting
 * activity, under the interface name "page". Opening goes through the inherited schema processor.
 * It either waits for a result callback or dispatches to the configured window target.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 容器操作
 * 
 */
public class Activity_API extends BaseApi {

    public static String TAG = Activity_API.class.getSimpleName();

    public static String INTERFACE_NAME = "page";

    public Activity_API(AppcloudActivity context) {
        super(context);
    }

    /**
     * 打开参数中 href 指定的页面，带回调名时一并传入。
     * 
     * @param json
     */
    public void open(String json) {
        Log.i("js", "activity.open:" + json);
        // Malformed JSON leaves jo null, so the request is dropped after the stack trace is
        // printed and no callback fires.
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jo != null) {
            String href = JsonUtil.getString(jo, "href", null);
            // A missing or empty href ends the call silently.
            if (UrlUtils.isNotEmpty(href)) {

                String callback = JsonUtil.getString(jo, AppConfig.onCallbackName, null);
                // For example, {"href":"a.html"} with no callback name goes to dispatch. Adding a
                // non-empty name under AppConfig.onCallbackName routes it to openForResult
                // instead.
                if (callback != null && callback.length() > 0) {
                    mSchemaProcessing.openForResult(href, callback);
                } else {
                    mSchemaProcessing.dispatch(href, AppConfig.windowTarget);
                }
            }
        }
    }

    public void setReturn(String jsStr) {
        // The string goes to the activity as given and is not parsed or checked here.
        getCtx().setReturnValue(jsStr);
    }

    /**
     * Does nothing with results and does not call the base implementation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

}
