/*
 * Applies a page background from a JSON config to the activity's layout view, using an optional
 * mask color and an optional background image. A cached image is set at once. Otherwise the mask
 * color shows while an AsyncImageLoader fetches the image. The loader's callback applies the
 * result only if the view's tag still holds that same URL, so a later applyJson with a different
 * image takes precedence.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PageBackground manager
 */
public final class BackgroundStyler {
	public static String styleName = "background";
	AppcloudActivity activity;
	View view; 

	/**
	 * -2 marks that no mask color is set; applyColor and applyJson skip painting while it holds.
	 */
	private int maskColor = -2;

	private String bgImage = null;

	public BackgroundStyler(AppcloudActivity activity) {
		this.activity = activity;
		this.view = this.activity.appLayout;
	}

	/**
	 * Malformed JSON is logged and ignored, leaving the background untouched. A parsed config
	 * always clears the current background before applying the new one.
	 */
	public void applyJson(String json) {
		JSONObject config = null;
		try {
			config = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (config != null) {
			String s = JsonUtil.getString(config, "mask", null);
			// An absent, empty or literal "-2" mask resets to the sentinel, so a mask from an
			// earlier call does not carry over.
			if (s == null || s.length() == 0 || s.equals("-2")) {
				maskColor = -2;
			} else {
				maskColor = AppConfig.parseHexColor(s);
			}

			bgImage = JsonUtil.getString(config, "bgimage", null);
			view.setBackgroundDrawable(null);

			if (bgImage != null && bgImage.length() > 0) {
				// The tag records the most recently requested image URL; the load callback
				// compares against it to drop stale results.
				view.setTag(bgImage);
				ImageCache cache = ImageCache.getInstance(activity);
				Bitmap bmp = cache.get(bgImage);
				if (bmp == null) {
					applyColor();
				} else {
					BitmapDrawable bgDrawable = new BitmapDrawable(activity.getResources(), bmp);
					view.setBackgroundDrawable(bgDrawable);
				}
				if (bmp == null) {
					new AsyncImageLoader(activity, bgImage,false,bmp == null , new AsyncCallbacks.ResultCallback() {
						@Override
						public void onResult(Object result, Object tag) {
							// The tag and this result's URL are matched ignoring case. A null
							// result, or a tag cleared by a later config without an image, leaves
							// the background as it is.
							String url = (String) view.getTag();
							String r = (String) tag;
							if (url != null && url.length() != 0 && r.equalsIgnoreCase(url) && result != null) {
								Bitmap bmp = (Bitmap) result;
								BitmapDrawable bgDrawable = new BitmapDrawable(activity.getResources(), bmp);
								view.setBackgroundDrawable(bgDrawable);
							}
						}
					}).execute(bgImage);
				}
			} else {
				// Clearing the tag makes any image load still pending from an earlier config
				// discard its result.
				view.setTag(null);
				if (maskColor != -2) {
					applyColor();
				}
			}
		}

	}

	private void applyColor() {
		if (maskColor != -2) {
			ColorDrawable drawable = new ColorDrawable(maskColor);
			view.setBackgroundDrawable(drawable);
		}
	}
}
