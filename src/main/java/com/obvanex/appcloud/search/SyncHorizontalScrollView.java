/*
 * Shows or hides two arrow views as the tab bar scrolls. The left arrow shows once the bar is
 * scrolled away from the start, and the right arrow while content extends past the right edge.
 * bindNavigation must run first; until then updateArrows returns early.
 */
package com.obvanex.appcloud.search;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * 搜索结果的tab栏：可横向滚动，左右箭头提示两边是否还有tab
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

	private View navLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param navLayout
	 *            tab栏所在布局
	 * @param leftArrow
	 *            左箭头
	 * @param rightArrow
	 *            右箭头
	 */
	public void bindNavigation(View navLayout, ImageView leftArrow, ImageView rightArrow, Activity activity) {
		this.navLayout = navLayout;
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
		// Posted so the check runs after layout, when the widths are measured rather than still
		// zero.
		post(new Runnable() {
			@Override
			public void run() {
				updateArrows(getScrollX());
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateArrows(l);
	}

	private void updateArrows(int scrollX) {
		if (navLayout == null || getChildCount() == 0) {
			return;
		}
		leftArrow.setVisibility(scrollX > 0 ? View.VISIBLE : View.GONE);
		// Example: content 900 and view 480 show the arrow at scrollX 400 (500 > 480) and hide it
		// at 420 (480 is not > 480).
		rightArrow.setVisibility(getChildAt(0).getWidth() - scrollX > getWidth() ? View.VISIBLE : View.GONE);
	}
}
