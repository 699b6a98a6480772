/*
 * Builds a paged footer bar: a horizontal scroll view holding a table of tab buttons, with a row
 * of radio-button page indicators below it. loadItems splits the JSON items into rows whose width
 * is pageCount screen widths, then fillRow creates the buttons. Touch events go to a gesture
 * detector: onScroll drags the bar, and onFling or the release check snaps it to a page through
 * scrollToPage. That method keeps currentPage and the checked indicator in step. Selection is
 * shared through the static selectedIndex and lastIndex, and the same listener is also driven by
 * URLs reported from the browser view.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.callback.OnItemSelectedListener;
import com.obvanex.appcloud.core.model.ItemData;
import com.obvanex.appcloud.core.layout.cache.WebviewCacheNotifier;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;
import com.obvanex.appcloud.util.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 底部栏容器布局，支持横向滑动翻页
 * 
 */
public final class FooterPager extends BaseLayout implements GestureDetector.OnGestureListener {
	private LinearLayout footerLayout;
	/** indicator容器 */
	private RadioGroup indicatorGroup;
	/** 底部栏容器 */
	private HorizontalScrollView scrollView;
	/** 底部栏主内容布局 */
	private TableLayout table;
	/** FooterItem的列表 */
	private List<TabButton> items;
	/** 容器里面最少显示N行 */
	private int minRowItems;
	/** 每行显示最多N个Item */
	private int itemsPerPage;
	/** Item的选中监听器 */
	public OnItemSelectedListener selectionListener;
	/**
	 * Indicator radio ids are this base plus the page index, so page 2 is checked by id 102.
	 */
	private final int indicatorIdBase = 100;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling during a gesture so the release handler does not snap the bar a second time.
	 */
	private boolean flinging;
	private int layoutMode = 0;
	/** 当前页及总页数 */
	private int currentPage, pageCount;
	/**
	 * Static, so the values are shared by every FooterPager and survive a reload of the items;
	 * both hold viewIds, not list positions.
	 */
	public static int selectedIndex = -1,lastIndex=-1;
	public FooterPager(AppcloudActivity activity) {
		super(activity);
		// 创建布局容器
		footerLayout = new LinearLayout(this.activity);
		footerLayout.setId(R.id.bottom);
		LinearLayout.LayoutParams parent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		footerLayout.setOrientation(LinearLayout.VERTICAL);
		footerLayout.setLayoutParams(parent);
		scrollView = new HorizontalScrollView(this.activity);
		scrollView.setId(R.id.footer_container);
		LinearLayout.LayoutParams footerContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		scrollView.setLayoutParams(footerContainer);
		FrameLayout.LayoutParams footerMain = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		table = new TableLayout(this.activity);
		table.setId(R.id.footer_main);
		indicatorGroup = new RadioGroup(this.activity);
		indicatorGroup.setId(R.id.indicator);
		indicatorGroup.setOrientation(RadioGroup.HORIZONTAL);
		RadioGroup.LayoutParams main = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		indicatorGroup.setLayoutParams(main);
		scrollView.addView(table, footerMain);
		footerLayout.addView(scrollView);
		footerLayout.addView(indicatorGroup);
		setContainer(footerLayout);
		table.setStretchAllColumns(true);
		items = new ArrayList<TabButton>();

		itemsPerPage = 5;
		minRowItems = 1;
		gestureDetector = new GestureDetector(this);
		currentPage = 0;
		pageCount = 0;

		// Returning true consumes every touch, so the scroll view never scrolls on its own;
		// dragging happens only through onScroll calling scrollBy.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				flinging = false;
				gestureDetector.onTouchEvent(event);
				// On release with no fling, snap by offset. With screenWidth 1080 on page 0, an
				// offset of 600 reaches the 540 threshold and moves to page 1, while 300 snaps
				// back to page 0.
				if (event != null && event.getAction() == MotionEvent.ACTION_UP && !flinging) {
					int xoffset = scrollView.getScrollX();
					if (xoffset >= currentPage * ScreenUtils.screenWidth + ScreenUtils.screenWidth / 2) {
						scrollToPage(currentPage + 1);
					} else if (xoffset < currentPage * ScreenUtils.screenWidth - ScreenUtils.screenWidth / 2) {
						scrollToPage(currentPage - 1);
					} else {
						scrollToPage(currentPage);
					}
				}
				return true;
			}
		});

		flinging = false;
		selectionListener = new OnItemSelectedListener() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * com.obvanex.appcloud.core.callback.OnItemSelectedListener#onItemSelected
			 * (int)
			 */
			@Override
			public void onItemSelected(int position) {
					// Selecting the tab that is already selected does nothing.
					if(FooterPager.selectedIndex < 0 || FooterPager.selectedIndex != position){
					for (TabButton item : items) {
						if (item.isTabSelected()) {
							item.applySelected(false);
							// The deselected tab's viewId becomes lastIndex. In the same pass, the
							// tab whose viewId equals lastIndex has its ruleHref passed to the
							// schema processor. That can be a tab matching a value left by an
							// earlier call if it comes before the deselected tab.
							lastIndex = item.style.viewId;
						}
						if (!item.isTabSelected() && position == item.style.viewId) {
							FooterPager.selectedIndex = position;
							item.applySelected(true);
						}
						if(lastIndex == item.style.viewId){
							String rulehref =  item.style.ruleHref;
							if(rulehref!=null)
							FooterPager.this.activity.schemaProcessor.handleUrl(rulehref);
						}
					}
				}
			}
		};

		BaseLayout.StringCallback cb = new BaseLayout.StringCallback() {

			@Override
			public void accept(String url, String id) {
				// The browser reports a URL and a parameter name. The first tab whose href carries
				// the same parameter value, compared without case, gets its badge hidden and is
				// selected if it is not already. For example, url "?page=music" with id "page"
				// matches href "?page=MUSIC".
				Map<String, String> vars = UrlUtils.parseParams(url);
				String value = vars.containsKey(id) ? vars.get(id) : null;
				if (value != null && selectionListener != null) {
					List<TabButton> list = items;
					TabButton found = null;
					for (int idx = 0; idx < list.size(); idx++) {
						TabButton item = list.get(idx);
						ItemData style = item.style;
						String pattern = style.href;
						if (pattern != null && pattern.length() > 0) {
							Map<String, String> patvars = UrlUtils.parseParams(pattern);
							if (patvars.containsKey(id) && patvars.get(id).equalsIgnoreCase(value)) {
								found = item;
								break;
							}
						}
					}
					if (found != null) {
						found.hideBadge();
					}
					if (found != null && !found.isTabSelected()) {
						selectionListener.onItemSelected(found.style.viewId);
					}
				}
			}

		};
		this.activity.appLayout.browserView.setListener(cb);
	}

	@Override
	public void applyConfig(JSONObject json) {
		super.applyConfig(json);
		if (json != null) {
			// layoutMode keeps its last value when the key is absent or null. Any value other than
			// 1 or 2 leaves the content layout untouched.
			if (!json.isNull("layout")) {
				layoutMode = JsonUtil.getInt(json, "layout", layoutMode);
			}

			switch (layoutMode) {
			// 叠加层布局
			case 2:
				// Mode 2 aligns the content's bottom with layout_bottom so the footer overlays it;
				// mode 1 places the content above the footer. Passing 0 to addRule clears the
				// opposite rule. The change is posted to the footer's message queue and assumes
				// the content's parent is a RelativeLayout.
				footerLayout.post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
						params.addRule(RelativeLayout.ABOVE, 0);
						params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.layout_bottom);
						contentLayout.setLayoutParams(params);
					}
				});
				break;
			case 1:
				footerLayout.post(new Runnable() {
					public void run() {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
						params.addRule(RelativeLayout.ABOVE, R.id.layout_bottom);
						params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
						contentLayout.setLayoutParams(params);
					}
				});
				break;
			}

			// Rows and columns from the style replace the defaults of 1 row and 5 columns set in
			// the constructor.
			minRowItems = styleInfo.row;
			itemsPerPage = styleInfo.column;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvanex.appcloud.core.layout.BaseLayout#loadItems(org.json.
	 * JSONArray)
	 */
	@Override
	public void loadItems(JSONArray array) {
		if (array == null || array.length() == 0) {
			return;
		}
		// 重置页数，清空旧数据
		currentPage = 0;
		pageCount = 0;
		table.removeAllViews();
		items.clear();
		// 一页最多多少列
		int columnsPerPage = itemsPerPage > array.length() ? array.length() : itemsPerPage;
		// 一页最多多少行
		int rowsPerPage = array.length() / columnsPerPage;
		if (rowsPerPage < minRowItems) {
			rowsPerPage = minRowItems;
		}
		int itemsPerRow = array.length() / (columnsPerPage * rowsPerPage);
		pageCount = (array.length() + columnsPerPage * rowsPerPage - 1) / (columnsPerPage * rowsPerPage);

		int pages = pageCount;
		// 创建indicator
		indicatorGroup.removeAllViews();
		indicatorGroup.clearCheck();
		// A single page shows no indicators, and page 0 starts checked.
		if (pages >= 2) {
			for (int i = 0; i < pages; i++) {
				RadioButton radio = new RadioButton(activity);
				radio.setId(indicatorIdBase + i);
				radio.setButtonDrawable(R.drawable.indicator);
				RadioGroup.LayoutParams rb = new RadioGroup.LayoutParams(ScreenUtils.dpToPx(10), ScreenUtils.dpToPx(10));
				indicatorGroup.addView(radio, rb);
			}
			indicatorGroup.check(indicatorIdBase);
		}
		// 填充每个单元
		int index = 0;
		// With 7 items the remainder is 2. The single row gets 1*5+2=7 buttons, so leftover items
		// are spread over the first rows, at most columnsPerPage extra per row.
		int remainItemCount = array.length() % (columnsPerPage * rowsPerPage);

		for (int i = 0; i < rowsPerPage; i++) {
			int columnCount = itemsPerRow * columnsPerPage;
			if ((remainItemCount - columnsPerPage) >= 0) {
				columnCount += columnsPerPage;
			} else if ((remainItemCount - columnsPerPage) < 0) {
				columnCount += remainItemCount;
			}
			remainItemCount -= columnsPerPage;
			remainItemCount = remainItemCount < 0 ? 0 : remainItemCount;
			fillRow(array, index, columnCount);
			index += columnCount;
		}
		// On the first load only, the tab whose viewId is 0 is selected.
		if (selectedIndex == -1) {
			selectionListener.onItemSelected(0);
		}

		WebviewCacheNotifier.getInstance().init(activity, items);
	}

	/**
	 * 填充一行内容
	 */
	private void fillRow(JSONArray array, int beginIndex, int count) {
		// Buttons are added to both the row and items in array order, all wired to the shared
		// selectionListener.
		if (array == null) {
			return;
		}
		TableRow row = new TableRow(activity);

		for (int i = 0, j = beginIndex; i < count; i++, j++) {

			JSONObject obj = array.optJSONObject(j);
			// The first non-object entry ends the row early; the buttons already made are not
			// added to the table.
			if (obj == null) {
				return;
			}
			TabButton item = new TabButton(activity);
			item.loadStyle(obj);
			item.applyStyle();
			// 设置点击回调函数
			item.setListener(selectionListener);
			// 根据offset进行定位，即添加到指定位置
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			params.topMargin = 0;
			params.bottomMargin = 0;
			params.weight = 1.0f;
			row.addView(item, i, params);
			items.add(item);
		}
		// Each row spans every page, so with stretched columns a page holds one screen width of
		// buttons.
		TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(pageCount * ScreenUtils.screenWidth, TableLayout.LayoutParams.WRAP_CONTENT);
		rowParams.width = pageCount * ScreenUtils.screenWidth;
		rowParams.gravity = Gravity.CENTER_VERTICAL;
		table.addView(row, rowParams);
	}

	/**
	 * Returns the matching tab's viewId rather than its list position, or -1 when no href matches
	 * key.
	 */
	public final int indexOfKey(String key) {
		for (int i = 0; i < items.size(); i++) {
			TabButton item = items.get(i);
			ItemData style = item.style;
			String href = style.href;
			if (href != null && href.length() > 0 && UrlUtils.isSameUrl(key, href)) {
				return style.viewId;
			}
		}
		return -1;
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
		// Flings faster than 300 px/s turn the page; a negative velocity, the finger moving left,
		// goes to the next page. Slower flings snap back to the current page.
		if (Math.abs(velocityX) > 300) {
			if (velocityX < 0) {// 向左
				scrollToPage(currentPage + 1);
			} else {
				scrollToPage(currentPage - 1);
			}
		} else {
			scrollToPage(currentPage);
		}
		flinging = true;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Log.v("footer", "xxx-: scroll,distanceX=" + distanceX + "--xoffset:" + scrollView.getScrollX());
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

	/**
	 * 切换到指定页
	 */
	private void scrollToPage(int pageIndex) {
		// Out-of-range pages are ignored, so flinging past either end leaves the bar where it is.
		// Page n starts at n screen widths.
		if (pageIndex < 0 || pageIndex >= pageCount) {
			return;
		}
		scrollView.scrollTo(ScreenUtils.screenWidth * pageIndex, 0);
		currentPage = pageIndex;
		indicatorGroup.check(indicatorIdBase + currentPage);
	}
}
