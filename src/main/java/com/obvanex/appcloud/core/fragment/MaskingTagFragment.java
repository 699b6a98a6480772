/*
 * Bottom-anchored overlay that shows a title, a subtitle and a tag taken from the "attachment"
 * child of the bound JSON. When that child is absent, the mask and all its inner views are hidden.
 * When it is present, a LinkTag with its "href" and "target" is stored as the root view's tag, and
 * a click passes them to the activity's schemaProcessor. bindData looks its views up under
 * rootView, so it needs onCreateView to have run first.
 */
package com.obvanex.appcloud.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONObject;

public final class MaskingTagFragment extends AppFragment {

	private View rootView;

	/**
	 * Plain holder for the link values carried in the root view's tag until a click.
	 */
	public final class LinkTag {

		public LinkTag(String href, String target) {
			this.href = href;
			this.target = target;
		}

		String href;
		String target;
	}
	
	public MaskingTagFragment() {
		super();
	}

	public MaskingTagFragment(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		rootView = inflater.inflate(R.layout.masking_tag, null, false);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootView.setLayoutParams(rllp);

		bindData(null);
		return rootView;
	}
	
	@Override
	public void bindData(JSONObject jsonData) {
		JSONObject titleObj = JsonUtil.getChildJSONObject(jsonData, "attachment");
		TextView titleTv = (TextView) rootView.findViewById(R.id.tv_title);
		TextView subtitleTv = (TextView) rootView.findViewById(R.id.tv_subtitle);
		TextView tagTv = (TextView) rootView.findViewById(R.id.tv_tag);
		rootView.findViewById(R.id.iv_enter);

		// No attachment object means there is nothing to show or click.
		if (titleObj == null) {
			// 不显示控件
			setMaskVisible(rootView, false);
		} else {

			setMaskVisible(rootView, true);
			titleTv.setText(JsonUtil.getString(titleObj, "title", ""));
			subtitleTv.setText(JsonUtil.getString(titleObj, "subtitle", ""));
			tagTv.setText(JsonUtil.getString(titleObj, "tag", ""));
			
			// href and target default to null when absent and are passed to dispatch unchanged.
			LinkTag link = new LinkTag(JsonUtil.getString(titleObj, "href", null),
					JsonUtil.getString(titleObj, "target", null));
			// The tag is replaced on every bind, and the listener reads it at click time, so a
			// click always uses the most recently bound link.
			rootView.setTag(link);
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Relies on the hosting activity being an AppcloudActivity; it uses
					// getActivity() rather than the activity field set by the constructor.
					LinkTag link = (LinkTag) v.getTag();
					((AppcloudActivity) getActivity()).schemaProcessor.dispatch(link.href, link.target);
				}
			});
		}

	}


	/**
	 * 根据数据源显示遮罩内部控件区域
	 */
	private static void setMaskVisible(View rootView, boolean show) {
		// Static helper that switches the mask layout and its four inner views together, so they
		// are never partly shown; GONE also removes them from layout.
		View mask = rootView.findViewById(R.id.layout_mask);
		TextView titleTv = (TextView) rootView.findViewById(R.id.tv_title);
		TextView subtitleTv = (TextView) rootView.findViewById(R.id.tv_subtitle);
		TextView tagTv = (TextView) rootView.findViewById(R.id.tv_tag);
		ImageView enterIv = (ImageView) rootView.findViewById(R.id.iv_enter);

		int visibility = show ? View.VISIBLE : View.GONE;
		mask.setVisibility(visibility);
		titleTv.setVisibility(visibility);
		subtitleTv.setVisibility(visibility);
		tagTv.setVisibility(visibility);
		enterIv.setVisibility(visibility);
	}
}
