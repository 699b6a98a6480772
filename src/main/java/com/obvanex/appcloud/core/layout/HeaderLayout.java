/*
 * Builds the header bar as a RelativeLayout of tab buttons read from JSON, and sets how the
 * content sits against it. applyConfig chooses an overlay or a below-the-header arrangement.
 * loadItems places the buttons, and the buttons placed at layout 1 and 2 serve as anchors for the
 * items of layout 4 and 5, which are added last. Each button toggles its own selected state when
 * clicked and is restyled by refreshItem.
 */
package com.obvanex.appcloud.core.layout;

import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.callback.ActionCallbacks;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顶部栏容器布局
 * 
 */
public final class HeaderLayout extends BaseLayout {
	public static String defaultName = "header";

	/**
	 * 构造一个顶部栏容器布局实例
	 * 
	 * @param activity
	 *            当前Activity实例
	 */
	public HeaderLayout(AppcloudActivity activity) {
		super(activity);
		RelativeLayout container = new RelativeLayout(activity);
		container.setId(R.id.top);
		setContainer(container);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(params);

	}

	@Override
	public void applyConfig(JSONObject json) {
		super.applyConfig(json);
		if (json != null) {
			layoutType = JsonUtil.getInt(json, "layout", layoutType);

			// Mode 2 aligns the content's top with layout_top so the header overlays it; mode 1
			// places the content below the header. Passing 0 clears the competing rule.
			switch (layoutType) {
			// 叠加层布局
			case 2:
				getContainer().post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
						params.addRule(RelativeLayout.BELOW, 0);
						params.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_top);
						contentLayout.setLayoutParams(params);
					}
				});
				break;
			case 1:
				getContainer().post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_TOP, 0);
						params.addRule(RelativeLayout.BELOW, R.id.layout_top);
						contentLayout.setLayoutParams(params);
					}
				});
				break;
			}

		}
	}

	@Override
	public void loadItems(JSONArray array) {
		if (array == null || array.length() == 0) {
			return;
		}
		JSONObject finalLeftItem = null;
		JSONObject finalRightItem = null;
		int finalLeftId = -1;
		int finalRightId = -1;

		int viewIdBase = 1;
		int layoutIdBase = 1;
		getContainer().removeAllViews();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = JsonUtil.getJSONObjectAt(array, i);
			if (item == null) {
				continue;
			}

			// The default arguments are evaluated for every non-null item, so a missing viewId or
			// layout takes the item's 1-based position. The fourth item without a "layout" key is
			// therefore deferred as the left item.
			int viewId = JsonUtil.getInt(item, "viewId", viewIdBase++);
			int layoutId = JsonUtil.getInt(item, "layout", layoutIdBase++);
			switch (layoutId) {
			case 1:
				finalLeftId = viewId;
				break;
			case 2:
				finalRightId = viewId;
				break;
			// 4、5 类型的项在循环结束后再添加
			case 4:
				finalLeftItem = item;
				continue;
			case 5:
				finalRightItem = item;
				continue;
			default:
				break;
			}
			TabButton btn = new TabButton(activity);
			bindClick(btn);
			btn.lock();
			btn.loadStyle(item);
			refreshItem(btn);
			getContainer().addView(btn);
		}

		if (finalLeftItem != null) {
			TabButton btn = new TabButton(activity);
			bindClick(btn);
			btn.lock();
			// Anchors to the viewId last seen with layout 1, or to -1 if there was none.
			btn.setLeftAnchorId(finalLeftId);
			btn.loadStyle(finalLeftItem);
			refreshItem(btn);
			getContainer().addView(btn);
		}
		if (finalRightItem != null) {
			TabButton btn = new TabButton(activity);
			bindClick(btn);
			btn.lock();
			// The right item is also given a left anchor, here the viewId last seen with layout 2.
			btn.setLeftAnchorId(finalRightId);
			btn.loadStyle(finalRightItem);
			refreshItem(btn);
			getContainer().addView(btn);
		}
	}

	private void bindClick(final TabButton btn) {
		ActionCallbacks.ActionCallback cb = new ActionCallbacks.ActionCallback() {

			@Override
			public void onAction() {
				// Each click flips the button's selected state, then restyles it.
				btn.applySelected(!btn.isTabSelected());
				refreshItem(btn);
			}
		};
		btn.actionHandler.addActionCallback(cb);
	}

	protected void refreshItem(TabButton btn) {
		btn.applyStyle();
		// A selected button of style type 2 clears the image loader's memory cache on every
		// refresh.
		if (btn.isTabSelected() && btn.style.type == 2) {
			ImageLoader.getInstance().clearMemoryCache();
		}

		// In single-picture gallery mode, the button with id 3 shows the gallery's picture title.
		if (activity.apiManager.gallery.isViewSinglePicFlag() && btn.getId() == 3) {
			btn.setText(activity.apiManager.gallery.getViewPicTitle());
		}
	}
}
