/*
 * Builds the fixed view tree that every screen region is placed into. A RelativeLayout holds a top
 * bar, a bottom bar and a middle column between them, and the middle column holds a strip above
 * the browser, the browser area and a strip below it. Side panels and two full-size overlays sit
 * on top of that in the outer FrameLayout. Callers pick a region by its tag string, and the region
 * and fragment methods each map that string to one container, comparing without case. A
 * left-to-right swipe over the view finishes the page, except when the context is AppMain.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.ScreenUtils;

/**
 * 将layout视图分割成如下区域， 结构相当于 <br/>
 * <code>
 * {"layout":{
 * 		"top":{[]},
 * 		"bottom":{[]},
 * 		"middle":{"top":{[]},"bottom":{[]}}
 * 	}
 * }
 * </code>
 */
public final class AppLayoutView extends FrameLayout {

	public static String layoutTag = "layout";
	public static String topTag = "top";
	public static String bottomTag = "bottom";
	public static String middleTag = "middle";
	public static String middleMiddleTag = "middle_middle";
	public static String middleTopTag = "middle_top";
	public static String middleBottomTag = "middle_bottom";
	public static String leftTag = "left";
	public static String rightTag = "right";
	//紧贴在middle 底部的插入
	public static String alignBottomWithMiddleTag = "align_bottom_with_middle";
	//在浏览器内部最上方
	public static String alignTopOfBrowserTag = "align_top_of_browser";
	//在浏览器内部最下方
	public static String alignBottomOfBrowserTag = "align_bottom_of_browser";

	/**
	 * Created on the first touch that reaches onTouchEvent, then reused for every later event.
	 */
	public GestureDetector gestureDetector;
	/**
	 * Field initializers run after the FrameLayout super constructor returns, so getContext() here
	 * already gives the constructor's context. Both overlays fill the whole view and are added
	 * last, so they are drawn above all other regions.
	 */
	public final LinearLayout overlayTopLayout = new LinearLayout(getContext()), overlayBottomLayout = new LinearLayout(getContext());
	public final RelativeLayout rootLayout = new RelativeLayout(getContext());
	public final LinearLayout topLayout = new LinearLayout(getContext()),
			middleLayout = new LinearLayout(getContext()), middleTopLayout = new LinearLayout(getContext()),
			middleBottomLayout = new LinearLayout(getContext()), bottomLayout = new LinearLayout(getContext());
	/**
	 * 节点嵌套层次较少的情况下就不进一步细分了
	 */
	public final FrameLayout leftLayout = new FrameLayout(getContext()), rightLayout = new FrameLayout(
			getContext());
	/**
	 * Added to rootLayout last, centered and visible from the start; no method of this class hides
	 * it.
	 */
	public final ProgressBar loadingBar = new ProgressBar(getContext());
	public final WebContainerLayout browserView = new WebContainerLayout(getContext());

	/**
	 * middleMiddleLayout为中间区域的最中间部分
	 */
	public final RelativeLayout middleMiddleLayout = new RelativeLayout(getContext());

