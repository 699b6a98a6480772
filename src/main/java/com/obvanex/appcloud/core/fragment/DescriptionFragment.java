/*
 * Shows the "desc" string from the "infos" child of the bound JSON in a scrollable text view of
 * 80dp height, anchored to the bottom of a RelativeLayout parent. When the text is empty, the view
 * is hidden with GONE.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONObject;

public final class DescriptionFragment extends AppFragment{

	private TextView descTv;
	private String desc;

	public DescriptionFragment() {
		super();
	}
	
	public DescriptionFragment(AppcloudActivity activity) {
		super(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		descTv = (TextView) inflater.inflate(R.layout.textview_masking, null, false);
		// Lets a text longer than the fixed 80dp height be scrolled inside the view.
		descTv.setMovementMethod(ScrollingMovementMethod.getInstance());
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				ScreenUtils.dpToPx(80));
		// These rules take effect only when the parent is a RelativeLayout; the 42dp bottom margin
		// raises the text above the bottom edge.
		rllp.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
		rllp.bottomMargin = ScreenUtils.dpToPx(42);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		descTv.setLayoutParams(rllp);
		// Binds with null data before returning, so the view's visibility is decided from the
		// first frame.
		bindData(null);
		return descTv;
	}
	
	@Override
	public void bindData(JSONObject jsonData) {
		JSONObject propObj = JsonUtil.getChildJSONObject(jsonData, "infos");
		desc = JsonUtil.getString(propObj, "desc", "");
		// An empty or missing description hides the view entirely, so it takes no space in the
		// layout.
		if (desc==null||desc.length()==0) {
			descTv.setText("");
			descTv.setVisibility(View.GONE);
		}else{
			descTv.setVisibility(View.VISIBLE);
			descTv.setText(desc);
		}
	}
	
}
