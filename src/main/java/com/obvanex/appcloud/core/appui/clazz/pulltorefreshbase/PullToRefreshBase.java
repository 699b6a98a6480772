/*
 * Lays out a header label, a content view made by the subclass and a footer label in a vertical
 * column, each label headerHeight tall, with negative top and bottom padding so that only the
 * content shows at rest. A drag starts only when the vertical move passes the touch slop and is
 * larger than the horizontal move, that direction is allowed by mode, and the subclass reports its
 * content at the top or bottom. pullEvent then scrolls the whole layout by half the finger travel.
 * The state goes from PULL_TO_REFRESH to RELEASE_TO_REFRESH past headerHeight, release there
 * enters REFRESHING and calls the listener, and onRefreshComplete brings it back to rest. While
 * REFRESHING, all touches are ignored.
 */
package com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可下拉刷新、上拉加载更多的容器：头部与底部提示条藏在内容上下，拖动时露出，
 * 拉过提示条高度后松手即刷新
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 下拉刷新 */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	/** 上拉加载更多 */
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	/**
	 * Bitwise OR of the two modes, so the mask tests in checkDragStart accept either direction.
	 */
	public static final int MODE_BOTH = 0x3;

	/**
	 * States of one pull cycle; touch handling runs only outside REFRESHING.
	 */
	static final int PULL_TO_REFRESH = 0x0;
	static final int RELEASE_TO_REFRESH = 0x1;
	static final int REFRESHING = 0x2;

	/**
	 * Divisor from finger travel to scroll distance: a 300 px drag scrolls the layout 150 px.
	 */
	static final float FRICTION = 2.0f;

	public interface OnRefreshListener {
		void onRefresh(int refreshViewState);
	}

	protected T refreshableView;
	private final TextView headerView;
	private final TextView footerView;
	/**
	 * Label height in px, 60 dp times density, and also the scroll past which release refreshes.
	 * At density 2 it is 120 px, so the finger must travel more than 240 px.
	 */
	private final int headerHeight;
	private final int touchSlop;

	/**
	 * Allowed drag directions as a bit mask; currentMode records the direction of the current or
	 * last drag.
	 */
	private int mode = MODE_PULL_DOWN_TO_REFRESH;
	private int currentMode = MODE_PULL_DOWN_TO_REFRESH;
	private int state = PULL_TO_REFRESH;
	private boolean pullToRefreshEnabled = true;
	private boolean isBeingDragged = false;
	/**
	 * The down position is kept in all three values. lastMotionY is updated only once a drag is
	 * running, so checkDragStart always measures from the down point.
	 */
	private float initialMotionY, lastMotionX, lastMotionY;

	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		addView(headerView, new LayoutParams(LayoutParams.FILL_PARENT, headerHeight));

		// Runs inside this constructor, before any field initialisers of the subclass have run, so
		// the subclass must not rely on its own fields here.
		refreshableView = createRefreshableView(context);
		// Height 0 with weight 1 makes the content take all the space the two labels leave.
		addView(refreshableView, new LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));

		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		addView(footerView, new LayoutParams(LayoutParams.FILL_PARENT, headerHeight));

		// 提示条藏在可见区域之外
		setPadding(0, -headerHeight, 0, -headerHeight);
		resetLabels();
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * @return 本次拉动的方向：1 下拉刷新，2 上拉加载更多
	 */
	public final int getCurrentMode() {
		return currentMode;
	}

	/**
	 * @param mode 1 下拉，2 上拉，3 两者
	 */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setPullToRefreshEnabled(boolean enable) {
		pullToRefreshEnabled = enable;
	}

	public final boolean isRefreshing() {
		return state == REFRESHING;
	}

	/**
	 * 进入刷新状态，刷新中不再响应拉动
	 * 
	 * @param doScroll 是否露出头部提示条
	 */
	public final void setRefreshing(boolean doScroll) {
		// Calls made while already refreshing are ignored. The direction is forced to pull-down so
		// that doScroll reveals the header.
		if (!isRefreshing()) {
			currentMode = MODE_PULL_DOWN_TO_REFRESH;
			setRefreshingInternal(doScroll);
		}
	}

	/**
	 * 刷新结束，收起提示条
	 */
	public final void onRefreshComplete() {
		// Does nothing at rest. From RELEASE_TO_REFRESH or REFRESHING it restores the labels and
		// scrolls back to 0, hiding both labels again.
		if (state != PULL_TO_REFRESH) {
			state = PULL_TO_REFRESH;
			isBeingDragged = false;
			resetLabels();
			scrollTo(0, 0);
		}
	}

	private void setRefreshingInternal(boolean doScroll) {
		state = REFRESHING;
		headerView.setText("正在刷新...");
		footerView.setText("正在加载...");
		if (doScroll) {
			// Scrolls by one full label height: positive y reveals the footer below the content,
			// negative y reveals the header above it.
			scrollTo(0, currentMode == MODE_PULL_UP_TO_REFRESH ? headerHeight : -headerHeight);
		}
	}

	private void resetLabels() {
		headerView.setText("下拉刷新");
		footerView.setText("上拉加载更多");
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled or refreshing, nothing is intercepted, so children get every touch.
		if (!pullToRefreshEnabled || isRefreshing()) {
			return false;
		}
		final int action = event.getAction();
		// Up or cancel ends any drag without taking the event.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			isBeingDragged = false;
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			onDown(event);
		} else if (action == MotionEvent.ACTION_MOVE && !isBeingDragged) {
			checkDragStart(event);
		}
		// Once this returns true, the framework sends the rest of the gesture to onTouchEvent.
		return isBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (!pullToRefreshEnabled || isRefreshing()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			// Claiming DOWN keeps the rest of the gesture coming here when no child took it.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!isBeingDragged) {
				checkDragStart(event);
			}
			if (isBeingDragged) {
				lastMotionY = event.getY();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (isBeingDragged) {
				isBeingDragged = false;
				// If released past the threshold, the view enters REFRESHING, keeps the label in
				// view and passes the state value REFRESHING (2) to the listener. Otherwise it
				// scrolls back to 0.
				if (state == RELEASE_TO_REFRESH) {
					setRefreshingInternal(true);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh(state);
					}
				} else {
					scrollTo(0, 0);
				}
				return true;
			}
			break;
		}
		return false;
	}

	private void onDown(MotionEvent event) {
		// Baseline for both slop checks and the pull distance.
		initialMotionY = lastMotionY = event.getY();
		lastMotionX = event.getX();
		isBeingDragged = false;
	}

	// 竖向拉动超过触摸阈值，且内容已在顶部（下拉）或底部（上拉）时开始拖动
	private void checkDragStart(MotionEvent event) {
		final float dy = event.getY() - lastMotionY;
		final float dx = Math.abs(event.getX() - lastMotionX);
		// Example: with touchSlop 16, a move of dy +20 and dx 5 passes. If pull-down is allowed
		// and the content is at the top, a down drag starts. Pull-down is checked before pull-up.
		if (Math.abs(dy) > touchSlop && Math.abs(dy) > dx) {
			if ((mode & MODE_PULL_DOWN_TO_REFRESH) != 0 && dy > 0 && isReadyForPullDown()) {
				currentMode = MODE_PULL_DOWN_TO_REFRESH;
				isBeingDragged = true;
			} else if ((mode & MODE_PULL_UP_TO_REFRESH) != 0 && dy < 0 && isReadyForPullUp()) {
				currentMode = MODE_PULL_UP_TO_REFRESH;
				isBeingDragged = true;
			}
		}
	}

	// 按拉动距离移动提示条，并在超过提示条高度时提示松手刷新
	private void pullEvent() {
		// pulled is positive when the finger moved up. Pull-up clamps it to at least 0 and
		// pull-down to at most 0, so dragging back past the start holds the scroll at 0 instead of
		// showing the other label. Example: a 300 px down drag gives pulled -300 and newHeight
		// -150.
		final float pulled = initialMotionY - lastMotionY;
		final int newHeight = currentMode == MODE_PULL_UP_TO_REFRESH ? Math.round(Math.max(pulled, 0) / FRICTION)
				: Math.round(Math.min(pulled, 0) / FRICTION);
		scrollTo(0, newHeight);
		// With headerHeight 120, newHeight -150 (abs 150 > 120) switches to RELEASE_TO_REFRESH.
		// Moving back to -100 returns to PULL_TO_REFRESH and the normal labels.
		if (state == PULL_TO_REFRESH && Math.abs(newHeight) > headerHeight) {
			state = RELEASE_TO_REFRESH;
			headerView.setText("松开刷新");
			footerView.setText("松开加载更多");
		} else if (state == RELEASE_TO_REFRESH && Math.abs(newHeight) <= headerHeight) {
			state = PULL_TO_REFRESH;
			resetLabels();
		}
	}
}
