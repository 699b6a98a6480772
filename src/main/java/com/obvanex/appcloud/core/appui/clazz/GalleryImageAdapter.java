/*
 * Supplies gallery cells that show each item's image with a reflection added. A recycled view is
 * reused, or a new fixed-size ImageView is made. The cell is filled from the reflected-bitmap
 * cache, or else from a reflected placeholder while an async load for the item's "url" starts.
 * When that load returns, the cell is found again by its JSON item tag, and the reflected result
 * is shown and cached under the same key.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;

import org.json.JSONObject;

public final class GalleryImageAdapter extends BaseImageAdapter {

	public GalleryImageAdapter(AppcloudActivity activity) {
		super(activity);
	}

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup parent) {
		final ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(activity);
			// Height is one and a half times the width, so each new cell is 48dp wide and 72dp
			// tall (48 + 48 / 2).
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ScreenUtils.dpToPx(48), ScreenUtils.dpToPx(48)
							+ ScreenUtils.dpToPx(48) / 2));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			imageView = (ImageView) convertView;
		}

		final JSONObject item = JsonUtil.getJSONObjectAt(data, position);

		// The item is the tag so the load callback can find this cell with findViewWithTag. If the
		// cell has since been rebound to another item, that lookup returns null and the result is
		// neither shown nor cached.
		imageView.setTag(item);
		final String url = JsonUtil.getString(item, "url", null);
		// The "_reflect" suffix keys the reflected version of the image, which is what the
		// callback stores.
		Bitmap bitmap = ImageCache.getInstance(activity).get(url + "_reflect");

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// On a cache miss the placeholder is decoded and reflected again on every call.
			imageView.setImageBitmap(ScreenUtils.addReflection(BitmapFactory
					.decodeResource(activity.getResources(),
							R.drawable.default_load_new)));
		}

		if (bitmap == null) {
			// 如果为空，从网络加载
			if (url != null && !isLoaded(url)) {
				// The loader is registered with addLoad under its url and dropped with
				// removeLoaded once a non-null result arrives.
				AsyncImageLoader imageLoader = new AsyncImageLoader(activity,
						item, bitmap == null, itemWidth, itemHeight,
						true, new AsyncCallbacks.ResultCallback() {
							@Override
							public void onResult(Object result, Object userInfo) {
								if (result != null) {
									String loadedUrl = JsonUtil.getString(
											(JSONObject) userInfo, "url", null);
									removeLoaded(loadedUrl);
									Bitmap bitmapNew = (Bitmap) result;
									ImageView iv = (ImageView) parent
											.findViewWithTag(userInfo);
									if (iv != null) {
										bitmapNew = ScreenUtils
												.addReflection(bitmapNew);
										iv.setImageBitmap(bitmapNew);
										// 放入缓存
										ImageCache.getInstance(activity).put(
												url + "_reflect", bitmapNew);
									}

								}
							}
						});
				imageLoader.execute(new String[] { url });
				addLoad(url, imageLoader);
			}
		}

		return imageView;
	}

}
