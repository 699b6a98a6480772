/*
 * Drives a header toolbar from JSON. setStyle applies attributes first, then item content, and
 * each step creates the shared mToolbarPanel as a HeaderLayout if it does not exist yet. View work
 * is posted to the UI thread through runOnUiThread, while the field itself is assigned on the
 * calling thread. When attributes create the panel, its container is added to the top region of
 * mLayout. onGotNewStyle detaches it and clears the field, so the next style builds a fresh panel.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.layout.HeaderLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderPanelAPI extends ToolPanelAPI{
	
    private static final String TAG = HeaderPanelAPI.class.getSimpleName();
    private static final String INTERFACE_NAME = "header";
    
    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }
    
    public HeaderPanelAPI(AppcloudActivity activity) {
        super(activity);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }
    
    @Override
    public void setStyle(JSONObject attr, JSONArray buttons) {
    	// Attributes go first so the panel is created and placed in the top region before any
    	// items are loaded into it.
    	setAttribute(attr);
    	setContent(buttons);
    }

    public void setContent(final JSONArray array)
    {
    	super.setContent(array);
    	// The panel is created here only if setAttribute has not already created it.
    	if(mToolbarPanel == null)
    	{
    		mToolbarPanel = new HeaderLayout(mActivity);
    		
    		
    	}

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToolbarPanel.loadItems(array);
                // The whole layout is invalidated after loading so the new items are redrawn.
                mLayout.invalidate();
            }
        });
    }
    
    @Override
    public void setAttribute(final JSONObject attr) {
    	super.setAttribute(attr);
    	// On the first attribute call the panel is created and its container is appended (index
    	// -1) to the top region on the UI thread. Later calls reuse that panel and only reapply
    	// the config.
    	if(mToolbarPanel == null)
    	{
    		mToolbarPanel = new HeaderLayout(mActivity);
    		mActivity.runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				
    				mLayout.addViewToRegion(AppLayoutView.topTag, -1, mToolbarPanel.getContainer());
    			}
    		});
    		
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
    	// The field is cleared after super has detached the container, so the next setAttribute or
    	// setContent creates a new HeaderLayout.
    	mToolbarPanel = null;
    }
}
