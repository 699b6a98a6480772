/*
 * Abstract base for the app's layouts: the constructor takes the activity's appLayout,
 * schemaProcessor and middleLayout and creates a fresh StyleInfo. A subclass must call
 * setContainer before applyConfig, because applyConfig writes the background, visibility and
 * enabled state straight onto that container. applyConfig merges the config keys into styleInfo,
 * keeping current values as defaults, and then styles the container. A background image comes from
 * ImageCache or is fetched asynchronously. Each subclass supplies loadItems.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.style.StyleInfo;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;
import com.obvanex.appcloud.util.SchemaProcessor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BaseLayout
 * 
 * 布局抽象类
 */
public abstract class BaseLayout {

	/**
	 * BaseLayout构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public BaseLayout(Context context) {
		// The cast requires the context to be an AppcloudActivity; any other Context throws
		// ClassCastException here.
		this.activity = (AppcloudActivity) context;
		this.appLayout = this.activity.appLayout;
		this.schemaProcessor = this.activity.schemaProcessor;
		this.styleInfo = new StyleInfo(context);
		// contentLayout is the activity's shared middle area, so every layout built on the same
		// activity changes the same view.
		this.contentLayout = this.activity.appLayout.middleLayout;
	}

	/**
	 * 加载数据
	 * 
	 * @param items
	 */
	public abstract void loadItems(JSONArray items);

	protected final int defaultRows = 2;
	protected final int defaultColumns = 1;

	/**
	 * app 上下文，控制器
	 */
	protected AppLayoutView appLayout = null;

	public interface StringCallback {
		void accept(final String url, final String paramName);
	}

	/**
	 * Context
	 */
	protected AppcloudActivity activity;
	/**
	 * Stays -1 until a subclass assigns it from its config.
	 */
	protected int layoutType = -1;
	private ViewGroup container;
	protected LinearLayout contentLayout;
	/**
	 * SchemaProcessor
	 */
	protected SchemaProcessor schemaProcessor;
	protected boolean enabledFlag = false;
	/**
	 * 加载标记
	 */
	private boolean loaded = false;

	/**
	 * StyleInfo
	 */
	protected StyleInfo styleInfo;

	/**
	 * 设置容器
	 * 
	 * @param container
	 *            void
	 */
	public final void setContainer(ViewGroup container) {
		this.container = container;
	}

	/**
	 * 应用配置项
	 * 
	 * @param config
	 *            void
	 */
	public void applyConfig(JSONObject config) {
		// A null config leaves both styleInfo and the container untouched.
		if (config != null) {
			this.styleInfo.singleton = JsonUtil.getString(config, "singleton", this.styleInfo.singleton);
			this.styleInfo.identifier = JsonUtil.getString(config, "identifier", this.styleInfo.identifier);
			this.styleInfo.type = JsonUtil.getString(config, "type", this.styleInfo.type);

			// Only a present key replaces the colour; when the key is absent, the previous bgColor
			// stays instead of parsing a null string.
			if (config.has("bgColor")) {
				this.styleInfo.bgColor = AppConfig.parseHexColor(JsonUtil.getString(config, "bgColor", null));
			}

			this.styleInfo.bgImg = JsonUtil.getString(config, "bgImg", this.styleInfo.bgImg);
			// The config value is read in dp and stored in pixels, and that pixel height is later
			// used to scale the background bitmap.
			this.styleInfo.height = ScreenUtils.dpToPx(JsonUtil.getInt(config, "height", this.styleInfo.height));
			this.styleInfo.visible = JsonUtil.getBoolean(config, "visible", this.styleInfo.visible);
			this.styleInfo.row = JsonUtil.getInt(config, "row", this.styleInfo.row);
			this.styleInfo.column = JsonUtil.getInt(config, "column", this.styleInfo.column);
			this.styleInfo.layout = JsonUtil.getString(config, "layout", this.styleInfo.layout);
			this.styleInfo.align = JsonUtil.getString(config, "align", this.styleInfo.align);
			this.styleInfo.enable = JsonUtil.getBoolean(config, "enable", this.styleInfo.enable);

			loaded = true;
			// The background colour is painted only when bgColor differs from -2.
			if (-2 != this.styleInfo.bgColor) {
				ScreenUtils.setBackgroundColor(this.container, this.styleInfo.bgColor);
			}

			// Only a non-blank image path is used; a blank string or spaces only keeps the colour
			// background.
			if (this.styleInfo.bgImg != null && this.styleInfo.bgImg.length() > 0 && this.styleInfo.bgImg != null
					&& this.styleInfo.bgImg.trim().length() != 0) {
				// The cached bitmap, scaled to styleInfo.height, is set at once; on a cache miss a
				// loader below fetches the image.
				Bitmap bitmap = ImageCache.getInstance(activity).get(this.styleInfo.bgImg);
				this.container.setBackgroundDrawable(new BitmapDrawable(this.activity.getResources(), ScreenUtils
						.scaleKeepAspect(bitmap, 0, styleInfo.height)));
				if (bitmap == null) {
					// The container is the request key, so the callback casts it back to a View
					// and sets the scaled image on it; a null view or image is ignored.
					AsyncImageLoader styleLoader = new AsyncImageLoader(this.activity, this.container, bitmap == null, 0,
							0, false, new AsyncCallbacks.ResultCallback() {
								@Override
								public void onResult(Object result, Object requestKey) {
									View view = (View) requestKey;
									Bitmap image = (Bitmap) result;
									if ((view == null) || (image == null))
										return;
									view.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), ScreenUtils
											.scaleKeepAspect(image, 0, styleInfo.height)));
								}
							});
					styleLoader.execute(new String[] { this.styleInfo.bgImg });
				}
			}

			// Visibility and enabled state are applied after the background, whatever the
			// background branch did.
			ScreenUtils.setVisible(this.container, this.styleInfo.visible);
			ScreenUtils.setEnabled(this.container, this.styleInfo.enable);

		}

	}

	/**
	 * 获取ViewGroup
	 * 
	 * @return ViewGroup
	 */
	public final ViewGroup getContainer() {
		// Returns null until setContainer has been called.
		return this.container;
	}
}
