/*
 * An image banner. The first non-null setAttribute places it in the app layout region below the
 * browser, and every call then resets the link, image height, image and visibility. A click passes
 * the link to the activity's schemaProcessor, and clicks do nothing while no link is set.
 */
package com.obvanex.appcloud.core.layout;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONObject;

/**
 * 广告条：一张图片，点击打开广告链接
 * 属性 {"visible":true, "bgImg":"图片地址", "href":"链接", "height":高度dp}
 */
public final class AdsView extends LinearLayout {

	private final AppcloudActivity activity;
	private final ImageView imageView;
	private String href;
	/**
	 * Guards the insertion so repeated setAttribute calls add the view to the layout only once.
	 */
	private boolean added = false;

	public AdsView(AppcloudActivity activity) {
		super(activity);
		this.activity = activity;
		imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (href != null) {
					AdsView.this.activity.schemaProcessor.handleUrl(href);
				}
			}
		});
	}

	public final void setAttribute(JSONObject attributes) {
		// Null attributes change nothing, and the view is not placed in the layout.
		if (attributes == null) {
			return;
		}
		if (!added) {
			activity.appLayout.addViewToRegion(AppLayoutView.alignBottomOfBrowserTag, -1, this);
			added = true;
		}
		// The link is read again on every call, so omitting href turns off clicks.
		href = JsonUtil.getString(attributes, "href", null);
		int height = JsonUtil.getInt(attributes, "height", 0);
		// A height of 0 or a missing height means wrap content; a height of 50 becomes dpToPx(50).
		imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				height > 0 ? ScreenUtils.dpToPx(height) : LayoutParams.WRAP_CONTENT));
		ScreenUtils.loadImage(imageView, JsonUtil.getString(attributes, "bgImg", null));
		// Visible unless the attributes set visible to false.
		setVisibility(JsonUtil.getBoolean(attributes, "visible", true) ? VISIBLE : GONE);
	}

	public final void hide() {
		setVisibility(GONE);
	}
}
