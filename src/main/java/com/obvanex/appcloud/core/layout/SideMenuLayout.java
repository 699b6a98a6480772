/*
 * Hosts a slide-out side menu. load sorts the page's menu item objects by viewId and feeds them to
 * a SideMenuAdapter. On the first call it also builds a GridView and a MineHorizontalScrollView
 * that gets the grid together with the activity's rootLayout, which is taken out of appLayout. The
 * menu background is a tiled image taken from ImageCache or loaded asynchronously. toggleMenu and
 * isMenuOpen pass through to the scroll container. findIndexByName maps a URL to a menu item's
 * viewId.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.SideMenuAdapter;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.LayoutStyle;
import com.obvanex.appcloud.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 侧边导航栏
public final class SideMenuLayout extends FrameLayout {
	public static String sideMenuTag = "sidemenu";
	private GridView gridView = null;
	private AppcloudActivity activity;
	public int itemHeight = 0;
	public String backgroundImage = "";
	private SideMenuAdapter adapter;
	/**
	 * Default of one column, replaced by the global "column" value when the first item is
	 * readable.
	 */
	int columns = 1;

	public LayoutStyle loader;

	private MineHorizontalScrollView scrollContainer = null;

	public SideMenuLayout(Context context) {
		super(context);
		this.activity = (AppcloudActivity) context;

		loader = new LayoutStyle(activity);
		this.setBackgroundDrawable(null);
	}

	public void load(JSONObject global, JSONArray page) {
		JSONObject top= null;
		try {
			// An empty array or a non-object first entry throws JSONException, which is caught;
			// top stays null, so columns, itemHeight and backgroundImage keep their defaults.
			top = page.getJSONObject(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (top != null) {
			TabButton tabButton = new TabButton(this.activity);
			tabButton.loadStyle(top);
			this.columns = JsonUtil.getInt(global, "column", this.columns);
			// itemHeight takes the first item's content width; columns * itemHeight is later
			// passed to initViews.
			this.itemHeight = tabButton.getContentWidth();
			this.backgroundImage = JsonUtil.getString(global, "bgImg", this.backgroundImage);
		}
		// A new adapter is built on every call.
		adapter = new SideMenuAdapter(activity);
		// 判断viewId
		page = sortByViewId(page);
		// 设置item
		adapter.setItems(page);

		// The grid, the scroll container and the addView below run only on the first load; later
		// calls only rebuild the adapter.
		if (gridView == null) {
			if (gridView == null) {
				gridView = (GridView) LayoutInflater.from(activity).inflate(R.layout.sidemenu_gridview, null);
				gridView.setHorizontalSpacing(0);
				gridView.setVerticalSpacing(0);

				gridView.setBackgroundDrawable(null);
				gridView.setBackgroundColor(0x00);
				gridView.setVerticalScrollBarEnabled(false);
				gridView.setHorizontalScrollBarEnabled(false);
				// 配置列
				gridView.setNumColumns(this.columns);
				gridView.setAdapter(adapter);
			}
			if (scrollContainer == null) {
				scrollContainer = new MineHorizontalScrollView(activity);
				// 透明
				gridView.setBackgroundColor(0x00);
				// 侧滑全屏
				final View[] children = new View[] { gridView, activity.appLayout.rootLayout };
				// rootLayout is detached from appLayout before it goes to the scroll container,
				// since an Android view can have only one parent.
				activity.appLayout.removeView(activity.appLayout.rootLayout);
				scrollContainer.initViews(children, gridView, columns * itemHeight);

				String imagePath = this.backgroundImage;
				if (imagePath != null && imagePath.trim().length() != 0) {
					Bitmap bitmap = ImageCache.getInstance(this.activity).get(imagePath);
					if (bitmap != null) {
						BitmapDrawable bg = new BitmapDrawable(bitmap);
						// Repeating in both directions tiles a small image over the whole menu
						// instead of stretching it.
						bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						bg.setDither(true); // 开启抖动效果
						this.setBackgroundDrawable(bg);
					}
					if (bitmap == null) {
						// gridView is only the request key; the loaded image becomes this
						// SideMenuLayout's tiled background.
						AsyncImageLoader styleLoader = new AsyncImageLoader(this.activity, this.gridView, bitmap == null,
								0, 0, false, new AsyncCallbacks.ResultCallback() {
									@Override
									public void onResult(Object result, Object requestKey) {
										View view = (View) requestKey;
										Bitmap image = (Bitmap) result;
										if ((view == null) || (image == null))
											return;
										BitmapDrawable drawable = new BitmapDrawable(image);
										drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
										drawable.setDither(true); // 开启抖动效果
										SideMenuLayout.this.setBackgroundDrawable(drawable);

									}
								});
						styleLoader.execute(new String[] { imagePath });
					}

				}

			}
			this.addView(scrollContainer);
		}
	}

	// 按照viewId排列
	private static JSONArray sortByViewId(JSONArray page) {
		// Sorts in place: for each i, any later entry with a smaller viewId is swapped into
		// position i. For [3,1,2], i=0 swaps 1 forward to give [1,3,2], and i=1 swaps 2 to give
		// [1,2,3]. viewId goes through toString, so numbers and numeric strings both work. Any
		// exception, such as a missing or non-numeric viewId, ends the sort quietly and returns
		// the array partly ordered.
		try {
			for (int i = 0; i < page.length(); i++) {
				JSONObject key = page.getJSONObject(i);
				int k1 = Integer.parseInt(key.get("viewId").toString());

				for (int j = i + 1; j < page.length(); j++) {
					JSONObject key2 = page.getJSONObject(j);
					int k2 = Integer.parseInt(key2.get("viewId").toString());
					if (k1 > k2) {
						key = page.getJSONObject(j);
						page.put(j, page.getJSONObject(i));
						page.put(i, key);
						k1 = k2;
					}
				}
			}
		} catch (Exception e) {

		}
		return page;
	}

	public void toggleMenu() {
		if (this.scrollContainer == null) {
			return;
		} else
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scrollContainer.toggleMenu();
				}
			});
	}

	public boolean isMenuOpen() {
		// Reports closed until load has created the scroll container.
		return this.scrollContainer == null ? false : this.scrollContainer.isMenuOpen();
	}

	public int findIndexByName(String url) {
		int index = -1;
		if (adapter == null) {   // not loaded yet: no buttons
			return index;
		}
		// Returns the viewId of the first item with a non-empty href that UrlUtils.isSameUrl
		// matches, not its position in the list; -1 when nothing matches.
		for (int i = 0; i < adapter.menuItems.size(); i++) {
			TabButton tabbar = adapter.menuItems.get(i);
			String url2 = tabbar.style.href;
			if ((url2 != null && url2.length() > 0) && UrlUtils.isSameUrl(url, url2)) {
				index = tabbar.style.viewId;
				break;
			}
		}
		return index;
	}
}
