/*
 * Drives a pop-up menu from JSON in the same way as the other tool panels. setStyle applies
 * attributes, then items. Each step creates mToolbarPanel as a PopMenuLayout if needed and posts
 * the view update to the UI thread. This class does not add the panel to any layout region;
 * showPopup toggles it instead. onGotNewStyle detaches any container and clears the field, so a
 * later style builds a new menu.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.PopMenuLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuPanelAPI extends ToolPanelAPI {
    public static final String INTERFACE_NAME = "menupanel";
    public static final String TAG = MenuPanelAPI.class.getSimpleName();

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    public MenuPanelAPI(AppcloudActivity activity) {
        super(activity);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @Override
    public void setStyle(JSONObject attr, JSONArray buttons) {
        // Attributes come before items, so the config is in place on the panel before loadItems
        // runs.
        setAttribute(attr);
        setContent(buttons);
    }

    public void setContent(final JSONArray items) {
        super.setContent(items);
        if(mToolbarPanel == null)
        {
            mToolbarPanel = new PopMenuLayout(mActivity);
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

        if(mToolbarPanel == null)
        {
            mToolbarPanel = new PopMenuLayout(mActivity);
        }


        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mToolbarPanel.applyConfig(attr);
            }
        });
    }

    /**
     * 拉起menu
     */
    public void showPopup() {
        // Does nothing until setAttribute or setContent has created the panel. The cast holds
        // because this class assigns only PopMenuLayout instances to the field.
        if(mToolbarPanel != null)
        {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((PopMenuLayout)mToolbarPanel).togglePopup();
                }
            });
        }
    }

    @Override
    public void onGotNewStyle() {
        super.onGotNewStyle();
        // Once the field is cleared, showPopup does nothing until a new style creates another
        // menu.
        mToolbarPanel = null;
    }
}
