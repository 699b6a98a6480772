/*
 * Drives a share bar in the bottom region from JSON. setStyle applies attributes, then items. Each
 * step creates the shared mToolbarPanel if needed and posts the config or item loading to the UI
 * thread. setAttribute creates a PagedGridLayout and adds its container to the bottom region,
 * while setContent creates a FooterPager only if no panel exists yet. onGotNewStyle detaches the
 * container and clears the field.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.layout.FooterPager;
import com.obvanex.appcloud.core.layout.PagedGridLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharePanelAPI extends ToolPanelAPI {

    private static final String INTERFACE_NAME = "sharebar";
    private static final String TAG = SharePanelAPI.class.getSimpleName();


    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    public SharePanelAPI(AppcloudActivity activity) {
        super(activity);

    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @Override
    public void setContent(final JSONArray items) {
        super.setContent(items);
        if (mToolbarPanel == null) {
            mToolbarPanel = new FooterPager(mActivity);
        }
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mToolbarPanel.loadItems(items);
            }
        });

    }

    @Override
    public void setAttribute(final JSONObject attr) {
        super.setAttribute(attr);
        // The container is appended (index -1) to the bottom region directly within this method,
        // before the config is posted.
        if (mToolbarPanel == null) {
            mToolbarPanel = new PagedGridLayout(mActivity);
            mLayout.addViewToRegion(AppLayoutView.bottomTag, -1, mToolbarPanel.getContainer());
        }

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mToolbarPanel.applyConfig(attr);
            }
        });
    }

    @Override
    public void onGotNewStyle() {
        super.onGotNewStyle();
        // After this, the next setAttribute or setContent decides which panel type gets created.
        mToolbarPanel = null;
    }

    @Override
    public void setStyle(JSONObject attr, JSONArray data) {
        // Attributes go first so the PagedGridLayout exists and is attached before items load;
        // calling setContent alone would create a FooterPager instead.
        setAttribute(attr);
        setContent(data);
    }


}
