/*
 * A horizontal scroll view holding one row: the menu at menuWidth and each other child at the
 * screen width. scrollX 0 shows the menu and scrollX menuWidth hides it. On release it snaps to
 * the nearer end, and toggleMenu animates to the opposite end.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 侧滑菜单容器：菜单在左，应用页面在右，滚到菜单宽度处时菜单收起
 */
public final class MineHorizontalScrollView extends HorizontalScrollView {

	private int menuWidth = 0;

	public MineHorizontalScrollView(Context context) {
		super(context);
		setHorizontalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * @param children
	 *            children[0] 菜单，children[1] 应用页面（宽度为屏幕宽度）
	 * @param menu
	 *            菜单视图
	 * @param menuWidth
	 *            菜单宽度
	 */
	public final void initViews(View[] children, View menu, int menuWidth) {
		this.menuWidth = menuWidth;
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.HORIZONTAL);
		for (View child : children) {
			// With the menu first, scrolling to menuWidth shows exactly one screen-wide page.
			int width = child == menu ? menuWidth : getResources().getDisplayMetrics().widthPixels;
			content.addView(child, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// 布局完成后收起菜单
		post(new Runnable() {
			@Override
			public void run() {
				// Before layout the content has no width, so HorizontalScrollView would clamp an
				// earlier scroll to 0.
				scrollTo(MineHorizontalScrollView.this.menuWidth, 0);
			}
		});
	}

	/**
	 * 打开或关闭菜单
	 */
	public final void toggleMenu() {
		// Open goes to menuWidth, which closes the menu; closed goes to 0.
		smoothScrollTo(isMenuOpen() ? menuWidth : 0, 0);
	}

	/**
	 * @return 菜单是否展开
	 */
	public final boolean isMenuOpen() {
		// Example: with menuWidth 300, scrollX 140 counts as open and 160 as closed. Before
		// initViews, menuWidth 0 makes this false.
		return getScrollX() < menuWidth / 2;
	}

	// 松手时停在展开或收起位置
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Super still gets the release to finish its own drag handling. Then the view snaps to
			// the nearer end: menuWidth 300 released at 100 goes to 0.
			super.onTouchEvent(ev);
			smoothScrollTo(isMenuOpen() ? 0 : menuWidth, 0);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
