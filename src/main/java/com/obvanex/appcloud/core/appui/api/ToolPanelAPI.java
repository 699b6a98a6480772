/*
 * Base class for JSON-driven tool panels. Subclasses override setAttribute and setContent, call
 * super, and share mToolbarPanel. setContent records that content has arrived. onGotNewStyle
 * removes the panel's container from its parent so that a subclass can drop the panel and build a
 * new one.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.ViewGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.BaseLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ToolPanelAPI extends BaseApi{

	private boolean mContentInited = false;

	protected BaseLayout mToolbarPanel=null;
	public ToolPanelAPI(AppcloudActivity activity) {
		super(activity);
	}
	
	public void setContent(JSONArray data) {
        // Once set, this flag is not reset in this class, not even by onGotNewStyle.
        mContentInited = true;
	}

	public void setAttribute(JSONObject attr) {
	}

	public void setViewAttribute(JSONArray data) {
	}

	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if(mToolbarPanel != null)
		{
			ViewGroup viewGroup = (ViewGroup) mToolbarPanel.getContainer().getParent();
			// A panel that was never added to a region has no parent, so there is nothing to
			// remove.
			if(viewGroup != null)
			{
				viewGroup.removeView(mToolbarPanel.getContainer());
			}
		}
	}
	
	
	public boolean hasContentInited() {
		return mContentInited;
	}
}
