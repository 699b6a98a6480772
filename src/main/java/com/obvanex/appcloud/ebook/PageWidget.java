/*
 * Draws a page turn as a vertical fold at touchX: one bitmap fills the view and the other is
 * clipped to the left of the fold, with a shadow strip along it. setScreen and setBitmaps must
 * come before drawing. setTouchPoint on press picks the direction through cornerX, and
 * handleTouchEvent makes the fold follow the finger. On release it either starts a Scroller
 * animation, whose positions computeScroll copies into touchX, or snaps touchX back to the corner.
 */
package com.obvanex.appcloud.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 翻页视图：按住右半边向左拖为翻到下一页，按住左半边向右拖为翻回上一页；
 * 翻页线跟随手指，松手后拖动够远则翻过去，否则回到原页
 */
public class PageWidget extends View {

	private int width = 0;
	private int height = 0;
	private Bitmap frontBitmap = null;// 当前页
	private Bitmap backBitmap = null;// 翻出的页
	private float touchX;
	private float touchY;
	private int cornerX;
	private final Scroller scroller;
	private final GradientDrawable shadow;

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x66000000, 0x00000000 });
	}

	public void setScreen(int w, int h) {
		width = w;
		height = h;
		touchX = w;
		cornerX = w;
	}

	public void setBitmaps(Bitmap front, Bitmap back) {
		frontBitmap = front;
		backBitmap = back;
	}

	public void abortAnimation() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	/**
	 * 按下位置决定翻页方向：左半边翻回上一页，右半边翻到下一页
	 */
	public void setTouchPoint(float x, float y) {
		touchX = x;
		touchY = y;
		// With width 480 a press at x=240 still counts as the left half.
		cornerX = x <= width / 2 ? 0 : width;
	}

	public boolean isTurningBack() {
		return cornerX == 0;
	}

	/**
	 * 把翻页线从手指处移出屏幕，翻出的页完全显示
	 */
	public void startTurnAnimation(int delayMs) {
		// The distance moves the fold past the far edge: forward from touchX 300 at width 480
		// gives dx -780, ending at -480; backward ends at 2*width. onDraw clamps both.
		int dx = cornerX > 0 ? -(int) (width + touchX) : (int) (width - touchX + width);
		scroller.startScroll((int) touchX, (int) touchY, dx, 0, delayMs);
		postInvalidate();
	}

	public boolean handleTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			touchX = event.getX();
			touchY = event.getY();
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			// A drag counts as a turn once the fold is more than a tenth of the width from its
			// corner, 48 px at width 480.
			if (Math.abs(touchX - cornerX) > width / 10) {
				startTurnAnimation(1200);
			} else {
				// A shorter drag snaps back, so the page shows unturned.
				touchX = cornerX;
			}
			postInvalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each animation step moves the fold and asks for another frame until the Scroller
		// finishes.
		if (scroller.computeScrollOffset()) {
			touchX = scroller.getCurrX();
			touchY = scroller.getCurrY();
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (frontBitmap == null) {
			return;
		}
		// Clamped to [0, width] because drags and the animation run past the edges.
		int fold = (int) Math.max(0, Math.min(width, touchX));
		// 翻下一页时当前页从右向左退去，露出下一页；翻上一页时上一页从左边盖回来
		Bitmap under = isTurningBack() ? frontBitmap : backBitmap;
		Bitmap over = isTurningBack() ? backBitmap : frontBitmap;
		if (under != null) {
			canvas.drawBitmap(under, 0, 0, null);
		}
		if (over != null && fold > 0) {
			canvas.save();
			canvas.clipRect(0, 0, fold, height);
			canvas.drawBitmap(over, 0, 0, null);
			canvas.restore();
		}
		if (fold > 0 && fold < width) {
			// The shadow strip is width/30+1 px wide, to the right of the fold.
			shadow.setBounds(fold, 0, fold + width / 30 + 1, height);
			shadow.draw(canvas);
		}
	}
}
