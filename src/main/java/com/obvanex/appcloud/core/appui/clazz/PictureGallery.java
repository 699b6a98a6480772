/*
 * Shows a horizontally scrolling strip of pictures described by a PageStyle, with optional
 * auto-play, dot indicators, pinch or double-tap zoom and script callbacks on selection. The
 * constructor wires an adapter, a gesture detector and listeners. It then builds a main-thread
 * Handler, which is the hub: the auto-play Timer, item selection and outside progress reports only
 * post messages, and the Handler does the UI work. Auto-play moves the strip by reaching Gallery's
 * internal fling runnable through reflection. Zoomed pictures are panned in onScroll and snapped
 * back to the item edges when the finger lifts in onTouchEvent.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.style.PageStyle;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;
import com.obvanex.appcloud.util.UrlUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each picture is an adapter item whose view has an image with id imageview; zoom behaviour only
 * applies when that image is a ZoomImageView.
 */
public class PictureGallery extends Gallery {

	// 静态图轮播图
	public static boolean isPlaying = false;

	/**
	 * The timer and its task are both non-null only while auto-play runs; preview and pausePreview
	 * test them to tell whether it is running.
	 */
	private Timer mAutoPlayTimer;
	private TimerTask mAutoPlayTimerTask;
	/**
	 * Holds AUTO_FRONT or AUTO_BACK; the timer task flips it at the ends of the list and sends it
	 * to the Handler as arg1.
	 */
	private int mPlayDirect;
	private Handler mHandler;
	private LinearLayout layout = null;
	private final int AUTO_BACK = 1;
	private final int AUTO_FRONT = 2;
	private int styleContentLength = 0;
	/**
	 * Dot indexes are picture indexes taken modulo styleContentLength, so they stay inside mDots.
	 */
	private int mDotPosition = 0;
	private int mPreDotPosition = 0;
	private ImageView[] mDots;

	public PageStyle mStyle;
	private GestureDetector mGestureDetector;
	private boolean mZoomEnabled = false;
	private AppcloudActivity mActivity;
	private ZoomImageView mZoomImageView;
	private PictureGallery mPictureGallery;
	private PictureGalleryAdapter mGalleryAdapter;
	/**
	 * Reflected startUsingDistance(int) method and the Gallery fling runnable it is called on;
	 * both stay null if the lookup fails.
	 */
	private Method mFlingMethod;
	private Object mFlingObj;
	/**
	 * map[id, percent100] 存储所有图片预加载的百分比
	 */
	private Map<Object, Integer> mMapLoadPercent = null;

