/*
 * Shows a horizontally paged grid of TabButtons with a row of radio dots that marks the current
 * page. The constructor nests a TableLayout in a HorizontalScrollView, stacks it above the
 * RadioGroup in shareLayout, and registers shareLayout as the container. applyConfig takes the row
 * and column limits from styleInfo and repositions contentLayout against the bottom bar. loadItems
 * then computes pageCount and splits the JSON items into table rows through addRow. Touches on the
 * scroll view go to a GestureDetector: onScroll drags the content, while a fling or the lifted
 * finger snaps to a page through scrollToPage, which also checks that page's dot.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.callback.ActionCallbacks;
import com.obvanex.appcloud.core.callback.OnItemSelectedListener;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;
import com.obvanex.appcloud.util.Statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PagedGridLayout extends BaseLayout implements GestureDetector.OnGestureListener {
	public static TabButton selectedItem = null;
	private List<TabButton> items;
	private LinearLayout shareLayout;
	private HorizontalScrollView scrollView;
	private TableLayout tableLayout;
	private RadioGroup indicatorGroup;
	/**
	 * Dot ids are the page index plus this base, so check(page + 100) selects that page's dot.
	 */
	private final int indicatorIdBase = 100;
	private int currentPage;
	private int pageCount;
	/**
	 * itemsPerPage is the number of columns per page, and minRowItems is the largest number of
	 * table rows; both default here and are replaced by styleInfo.column and styleInfo.row in
	 * applyConfig.
	 */
	private int itemsPerPage;
	private int minRowItems;
	private int itemWidth;
	/**
	 * Set by onFling during the current touch event so that the ACTION_UP branch does not snap a
	 * second time.
	 */
	private boolean flinging;
	private GestureDetector gestureDetector;
	public OnItemSelectedListener selectionListener;
	public static String shareKey = "share";

	public PagedGridLayout(AppcloudActivity activity) {
		super(activity);
		items = new ArrayList<TabButton>();

		shareLayout = new LinearLayout(activity);
		shareLayout.setId(R.id.share);
		shareLayout.setOrientation(LinearLayout.VERTICAL);
		shareLayout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams proparams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		shareLayout.setLayoutParams(proparams2);

		scrollView = new HorizontalScrollView(activity);
		scrollView.setId(R.id.share_container);
		scrollView.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.FILL_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
		tableLayout = new TableLayout(activity);
		tableLayout.setId(R.id.share_main);
		indicatorGroup = new RadioGroup(activity);
		indicatorGroup.setId(R.id.indicator);
		indicatorGroup.setOrientation(LinearLayout.HORIZONTAL);
		RadioGroup.LayoutParams rgParams = new RadioGroup.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);

		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;

		indicatorGroup.setLayoutParams(rgParams);
		scrollView.addView(tableLayout, params);
		shareLayout.addView(scrollView);
		shareLayout.addView(indicatorGroup);

		setContainer(shareLayout);

		itemsPerPage = 5;
		this.minRowItems = 1;

		gestureDetector = new GestureDetector(this);

		currentPage = 0;
		pageCount = 0;
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The flag is cleared before the detector runs, so only a fling found in this same
				// event suppresses the snap on finger-up.
				flinging = false;
				gestureDetector.onTouchEvent(event);
				if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
					if (flinging)
						return true;
					int xoffset = scrollView.getScrollX();
					// Snapping works in half screens; with screenWidth 1080 and currentPage 1, an
					// offset of 1620 or more moves to page 2, an offset below 540 moves to page 0,
					// and anything in between returns to page 1.
					if (xoffset >= currentPage * ScreenUtils.screenWidth + ScreenUtils.screenWidth / 2)
						scrollToPage(currentPage + 1);
					else if (xoffset < currentPage * ScreenUtils.screenWidth - ScreenUtils.screenWidth / 2)
						scrollToPage(currentPage - 1);
					else {
						scrollToPage(currentPage);
					}
				}
				// Returning true consumes every touch, so the scroll view never scrolls by itself;
				// movement comes only from onScroll's scrollBy and from scrollToPage.
				return true;
			}
		});
		flinging = false;
		this.selectionListener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				Iterator<TabButton> iterator = items.iterator();
				while (iterator.hasNext()) {
					TabButton v;
					// Only tabs whose viewId equals index are touched: an unselected one becomes
					// selected and a selected one becomes deselected.
					if (!((v = iterator.next()).isTabSelected()) && index == v.style.viewId) {
						v.applySelected(true);
					} else if (v.isTabSelected() && index == v.style.viewId) {
						v.applySelected(false);
					}
				}
			}
		};
	}

	private void scrollToPage(int p) {
		// A request outside 0..pageCount-1 returns without scrolling or changing currentPage, so
		// the view stays where it was dragged.
		if (p < 0) {
			return;
		}
		if (p >= pageCount) {
			return;
		}
		// Each page is exactly one screen wide, so page p starts at p * screenWidth.
		scrollView.scrollTo(p * ScreenUtils.screenWidth, 0);
		this.currentPage = p;
		indicatorGroup.check(this.currentPage + this.indicatorIdBase);
	}

	@Override
	public void applyConfig(JSONObject config) {
		super.applyConfig(config);
		if (config != null) {
			if (!config.isNull("layout")) {
				layoutType = JsonUtil.getInt(config, "layout", layoutType);
			}
			// Whatever the layout key held, layoutType ends up 2 when the gallery's single-picture
			// flag is on and 1 otherwise.
			if (activity.apiManager.gallery.isViewSinglePicFlag()) {
				layoutType = 2;
			} else {
				layoutType = 1;
			}
			if (layoutType == 2) {
				// The change is posted to run later on the UI thread. With 2, contentLayout's
				// bottom aligns with layout_bottom; with 1, contentLayout sits above it. The cast
				// needs contentLayout's parent to be a RelativeLayout.
				shareLayout.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_bottom);
						contentLayout.setLayoutParams(params);
					}
				});
			} else if (layoutType == 1) {
				shareLayout.post(new Runnable() {
					@Override
					public void run() {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
						params.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
						contentLayout.setLayoutParams(params);
					}
				});
			}
			// Read after super.applyConfig, so these are the merged row and column values from the
			// config.
			this.minRowItems = styleInfo.row;
			this.itemsPerPage = styleInfo.column;
		}
	}

	/**
	 * Builds one TableRow of up to count tabs starting at start. An entry that is not a JSON
	 * object returns at once, leaving that row unattached to the table.
	 */
	private void addRow(JSONArray items, int start, int count) {
		if (items == null) {
			return;
		}
		TableRow row = new TableRow(activity);

		for (int i = 0; i < count; i++) {
			JSONObject e = items.optJSONObject(start++);
			if (e == null) {
				return;
			}
			final TabButton tab = new TabButton(this.activity);
			tab.loadStyle(e);
			tab.applyStyle();

			tab.setListener(this.selectionListener);
			tab.lock();
			// Tapping a tab hands its href to Statistics.handleJsAction, but only when the href is
			// non-empty.
			tab.actionHandler.addActionCallback(new ActionCallbacks.ActionCallback() {
				@Override
				public void onAction() {
					String url = tab.style.href;
					if (url != null && url.length() != 0) {
						Statistics.handleJsAction(activity, url);
					}
				}
			});
			android.widget.TableRow.LayoutParams params = new android.widget.TableRow.LayoutParams(
					android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			// Equal weights share the row width evenly among the row's tabs.
			params.weight = 1.0f;
			params.topMargin = 0;
			params.bottomMargin = 0;
			row.setGravity(Gravity.CENTER);
			row.addView(tab, i, params);
			this.items.add(tab);
		}

		// Every row is pageCount screens wide, so the table spans all pages; pageCount must
		// already be set, which loadItems does before calling addRow.
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(pageCount * ScreenUtils.screenWidth,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		rowParams.width = pageCount * ScreenUtils.screenWidth;
		rowParams.gravity = Gravity.CENTER_VERTICAL;
		tableLayout.addView(row, rowParams);

	}

	@Override
	public void loadItems(JSONArray items2) {
		// Null or empty input keeps the current tabs and pages.
		if (items2 == null || items2.length() == 0) {
			return;
		}
		items.clear();
		this.currentPage = 0;
		this.pageCount = 0;

		tableLayout.removeAllViews();

		int page_size;

		// page_size is the smaller of itemsPerPage and the item count, and rows_size below is the
		// smaller of minRowItems and count / page_size. With 12 items, 5 columns and 2 rows:
		// page_size is 5, rows_size is 2 and pages hold 10 cells.
		if (itemsPerPage > items2.length()) {
			page_size = items2.length();
		} else {
			page_size = itemsPerPage;
		}
		int page_row = items2.length() / page_size;
		int rows_size;
		if (page_row >= minRowItems) {
			rows_size = minRowItems;
		} else {
			rows_size = page_row;
		}

		itemWidth = ScreenUtils.screenWidth / page_size;
		int noRemainderTimes = items2.length() / (rows_size * page_size);
		// Ceiling division: (12 + 10 - 1) / 10 gives 2 pages; noRemainderTimes above is the floor,
		// 1.
		pageCount = ((items2.length() + rows_size * page_size - 1) / (rows_size * page_size));
		int numPages = pageCount;
		indicatorGroup.removeAllViews();
		indicatorGroup.clearCheck();
		// Dots are created only for two or more pages; with one page the group stays empty.
		if (numPages >= 2)

		{
			for (int i = 0; i < numPages; i++) {
				RadioButton rb = new RadioButton(activity);
				rb.setId(i + this.indicatorIdBase);
				rb.setButtonDrawable(R.drawable.indicator);
				RadioGroup.LayoutParams rparams = new RadioGroup.LayoutParams(ScreenUtils.dpToPx(10),
						ScreenUtils.dpToPx(10));
				indicatorGroup.addView(rb, rparams);
			}
			// Checks the first dot, matching currentPage 0.
			indicatorGroup.check(this.indicatorIdBase);
		}

		// Each row gets noRemainderTimes * page_size items, and the leftover items are handed out
		// up to page_size per row, first rows first. For 12 items, itemCount is 2, so row 0 takes
		// 5 + 2 = 7 items (0..6) and row 1 takes 5 items (7..11).
		int itemCount = items2.length() % (rows_size * page_size);
		int _start_index = 0;
		for (int row = 0; row < rows_size; row++) {
			int curColumn = noRemainderTimes * page_size;
			int rstNew = itemCount - page_size;
			if (rstNew >= 0) {
				curColumn += page_size;
			} else if (rstNew < 0) {
				curColumn += itemCount;
			}
			itemCount = rstNew < 0 ? 0 : rstNew;
			addRow(items2, _start_index, curColumn);

			_start_index += curColumn;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.v("footer", "xxx-: fling:" + velocityX);
		if (e1 == null) {
			Log.v("footer", "xxx-: touch event1 is null:" + velocityX);
		}
		// Swipes faster than 300 px/s change page; a negative, leftward velocity goes to the next
		// page, and a slower fling snaps back to the current one.
		if (Math.abs(velocityX) > 300) {
			if (velocityX < 0)
				scrollToPage(currentPage + 1);
			else
				scrollToPage(currentPage - 1);
		} else {
			scrollToPage(currentPage);
		}
		// Set after snapping so the touch listener's ACTION_UP branch skips its own snap for this
		// event.
		flinging = true;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.v("footer", "xxx-: scroll,distanceX=" + distanceX + "--xoffset:" + scrollView.getScrollX());
		// The content follows the finger by distanceX, because the touch listener stops the scroll
		// view from scrolling itself.
		scrollView.scrollBy((int) distanceX, 0);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
};
