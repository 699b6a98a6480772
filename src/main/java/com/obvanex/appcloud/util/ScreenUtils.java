/*
 * Keeps the screen size and density in static fields that initScreen fills, and offers helpers
 * built on them. The helpers convert dp and sp to pixels, measure text, crop, scale and reflect
 * bitmaps, set properties on views that may be null, and show a cached or downloaded image. dpToPx
 * uses the stored density but falls back to the system display metrics before initScreen has run,
 * while the other fields read zero until then. The bitmap helpers return their input unchanged for
 * null or unusable sizes instead of throwing.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;

/**
 * 屏幕尺寸、单位换算及图片缩放等工具
 */
public final class ScreenUtils {
	/**
	 * 屏幕宽高及内容区高度(去掉状态栏)，单位px
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Holds the screen height minus the status bar height, or the full height when the platform
	 * has no status_bar_height dimension.
	 */
	public static int contentHeight;
	/**
	 * Holds pixels per dp from DisplayMetrics; it stays zero until initScreen runs, and dpToPx
	 * treats zero as not yet initialised.
	 */
	public static float density;

	/**
	 * 由设备的DisplayMetrics初始化屏幕信息
	 */
	public static void initScreen(Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;

		int statusBarHeight = 0;
		// getIdentifier returns 0 when the name is not found, so the height stays 0 and
		// contentHeight then equals screenHeight.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			statusBarHeight = res.getDimensionPixelSize(id);
		}
		contentHeight = screenHeight - statusBarHeight;
	}

	/**
	 * dp转px，initScreen之前使用系统的density
	 */
	public static int dpToPx(int dp) {
		float d = density != 0 ? density : Resources.getSystem().getDisplayMetrics().density;
		// Adds 0.5 before truncating so positive values round to nearest: at density 1.5, 3 dp
		// gives 4.5 + 0.5 = 5 px rather than 4.
		return (int) (dp * d + 0.5f);
	}

	/**
	 * Each call builds a new Paint whose text size is fontSize converted from sp with the system
	 * display metrics, so text measurements follow the user's font scale and do not need
	 * initScreen.
	 */
	private static Paint textPaint(float fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize,
				Resources.getSystem().getDisplayMetrics()));
		return paint;
	}

	/**
	 * 字号(sp)为fontSize时文字的宽度(px)
	 */
	public static int getTextWidth(String text, int fontSize) {
		// Rounds up so a box of this width does not clip the last fractional pixel; for example,
		// 52.3 px becomes 53.
		return (int) Math.ceil(textPaint(fontSize).measureText(text));
	}

	/**
	 * 字号(sp)为fontSize时一行文字的高度(px)
	 */
	public static int getTextHeight(float fontSize) {
		Paint.FontMetrics fm = textPaint(fontSize).getFontMetrics();
		// ascent is negative, so descent minus ascent is the full line height above and below the
		// baseline.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	/**
	 * 等比缩放至铺满w*h，再截取中间部分
	 */
	public static Bitmap centerCrop(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// Takes the larger ratio so the scaled source covers both target sides. For example, a
		// 200x100 bitmap cropped to 100x100 gets scale max(0.5, 1) = 1, so a 100x100 region is cut
		// starting at x = 50.
		float scale = Math.max((float) w / bw, (float) h / bh);
		// Maps the target size back into source pixels; min stops rounding from reaching past the
		// bitmap's edge.
		int cropW = Math.min(bw, Math.round(w / scale));
		int cropH = Math.min(bh, Math.round(h / scale));
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bw - cropW) / 2, (bh - cropH) / 2, cropW, cropH);
		return Bitmap.createScaledBitmap(cropped, w, h, true);
	}

	/**
	 * 尺寸已是w*h时原样返回，否则centerCrop
	 */
	public static Bitmap centerCropIfNeeded(Bitmap bitmap, int w, int h) {
		// Returns the same instance when the size already matches, skipping the crop and scale.
		if (bitmap == null || (bitmap.getWidth() == w && bitmap.getHeight() == h)) {
			return bitmap;
		}
		return centerCrop(bitmap, w, h);
	}

	/**
	 * 等比缩放至w*h之内，w或h为0时该方向不限制
	 */
	public static Bitmap scaleKeepAspect(Bitmap bitmap, int w, int h) {
		if (bitmap == null || (w <= 0 && h <= 0)) {
			return bitmap;
		}
		// A non-positive bound becomes Float.MAX_VALUE so that min picks the other ratio; for
		// example, 400x200 with w = 100 and h = 0 scales by 0.25 to 100x50.
		float scaleW = w > 0 ? (float) w / bitmap.getWidth() : Float.MAX_VALUE;
		float scaleH = h > 0 ? (float) h / bitmap.getHeight() : Float.MAX_VALUE;
		float scale = Math.min(scaleW, scaleH);
		// max(1, …) keeps a very thin image from rounding to zero width or height, which
		// createScaledBitmap rejects.
		int newW = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int newH = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
	}

	/**
	 * Stretches to exactly w by h without keeping the aspect ratio; non-positive sizes return the
	 * input.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 图片下方加上渐隐的倒影
	 */
	public static Bitmap addReflection(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		final int gap = 4;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// preScale(1, -1) flips vertically, so the lower half of the image is copied upside down.
		matrix.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height / 2, width, height / 2, matrix, false);

		// The output holds the original, a 4 px gap, then the half-height reflection; for example,
		// an image 100 px tall gives 100 + 4 + 50 = 154.
		Bitmap result = Bitmap.createBitmap(width, height + gap + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + gap, null);

		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, result.getHeight() + gap, 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn but scales them by the gradient's alpha, so the
		// reflection fades from partly visible at its top to transparent at its bottom.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, result.getHeight() + gap, paint);
		return result;
	}

	/**
	 * This helper and the two after it ignore a null view, so callers can pass an optional view
	 * without checking it.
	 */
	public static void setBackgroundColor(View view, int color) {
		if (view != null) {
			view.setBackgroundColor(color);
		}
	}

	public static void setVisible(View view, boolean visible) {
		if (view != null) {
			// Hiding uses GONE, so the view also gives up its space in the layout.
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public static void setEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	/**
	 * 显示url对应的图片，缓存中没有时从网络加载
	 */
	public static void loadImage(ImageView imageView, String url) {
		// On a cache hit the bitmap is set at once and the method returns; otherwise an
		// AsyncImageLoader fetches the url and its callback sets the result only when it is
		// non-null.
		Bitmap bitmap = ImageCache.getInstance(imageView.getContext()).get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		new AsyncImageLoader(imageView.getContext(), imageView, true, false, new AsyncCallbacks.ResultCallback() {
			@Override
			public void onResult(Object result, Object requestKey) {
				if (result != null) {
					((ImageView) requestKey).setImageBitmap((Bitmap) result);
				}
			}
		}).execute(new String[] { url });
	}
}