	public PictureGallery(Context context, PageStyle style) {
		super(context);
		this.mStyle = style;

		mPictureGallery = this;

		mActivity = (AppcloudActivity) context;

		this.setStaticTransformationsEnabled(true);
		// The load-percent map exists only outside single-picture mode, and its initial capacity
		// is the number of content entries.
		if (!mActivity.apiManager.gallery.isViewSinglePicFlag()) {
			mMapLoadPercent = new HashMap<Object, Integer>(
					this.getStyleContentLength());
		}

		mGalleryAdapter = new PictureGalleryAdapter(mActivity);
		this.setAdapter(mGalleryAdapter);

		mGestureDetector = new GestureDetector(mActivity,
				new GalleryGestureListener());

		// initGalleryStyle must run before addListener, because it sets mZoomEnabled, which
		// decides whether the pinch listener is installed. It runs before the Handler exists, so
		// stop() checks mHandler for null.
		initGalleryStyle();
		addListener();

		initAutoPlayGallery();

		// 通过反射取得Gallery内部的惯性滚动对象，用于自动轮播时滚动
		try {
			// Reads Gallery's private mFlingRunnable so that fling(int) can scroll a set distance.
			// If the field or method is missing, the error is only logged and fling later logs an
			// error instead of moving.
			Field f = this.getClass().getSuperclass()
					.getDeclaredField("mFlingRunnable");
			mFlingMethod = f.getType().getMethod("startUsingDistance",
					new Class[] { Integer.TYPE });
			f.setAccessible(true);
			mFlingObj = f.get(this);
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
		}

		mPicNetHelper = new NetTipController(mActivity, mPictureGallery);

		if (mStyle.visible) {
			mPicMaskingHelper = new PicMaskingController(mActivity);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Without a zoomable selected image, this behaves like a plain Gallery scroll.
		View view = getSelectedView() == null ? null : getSelectedView().findViewById(R.id.imageview);
		if (view == null || !(view instanceof ZoomImageView)) {
			callSuperScroll(e1, e2, distanceX, distanceY);
			return false;
		}

		// 滑动距离超过四分之一宽度时记录翻页方向
		float xDistance = calXdistance(e1, e2);
		// With a 400 px item, a drag of more than 100 px records a page change in kEvent. The
		// change is applied once on ACTION_UP, not during the drag.
		float screenDistance = mGalleryAdapter.getItemWidth() / 4f;
		if (isScrollingLeft(e1, e2) && xDistance > screenDistance) {
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else if (!isScrollingLeft(e1, e2) && xDistance > screenDistance) {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}

		mZoomImageView = (ZoomImageView) view;
		mZoomImageView.getImageMatrix().getValues(matrixValues);

		float scaledWidth = mZoomImageView.getScale()
				* mZoomImageView.getBitmapWidth();
		float scaledHeight = mZoomImageView.getScale()
				* mZoomImageView.getBitmapHeight();

		// 图片未超出显示区域时直接滚动Gallery
		if (((int) scaledWidth) <= mGalleryAdapter.getItemWidth()
				&& ((int) scaledHeight) <= mGalleryAdapter.getItemHeight()) {
			callSuperScroll(e1, e2, distanceX, distanceY);
			return false;
		}

		// ltX and rbX are the scaled image's left and right edges in item coordinates, taken from
		// the image matrix translation.
		float ltX = matrixValues[Matrix.MTRANS_X];
		float rbX = ltX + scaledWidth;

		Rect rfr = new Rect();
		mZoomImageView.getGlobalVisibleRect(rfr);

		// A positive distanceX means the finger moves left. The image is panned while its right
		// edge still reaches the item's right side; once that edge is exposed, the Gallery scrolls
		// to the next item instead.
		if (distanceX > 0) {
			// view左
			// 左侧移动
			if (rfr.left <= 0 && !(rbX < mGalleryAdapter.getItemWidth())) {
				mZoomImageView.panBy(-distanceX, -distanceY);
			} else {
				callSuperScroll(e1, e2, distanceX, distanceY);
			}
		} else if (distanceX < 0) {
			// view右
			// 右侧移动
			if (rfr.right >= mGalleryAdapter.getItemWidth() && !(ltX > 0)) {
				mZoomImageView.panBy(-distanceX, -distanceY);
			} else {
				callSuperScroll(e1, e2, distanceX, distanceY);
			}
		}

		return false;
	}

	/**
	 * Any exception thrown by Gallery's own scroll is swallowed, so a failed scroll never ends
	 * touch handling.
	 */
	private void callSuperScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		try {
			super.onScroll(e1, e2, distanceX, distanceY);
		} catch (Exception ex) {

		}
	}

	private static String toJsArgument(String value) {
		if (value == null) {
			return "null";
		}
		try {
			new BigDecimal(value);
			return value;
		} catch (NumberFormatException e) {
			return JSONObject.quote(value).replace("%", "\\u0025");
		}
	}

	private float calXdistance(MotionEvent e1, MotionEvent e2) {
		float x1 = e1.getX();
		float x2 = e2.getX();
		return Math.abs(x2 - x1);
	}

	private void addListener() {
		// Installed only when zoom was enabled by the style. It returns false, so the Gallery
		// still receives every event.
		if (mZoomEnabled) {
			this.setOnTouchListener(new OnTouchListener() {
				float pinchStartDistance;
				float pinchStartZoom;

				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					View view = getSelectedView() == null ? null : getSelectedView().findViewById(R.id.imageview);
					if (view != null && view instanceof ZoomImageView) {
						mZoomImageView = (ZoomImageView) view;

						// 双指缩放图片
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							pinchStartDistance = 0.0f;
							pinchStartZoom = mZoomImageView.getScale();
						}
						if ((event.getAction() == MotionEvent.ACTION_MOVE)
								&& (event.getPointerCount() == 2)) {
							float dx = event.getX(0) - event.getX(1);
							float dy = event.getY(0) - event.getY(1);
							float pinchDistance = (float) Math.sqrt((dx * dx)
									+ (dy * dy));
							if (pinchStartDistance == 0.0f) {
								pinchStartDistance = pinchDistance;
							} else {
								float zoom = pinchDistance
										/ pinchStartDistance;
								float newZoom = pinchStartZoom * zoom;
								// dx + x1 equals the first pointer's x, and likewise for y, so
								// zooming centres on the first finger.
								mZoomImageView.zoomTo(newZoom,
										dx + event.getX(1), dy + event.getY(1));
							}
						}
					}

					return false;
				}
			});
		}

