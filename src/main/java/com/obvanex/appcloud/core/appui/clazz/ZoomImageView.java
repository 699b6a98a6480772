/*
 * An ImageView drawn through a matrix, built as baseMatrix (fit and centre, set in onLayout)
 * followed by suppMatrix (user zoom and pan). Layout must run with a bitmap set before zooming,
 * since it defines minScale and maxScale. zoomTo clamps the scale, scales suppMatrix about a
 * point, then centres or snaps the image edges. The fling methods animate a pan over 200 ms
 * through handler posts. A back-key release resets the zoom.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
	protected Handler handler = new Handler();
	protected Matrix baseMatrix = new Matrix();
	protected Matrix suppMatrix = new Matrix();
	float minScale;
	float maxScale;
	int viewWidth = -1;
	int viewHeight = -1;
	float lastDeltaX = 0;
	float lastDeltaY = 0;
	private final Matrix drawMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	protected Bitmap bitmap = null;
	private int bitmapWidth;
	private int bitmapHeight;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Expects a non-null bitmap, because its size is read directly.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		this.bitmap = bitmap;
		bitmapHeight = bitmap.getHeight();
		bitmapWidth = bitmap.getWidth();
		Drawable d = getDrawable();
		if (d != null)
			d.setDither(true);
	}

	/**
	 * Gives the overall scale of the bitmap: the user zoom times the fit scale. For example,
	 * minScale 0.5 with a 2× zoom gives 1.0.
	 */
	protected final float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X] * minScale;
	}

	public final float getMinScale() {
		return minScale;
	}

	public final float getMaxScale() {
		return maxScale;
	}

	/**
	 * One shared Matrix is reused, so each call overwrites what the previous call returned.
	 */
	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		viewWidth = right - left;
		viewHeight = bottom - top;

		if (bitmap != null) {
			Bitmap bmp = bitmap;
			Matrix mat = baseMatrix;
			float viewWidth = getWidth();
			float viewHeight = getHeight();
			float w = bmp.getWidth();
			float h = bmp.getHeight();
			mat.reset();
			// Example: a 1080×1920 view and a 2000×1000 bitmap give scale min(0.54, 1.92) = 0.54
			// and maxScale 1.62. The translation is x 0 and y (1920 − 540) / 2 = 690.
			float widthScale = viewWidth / w;
			float heightScale = viewHeight / h;
			float scale = Math.min(widthScale, heightScale);
			minScale = scale;
			maxScale = scale * 3;
			mat.postScale(scale, scale);
			mat.postTranslate((viewWidth - (w * scale)) / 2F,
					(viewHeight - (h * scale)) / 2F);
			setImageMatrix(getDrawMatrix());
		}
	}

	protected final void zoomTo(float scale, float centerX, float centerY) {
		if (scale > maxScale) {
			scale = maxScale;
		} else if (scale < minScale) {
			scale = minScale;
		}

		float oldScale = getScale();
		// Going from 0.54 to 1.08 posts a factor of 2 onto suppMatrix.
		float deltaScale = scale / oldScale;

		suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getDrawMatrix());

		Bitmap bmp = bitmap;
		if (bmp != null) {
			Matrix currentMatrix = getDrawMatrix();
			RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
			currentMatrix.mapRect(rect);

			float height = rect.height();
			float width = rect.width();

			float deltaX = 0, deltaY = 0;

			int viewHeight = getHeight();
			// When the image is shorter than the view it is centred. Otherwise a gap at the top
			// shifts it up, and a gap at the bottom shifts it down. The width check below follows
			// the same rule.
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
			panBy(deltaX, deltaY);
			setImageMatrix(getDrawMatrix());
		}
	}

	protected final void zoomToCenter(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	public final void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		setImageMatrix(getDrawMatrix());
	}

	/**
	 * Velocity is spread over 200 ms. For example, 1000 gives 5 per ms, so the pan totals 1000 by
	 * the end. Each frame pans only the change since lastDeltaX, and the runnable re-posts itself
	 * until 200 ms have passed.
	 */
	protected final void flingX(float velocity) {

		lastDeltaX = 0;

		final long startTime = System.currentTimeMillis();
		final float velocityY = velocity / 200F;

		Runnable runnable = new Runnable() {
			public final void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(200F, now - startTime);
				float y = velocityY * currentMs;
				panBy(0, y - lastDeltaX);
				lastDeltaX = y;
				if (currentMs < 200F)
					handler.post(this);
			}
		};

		handler.post(runnable);
	}

	/**
	 * Uses the same 200 ms scheme as flingX, tracking progress in lastDeltaY.
	 */
	protected final void flingY(float velocity) {

		lastDeltaY = 0;

		final long startTime = System.currentTimeMillis();
		final float velocityY = velocity / 200F;

		Runnable runnable = new Runnable() {
			public final void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(200F, now - startTime);
				float x = velocityY * currentMs;
				panBy(x - lastDeltaY, 0);
				lastDeltaY = x;
				if (currentMs < 200F)
					handler.post(this);
			}
		};

		handler.post(runnable);
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		boolean result = true;

		// Tracking the first back press lets onKeyUp see isTracking, and returning true consumes
		// the press.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getRepeatCount() == 0) {
			event.startTracking();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		boolean result = true;

		// A back release while zoomed in resets to the fit scale and is consumed. Otherwise
		// default handling applies.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.isTracking() && !event.isCanceled()
				&& getScale() > minScale) {
			zoomToCenter(minScale);
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	public final int getBitmapWidth() {
		return bitmapWidth;
	}

	public final int getBitmapHeight() {
		return bitmapHeight;
	}
}