	public AppLayoutView(Context context) {
		super(context);
		// rootParams pins the top bar to the parent's top edge and rootParams2 pins the bottom bar
		// to its bottom edge; middleParams fills the space between them.
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), rootParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), middleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		rootParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// 中间区域位于顶部与底部区域之间
		middleParams.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
		// These rules point at the ids set on topLayout and bottomLayout below. RelativeLayout
		// resolves them by id at layout time, so without either setId call the middle region would
		// stretch under that bar.
		middleParams.addRule(RelativeLayout.BELOW, R.id.layout_top);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		topLayout.setOrientation(LinearLayout.VERTICAL);
		topLayout.setTag(topTag);
		topLayout.setId(R.id.layout_top);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setTag(bottomTag);
		bottomLayout.setId(R.id.layout_bottom);
		middleTopLayout.setTag(middleTopTag);
		middleTopLayout.setId(R.id.layout_middle_top);

		middleMiddleLayout.setTag(middleMiddleTag);
		middleMiddleLayout.setId(R.id.layout_middle_middle);

		middleBottomLayout.setTag(middleBottomTag);
		middleBottomLayout.setId(R.id.layout_middle_bottom);

		// The middle column runs, top to bottom: the strip above the browser, the browser area,
		// then the strip below the browser.
		middleLayout.addView(middleTopLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		middleLayout.addView(middleMiddleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		middleLayout.addView(middleBottomLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		browserView.setId(R.id.browser);

		middleLayout.setOrientation(LinearLayout.VERTICAL);
		middleLayout.setTag(middleTag);
		middleLayout.setId(R.id.layout_middle);
		middleMiddleLayout.addView(browserView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		leftLayout.setTag(leftTag);
		rightLayout.setTag(rightTag);

		// middleLayout is added before the two bars, so the bars are drawn over it wherever they
		// overlap.
		rootLayout.addView(middleLayout, middleParams);
		rootLayout.addView(topLayout, rootParams);
		rootLayout.addView(bottomLayout, rootParams2);

		rootLayout.setId(R.id.layout_parent);
		// rootLayout is the first child of this FrameLayout, so every view added after it in the
		// constructor sits above it.
		addView(rootLayout);

		final Drawable d = getResources().getDrawable(R.drawable.boot_loading);
		loadingBar.setIndeterminateDrawable(d);
		loadingBar.setVisibility(ProgressBar.VISIBLE);
		RelativeLayout.LayoutParams loadingBarParams = new RelativeLayout.LayoutParams(
				ScreenUtils.dpToPx(34), ScreenUtils.dpToPx(34));
		loadingBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(loadingBar, loadingBarParams);

		addView(leftLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// The left panel keeps FrameLayout's default top-left gravity, and Gravity.RIGHT pushes
		// the right panel to the right edge. Both span the full height and take their width from
		// their content.
		addView(rightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(overlayTopLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(overlayBottomLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 显示fragment视图
	 * 
	 * @param region
	 *            待显示到的区域 区域名称，取值为middle、layout
	 */
	public final void showFragment(String region, Fragment fragment, String tag) {
		// Only middle (the browser area) and layout (the whole root) map to a container. Any other
		// region leaves rootView null, so callers must pass one of those two names.
		View rootView = null;
		FragmentActivity activity = (FragmentActivity) getContext();
		if (region.equalsIgnoreCase(middleTag)) {
			rootView = middleMiddleLayout;
		} else if (region.equalsIgnoreCase(layoutTag)) {
			rootView = rootLayout;
		}
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager()
				.beginTransaction();
		// replace removes the fragments already in that container before adding the new one under
		// tag, and hasFragment and removeFragment later look it up by that tag.
		fragmentTransaction.replace(rootView.getId(), fragment, tag);
		// commitAllowingStateLoss still runs after the activity has saved its state, where commit
		// would throw; the change can then be lost if the activity is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public final void removeFragment(Fragment fragment, String tag) {
		FragmentActivity activity = (FragmentActivity) getContext();
		if (hasFragment(fragment, tag)) {
			activity.getSupportFragmentManager().beginTransaction().remove(fragment)
					.commitAllowingStateLoss();
		}
	}

	/**
	 * Returns true only when fragment is non-null and the manager holds some fragment under tag.
	 * The fragment argument is checked only for null and is not compared with the fragment found.
	 */
	public final boolean hasFragment(Fragment fragment, String tag) {
		FragmentActivity activity = (FragmentActivity) getContext();
		if (fragment != null) {
			Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return fragment2 != null;
		}
		return false;
	}

	/**
	 * A negative index appends to the end of the container, while zero or more inserts at that
	 * child position and shifts later children along. The left and right regions ignore index and
	 * always append.
	 */
	public final void addViewToRegion(String region, final int index, final View view) {
		if (region.equalsIgnoreCase(bottomTag)) {
			if (index >= 0) {
				bottomLayout.addView(view, index);
			} else {
				bottomLayout.addView(view);
			}
		} else if (region.equalsIgnoreCase(topTag)) {
			if (index >= 0) {
				topLayout.addView(view, index);
			} else {
				topLayout.addView(view);
			}
		} else if (region.equalsIgnoreCase(middleTag)) {
			if (index >= 0) {
				middleMiddleLayout.addView(view, index);
			} else {
				middleMiddleLayout.addView(view);
			}
		} else if (region.equalsIgnoreCase(leftTag)) {
			leftLayout.addView(view);
		} else if (region.equalsIgnoreCase(rightTag)) {
			rightLayout.addView(view);
		} else if (region.equalsIgnoreCase(alignBottomWithMiddleTag)) {
			// ALIGN_BOTTOM against layout_middle keeps this view's bottom edge level with the
			// middle column's bottom, which is just above the bottom bar. Here index counts
			// rootLayout's own children (middle, top, bottom, spinner), so index 0 draws the view
			// beneath all of them.
			RelativeLayout.LayoutParams alignBottomWithMiddleTagLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			alignBottomWithMiddleTagLayoutParams
					.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_middle);
			if (index >= 0) {
				rootLayout.addView(view, index, alignBottomWithMiddleTagLayoutParams);
			} else {
				rootLayout.addView(view, alignBottomWithMiddleTagLayoutParams);
			}
		} else if (region.equalsIgnoreCase(alignTopOfBrowserTag)) {
			LayoutParams alignTopOfBrowserTagLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (index >= 0) {
				middleTopLayout.addView(view, index, alignTopOfBrowserTagLayout);
			} else {
				middleTopLayout.addView(view, alignTopOfBrowserTagLayout);
			}
		} else if (region.equalsIgnoreCase(alignBottomOfBrowserTag)) {
			LayoutParams alignBottomOfBrowserTagLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if (index >= 0) {
				middleBottomLayout.addView(view, index, alignBottomOfBrowserTagLayout);
			} else {
				middleBottomLayout.addView(view, alignBottomOfBrowserTagLayout);
			}
		}
	}

	/**
	 * 在middle区域的最前面插入一个视图
	 */
	public final void insertViewIntoRegion(String region, View v, ViewGroup.LayoutParams layoutp) {
		// Both names insert at child index 0 of middleMiddleLayout, before browserView, so the new
		// view is drawn behind the browser and behind everything added earlier.
		if (region.equalsIgnoreCase(middleTag)) {
			middleMiddleLayout.addView(v, 0, layoutp);
		} else if (region.equalsIgnoreCase(layoutTag)) {
			middleMiddleLayout.addView(v, 0, layoutp);
		}
	}

	/**
	 * Uses the same region names as addViewToRegion, so a view must be removed under the name it
	 * was added with. Removing a view that is not a child of that container changes nothing.
	 */
	public final void removeViewFromRegion(String region, View view) {
		if (region.equalsIgnoreCase(bottomTag)) {
			bottomLayout.removeView(view);
			bottomLayout.invalidate();
		} else if (region.equalsIgnoreCase(topTag)) {
			topLayout.removeView(view);
			topLayout.invalidate();
		} else if (region.equalsIgnoreCase(middleTag)) {
			middleMiddleLayout.removeView(view);
			middleMiddleLayout.invalidate();
		} else if (region.equalsIgnoreCase(leftTag)) {
			leftLayout.removeView(view);
			leftLayout.invalidate();
		} else if (region.equalsIgnoreCase(rightTag)) {
			rightLayout.removeView(view);
			rightLayout.invalidate();
		} else if (region.equalsIgnoreCase(alignBottomWithMiddleTag)) {
			rootLayout.removeView(view);
			rootLayout.invalidate();
		} else if (region.equalsIgnoreCase(alignTopOfBrowserTag)) {
			middleTopLayout.removeView(view);
			middleTopLayout.invalidate();
		} else if (region.equalsIgnoreCase(alignBottomOfBrowserTag)) {
			middleBottomLayout.removeView(view);
			middleBottomLayout.invalidate();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// On the AppMain screen touches are not consumed, so swipe-back never starts there.
		if(getContext() instanceof AppMain){
			return false;
		}
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(new SwipeBackListener());
		}
		gestureDetector.onTouchEvent(event);
		super.onTouchEvent(event);
		return true; // 接收按下之后的事件，才认得出右滑返回
	}

	/**
	 * onFling and onScroll run the same test, so a qualifying drag can finish the page while the
	 * finger is still moving, before any fling.
	 */
	final class SwipeBackListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (isSwipeBack(e1, e2)) {
				// The cast requires the context to be an AppcloudActivity.
				AppcloudActivity activity = (AppcloudActivity) getContext();
				activity.apiManager.webview.finishActivity();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (isSwipeBack(e1, e2)) {
				AppcloudActivity activity = (AppcloudActivity) getContext();
				activity.apiManager.webview.finishActivity();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * dx keeps its sign, so only left-to-right swipes count, and dx must exceed
		 * ScreenUtils.dpToPx(100). dy == 0 is tested first so the division never divides by zero.
		 * dx / dy is integer division, so the path must be at least twice as wide as it is tall:
		 * dx 300 with dy 200 gives 1 and fails, while dx 300 with dy 140 gives 2 and passes.
		 */
		private boolean isSwipeBack(MotionEvent e1, MotionEvent e2) {
			final int dx = (int) (e2.getRawX() - e1.getRawX());
			final int dy = (int) Math.abs(e2.getRawY() - e1.getRawY());
			if (dx > ScreenUtils.dpToPx(100) && (dy == 0 || dx / dy > 1)) {
				return true;
			}
			return false;
		}
	}

}
