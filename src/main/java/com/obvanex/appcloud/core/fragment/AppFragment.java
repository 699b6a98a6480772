/*
 * Base for fragments that draw part of a screen from a JSON object given to bindData, optionally
 * keeping the owning AppcloudActivity.
 */
package com.obvanex.appcloud.core.fragment;

import android.support.v4.app.Fragment;

import com.obvanex.appcloud.activity.AppcloudActivity;

import org.json.JSONObject;

public abstract class AppFragment extends Fragment {

	protected AppcloudActivity activity;

	public abstract void bindData(JSONObject jsonData);

	public AppFragment() {
		super();
	}

	public AppFragment(AppcloudActivity activity) {
		super();
		this.activity = activity;
	}
	
	
}