		this.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public final void onItemSelected(AdapterView<?> parent,
					final View selectedView, final int position, long id) {

				// Every selection posts its work through the Handler. The steps queue in order:
				// start the animation, move the dot, post the select message, update the caption.
				mHandler.sendEmptyMessage(MSG_WHAT_ANIM);

				// In single-picture mode the title bar shows a position such as "2/10".
				if (mActivity.apiManager.gallery.isViewSinglePicFlag()) {
					setHeaderChild();
				}

				if (mStyle.visibleNav) {
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_WHAT_DOT;
					msg.arg1 = position;
					mHandler.sendMessage(msg);
				}

				Message msg = mHandler.obtainMessage();
				msg.what = MSG_WHAT_SELECT;
				mHandler.sendMessage(msg);

				// 说明框连动
				if (mPicMaskingHelper != null) {
					mHandler.post(new Runnable() {
						public void run() {
							mPicMaskingHelper
									.updateFragment((JSONObject) selectedView
											.getTag());
						}
					});
				}

				// The selected view's tag is the item's JSON. Its infos.cid, or "0" when absent,
				// is passed to the configured script function, quoted or left bare by
				// toJsArgument.
				JSONObject jsonObj = (JSONObject) PictureGallery.this
						.getSelectedView().getTag();

				if (null != jsonObj
						&& UrlUtils.isNotEmpty(mStyle.onSelectedJsFunName)) {
					String result = JsonUtil.getString(
							JsonUtil.getChildJSONObject(jsonObj, "infos"),
							"cid", "0");
					mActivity.schemaProcessor.dispatch("javascript:"
							+ mStyle.onSelectedJsFunName + "("
							+ toJsArgument(result) + ")", "");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	private void setHeaderChild() {

		RelativeLayout titleBar = (RelativeLayout) mActivity
				.findViewById(R.id.top);
		TabButton tabBtn = null;
		try {
			// Looks for the title button with view id 3 inside the top bar; a missing or wrongly
			// typed view leaves tabBtn null, so nothing is updated.
			tabBtn = (TabButton) titleBar.findViewById(3);
		} catch (Exception ex) {

		}
		if (tabBtn != null) {
			tabBtn.setText(getViewPicTitle());
			tabBtn.requestLayout();
		}
	}

	/**
	 * Returns -1 when the adapter has no data, which getViewPicTitle shows as "未知".
	 */
	public int getTotalCount() {
		return mGalleryAdapter.data != null ? mGalleryAdapter.data.length()
				: -1;
	}

	/**
	 * Position 2 of 5 loaded items reads "3/5"; a negative position or a count of zero or less is
	 * shown as "未知".
	 */
	public String getViewPicTitle() {
		return (mPictureGallery.getRealSelectedItemPosition() < 0 ? "未知"
				: Integer.toString(mPictureGallery
						.getRealSelectedItemPosition() + 1))
				+ "/"
				+ (this.getTotalCount() <= 0 ? "未知" : Integer
						.toString(this.getTotalCount()));
	}

	/**
	 * The cached styleContentLength is only updated when content exists; with null content this
	 * returns 0 and leaves the cache alone.
	 */
	public int getStyleContentLength() {
		int length;
		if (mStyle.content == null) {
			length = 0;
		} else {
			length = mStyle.content.length();
			styleContentLength = length;
		}
		return length;
	}

	/**
	 * Inflates a new indicator layout on every call and clears mDots when replacing an older one,
	 * so each dot belongs to the current layout. It returns null when navigation is hidden or
	 * there is no content.
	 */
	public LinearLayout showGalleryViewPage() {
		if (!mStyle.visibleNav) {
			return null;
		} else {
			getStyleContentLength();
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			if (layout == null) {
				layout = (LinearLayout) inflater.inflate(R.layout.gallerypager,
						null);
			} else {
				layout.removeAllViews();
				layout = null;
				layout = (LinearLayout) inflater.inflate(R.layout.gallerypager,
						null);
				mDots = null;

			}
			LinearLayout dotlayout = (LinearLayout) layout
					.findViewById(R.id.gallery_lin);
			if (styleContentLength <= 0) {
				layout.removeAllViews();
				layout = null;
				return null;
			}
			if (mDots == null) {
				mDots = new ImageView[styleContentLength];
				for (int i = 0; i < styleContentLength; i++) {
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					l.setMargins(10, 0, 10, 0);

					if (mDots[i] == null) {
						mDots[i] = new ImageView(mActivity);
						mDots[i].setLayoutParams(l);
					}
					mDots[i].setBackgroundResource(R.drawable.small_point);
					dotlayout.addView(mDots[i], new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
				}
				// The first dot starts highlighted, matching mPreDotPosition's initial value of 0.
				mDots[0].setBackgroundResource(R.drawable.big_point);
			}

			return layout;
		}
	}

	/**
	 * 初始化GalleryStyle
	 */
	public void initGalleryStyle() {

		int visible = mStyle.visible ? View.VISIBLE : View.GONE;

		this.mPictureGallery.setVisibility(visible);

		this.setSelection(mStyle.selection);

		// A width or height of zero or less falls back to the measured size of the activity's
		// middle layout.
		if (mStyle.imageHeight <= 0) {
			mStyle.imageHeight = mActivity.appLayout.middleMiddleLayout
					.getMeasuredHeight();
		}
		if (mStyle.imageWidth <= 0) {
			mStyle.imageWidth = mActivity.appLayout.middleMiddleLayout
					.getMeasuredWidth();
		}
		this.mGalleryAdapter.setItemSize(mStyle.imageWidth, mStyle.imageHeight);
		ScaleType type = ScaleType.FIT_CENTER;
		// "FILL" maps to FIT_XY and "CENTER_CROP" to CENTER_CROP, ignoring case; any other value
		// keeps FIT_CENTER.
		if (mStyle.scaleType.equalsIgnoreCase("FILL")) {
			type = ScaleType.FIT_XY;
		} else if (mStyle.scaleType.equalsIgnoreCase("CENTER_CROP")) {
			type = ScaleType.CENTER_CROP;
		}
		mGalleryAdapter.setScaleType(type);
		mGalleryAdapter.setData(mStyle.content);

		if (mStyle.enableMultiTouch) {
			mZoomEnabled = mStyle.enableMultiTouch;
			// Zoom replaces the chosen scale type with MATRIX, because panning and zooming work by
			// changing the image matrix.
			mGalleryAdapter.setScaleType(ScaleType.MATRIX);
		}

		// 是否自动播放
		if (mStyle.visible && (mStyle.autoPlayPeriod > 0)
				&& mAutoPlayTimer == null && !mActivity.apiManager.gallery.isViewSinglePicFlag()) {
			int intervalMillis = mStyle.autoPlayPeriod;
			startAutoPlay(intervalMillis);
		} else {
			stop();
		}

		this.setSpacing((int) (5 * ScreenUtils.density));
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		mPictureGallery.setFadingEdgeLength(0);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		this.setLayoutParams(param);
	}

	/**
	 * The task runs on the Timer thread, so it only decides a direction and posts MSG_WHAT_FLY.
	 * The fling itself happens on the Handler's thread.
	 */
	private void startAutoPlay(int intervalMillis) {
		// 设置轮播图切换时动画时间为1秒
		mPictureGallery.setAnimationDuration(1000);
		stop();
		setIsAutoPlaying(true);
		mAutoPlayTimer = new Timer();
		mAutoPlayTimerTask = new TimerTask() {
			// The item count is captured once, when the task is created. With 4 items, play goes
			// 0,1,2,3, then reverses at index 3 back down to 0, and repeats.
			int itemCount = mPictureGallery.getCount();
			@Override
			public final void run() {
				if (mPictureGallery.getSelectedItemPosition() == 0) {
					mPlayDirect = AUTO_FRONT;
				}
				if (itemCount - 1 == mPictureGallery
						.getSelectedItemPosition()) {
					mPlayDirect = AUTO_BACK;
				}
				// 通知Handler切换轮播图
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_WHAT_FLY;
				msg.arg1 = mPlayDirect;
				mHandler.sendMessage(msg);
			}
		};
		mAutoPlayTimer.schedule(mAutoPlayTimerTask, intervalMillis,
				intervalMillis);
	}

	private void stopAutoPlay() {
		stop();
	}

	/**
	 * Besides the timer, this cancels the adapter's pending work and drops every queued Handler
	 * message, including selection and progress messages. It also clears the static isPlaying
	 * flag.
	 */
	public void stop() {
		setIsAutoPlaying(false);
		if (mAutoPlayTimer != null) {
			mAutoPlayTimer.cancel();
			mAutoPlayTimer = null;
		}
		if (mAutoPlayTimerTask != null) {
			mAutoPlayTimerTask.cancel();
			mAutoPlayTimerTask = null;
		}
		if (mGalleryAdapter != null) {
			mGalleryAdapter.cancelAll();
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	public void setIsAutoPlaying(boolean autoPlay) {
		// isPlaying is static, so every gallery instance shares this flag.
		isPlaying = autoPlay;
	}

	public boolean getisPlaying() {
		return isPlaying;
	}

	/**
	 * Acts as a toggle: it starts auto-play only when none is running and the gallery is visible
	 * with a positive period, and otherwise stops it.
	 */
	public void preview() {
		if (this.mAutoPlayTimer == null && this.mAutoPlayTimerTask == null
				&& mStyle.autoPlayPeriod > 0
				&& mPictureGallery.getVisibility() == View.VISIBLE) {
			startAutoPlay(mStyle.autoPlayPeriod);
		} else {
			stopAutoPlay();
		}
	}

	public void pausePreview() {
		if (mAutoPlayTimer != null && mAutoPlayTimerTask != null) {
			stopAutoPlay();
		}
	}

	/**
	 * 改变上下文菜单状态
	 */
	public void changeContextMenuDisplay() {
		// Both bars count as visible if either one is, so a toggle from a mixed state hides both.
		this.setContextMenuVisbility(!this.isContextMenuVisble());
	}

	/**
	 * 设置上下文菜单的可见行
	 * 
	 * @param visible
	 */
	public void setContextMenuVisbility(boolean visible) {
		if (visible) {
			mActivity.appLayout.topLayout.setVisibility(View.VISIBLE);
			mActivity.appLayout.bottomLayout.setVisibility(View.VISIBLE);
		} else {
			mActivity.appLayout.topLayout.setVisibility(View.GONE);
			mActivity.appLayout.bottomLayout.setVisibility(View.GONE);
		}
	}

	private boolean isContextMenuVisble() {
		return mActivity.appLayout.topLayout.getVisibility() == View.VISIBLE
				|| mActivity.appLayout.bottomLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Replaces Gallery's momentum fling with a single-step move through onKeyDown and always
	 * consumes the event. A rightward swipe on the first item opens the side menu if it is closed.
	 * A swipe in either direction closes the menu if it is open, instead of paging.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (isScrollingLeft(e1, e2)) {
			if (mPictureGallery.getSelectedItemPosition() == 0
					&& !mActivity.apiManager.sideMenu.isSlideMenuOut()) {
				mActivity.apiManager.sideMenu
						.showOrHideSidebar();
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
		} else {
			if (mActivity.apiManager.sideMenu.isSlideMenuOut()) {
				mActivity.apiManager.sideMenu
						.showOrHideSidebar();
			} else {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		}
		return true;
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger ends to the right of where it started.
		return e2.getX() > e1.getX();
	}

	public int getRealSelectedItemPosition() {
		PictureGalleryAdapter adapter = (PictureGalleryAdapter) getAdapter();
		final int adapterCount = adapter.getCount();

		// Reduces the Gallery position modulo the item count, so 7 with 5 items gives 2; an empty
		// adapter gives -1.
		int position = adapterCount == 0 ? -1 : super
				.getSelectedItemPosition()
				% adapterCount;

		return position;
	}

	@Override
	public int getSelectedItemPosition() {

		return super.getSelectedItemPosition();
	}

	public void fling(int velicity) {
		try {
			// Calls startUsingDistance with a distance in pixels. A negative value moves forward
			// one item width, as the Handler's MSG_WHAT_FLY branch uses it.
			mFlingMethod.invoke(mFlingObj, velicity);
		} catch (Exception e) {
			Log.e(TAG, "mFlingMethod error");
		}
	}

	private NetTipController mPicNetHelper;
	private PicMaskingController mPicMaskingHelper;

	public void removeNetError() {
		mPicNetHelper.hideNetTip();
	}

	public void showNetError() {
		mPicNetHelper.showNetTip();
	}

	public boolean isNetErrorShowing() {
		return mPicNetHelper.isNetTipShowing();
	}

	@Override
	public Handler getHandler() {
		// Returns the gallery's message Handler instead of the View's own, so MSG_WHAT_* messages
		// sent through it reach handleMessage.
		return mHandler;
	}

	public Map<Object, Integer> getMapLoadPercent() {
		return mMapLoadPercent;
	}

	/**
	 * 手势放大和缩小类
	 */
	private final class GalleryGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			// With zoom enabled, a single tap toggles the caption fragment and the top and bottom
			// bars.
			if (mZoomEnabled) {
				if (mPicMaskingHelper != null) {
					mHandler.post(new Runnable() {
						public void run() {
							mPicMaskingHelper
									.toggleFragment(getSelectedView() == null ? null
											: (JSONObject) getSelectedView().getTag());
						}
					});
				}
				changeContextMenuDisplay();
			}

			JSONObject obj = getSelectedView() == null ? null : (JSONObject) PictureGallery.this
					.getSelectedView().getTag();
			if (obj != null) {
				String href = JsonUtil.getString(obj, "href", null);
				String target = JsonUtil.getString(obj, "target", null);
				// The item's href is dispatched with its target only when it is non-blank and not
				// the literal text "null".
				if (href != null && href.trim().length() > 0
						&& !href.trim().equalsIgnoreCase("null")) {
					mActivity.schemaProcessor.dispatch(href, target);
				}
			}

			return true;
		}

		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			if (!mZoomEnabled) {
				return false;
			}

			View view = getSelectedView() == null ? null : getSelectedView().findViewById(R.id.imageview);
			if (view instanceof ZoomImageView) {
				ZoomImageView imageView = (ZoomImageView) view;
				// Double tap switches between minimum and maximum scale: any scale above minimum
				// returns to minimum.
				if (imageView.getScale() > imageView.getMinScale()) {
					imageView.zoomToCenter(imageView.getMinScale());
				} else {
					imageView.zoomToCenter(imageView.getMaxScale());
				}
			}

			return true;
		}
	}

	public static final int KEY_INVALID = -1;
	private static final String TAG = "PictureGallery";

	int kEvent = KEY_INVALID;
	/**
	 * Scratch array reused by onScroll for the nine image-matrix values.
	 */
	float[] matrixValues = new float[9];

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			View view = getSelectedView() == null ? null : getSelectedView().findViewById(R.id.imageview);
			if (view instanceof ZoomImageView) {

				// Applies the page change recorded by onScroll once per gesture, then clears it.
				if (kEvent != KEY_INVALID) {
					onKeyDown(kEvent, null);
					kEvent = KEY_INVALID;
				}
				mZoomImageView = (ZoomImageView) view;

				float scaledWidth = mZoomImageView.getScale()
						* mZoomImageView.getBitmapWidth();
				float scaledHeight = mZoomImageView.getScale()
						* mZoomImageView.getBitmapHeight();

				if (((int) scaledWidth) > mGalleryAdapter.getItemWidth()
						|| ((int) scaledHeight) > mGalleryAdapter.getItemHeight()) {
					float[] values = new float[9];
					mZoomImageView.getImageMatrix().getValues(values);

					// 垂直回弹
					float ltY = values[Matrix.MTRANS_Y];
					float rbY = ltY + scaledHeight;

					// Snaps the image back when a gap opens at an edge. With an 800 px item, ltY
					// -300 and a scaled height of 1000, rbY is 700, so it flings down by 100. The
					// horizontal checks below work the same way.
					if (ltY < 0 && rbY < mGalleryAdapter.getItemHeight()) {
						mZoomImageView.flingY(mGalleryAdapter.getItemHeight() - rbY); // 向下滚动
					}

					if (ltY > 0 && rbY > mGalleryAdapter.getItemHeight()) {
						mZoomImageView.flingY(-ltY); // 向上滚动
					}

					// 横向回弹
					float ltX = values[Matrix.MTRANS_X];
					float rbX = ltX + scaledWidth;
					if (ltX < 0 && rbX < mGalleryAdapter.getItemWidth()) {
						mZoomImageView.flingX(mGalleryAdapter.getItemWidth() - rbX); // 向右滚动
					}

					if (ltX > 0 && rbX > mGalleryAdapter.getItemWidth()) {
						mZoomImageView.flingX(-ltX); // 向左滚动
					}
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Hides the network tip and removes the caption fragment if captions exist; auto-play is left
	 * running.
	 */
	public void clear() {
		this.removeNetError();

		if (mPicMaskingHelper != null) {
			mPicMaskingHelper.removeFragment();
		}
	}

	public static final int MSG_WHAT_FLY = 10;
	public static final int MSG_WHAT_DOT = 11;
	public static final int MSG_WHAT_SELECT = 12;
	public static final int MSG_WHAT_ANIM = 13;
	public static final int MSG_WHAT_PROGRESS = 14;

	/**
	 * 初始化处理轮播切换、指示点、动画和加载进度消息的Handler
	 */
	private void initAutoPlayGallery() {
		mPlayDirect = AUTO_FRONT;

		mHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_WHAT_FLY:
					// Forward is minus one image width, back is plus one. The fling is skipped
					// until the adapter reports that it has loaded.
					int velocity = -mStyle.imageWidth;
					if (msg.arg1 == AUTO_FRONT) {
						velocity = -mStyle.imageWidth;
					}
					if (msg.arg1 == AUTO_BACK) {
						velocity = mStyle.imageWidth;
					}
					if (mGalleryAdapter.isLoaded()) {
						PictureGallery.this.fling(velocity);
					}
					break;
				case MSG_WHAT_DOT:
					int position = msg.arg1;
					// Highlights the new dot and resets the previous one unless they are the same
					// dot.
					mDotPosition = position % styleContentLength;
					if (mDotPosition > styleContentLength) {
						mDotPosition = 0;
					}
					mDots[mDotPosition].setBackgroundResource(R.drawable.big_point);
					if (mDotPosition != mPreDotPosition) {
						mDots[mPreDotPosition].setBackgroundResource(R.drawable.small_point);
					}
					mPreDotPosition = mDotPosition;

					break;
				case MSG_WHAT_ANIM:
					View view = PictureGallery.this.getSelectedView();
					// Starts animated drawables only once their item is selected.
					ImageView imgView = (ImageView) view
							.findViewById(R.id.imageview);
					if ((imgView).getDrawable() instanceof AnimationDrawable) {
						AnimationDrawable ad = (AnimationDrawable) imgView
								.getDrawable();
						ad.start();
					}
					break;
				case MSG_WHAT_PROGRESS:
					Object id = msg.obj;
					int percent = msg.arg1;

					// Stores the percent keyed by msg.obj. The item is redrawn only when that key
					// equals the selected view's tag. This branch relies on mMapLoadPercent, which
					// exists only outside single-picture mode.
					mMapLoadPercent.put(id, percent);

					if (PictureGallery.this.getSelectedView().getTag()
							.equals(id)) {
						mGalleryAdapter.refreshCurrentItem();
					}
					
					break;
				default:
					break;
				}
			}
		};
	}
}
