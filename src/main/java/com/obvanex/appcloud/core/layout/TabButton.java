/*
 * Implements one tab-bar button as a frame that stacks a centered label Button under a full-size
 * badge layer and handles every touch itself. loadStyle merges a JSON style node into the ItemData
 * in style, and applyStyle renders that data for the current selected and pressed flags. Local or
 * cached images are drawn at once, and missing ones are fetched asynchronously through callbacks
 * that check the state again when the result arrives. A completed press calls fireClick, which
 * notifies the selection listener and then runs the action chain: hide the badge, run an optional
 * page script, and dispatch the href.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.callback.ActionCallbacks;
import com.obvanex.appcloud.core.callback.OnItemSelectedListener;
import com.obvanex.appcloud.core.event.LoadTracker;
import com.obvanex.appcloud.core.model.ItemData;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.DrawableLoader;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.ScreenUtils;
import com.obvanex.appcloud.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tab bar button
 */
public final class TabButton extends FrameLayout {

	/**
	 * 按钮样式
	 */
	public ItemData style;

	/**
	 * Used as an AppcloudActivity when an action runs, so the button must be built with that
	 * activity as its context.
	 */
	private Context context;
	public TextView label;
	private boolean locked = false;
	/**
	 * Drives the label's selected state and which background and icon applyStyle picks; change it
	 * only through applySelected.
	 */
	private boolean selected = false;
	/**
	 * Package-private so PressedIconCallback can read it; change it only through applyPressed so
	 * the view is restyled.
	 */
	boolean pressed = false;

	private OnItemSelectedListener listener = null;

	/**
	 * -1 means no anchor, and layouts 4 and 5 in applyStyle then add no RIGHT_OF rule.
	 */
	public int leftAnchorId = -1;
	public int rightAnchorId = -1;
	/**
	 * Holds the click action added in the constructor; fireClick runs it through perform().
	 */
	public ActionCallbacks actionHandler;

	/**
	 * Returning true sends every touch to this view's own listener, so the child label Button
	 * never sees press or click events itself.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * 徽章容器
	 */
	private RelativeLayout badgeContainer;

	/**
	 * 判断屏幕坐标是否落在视图的可见区域内
	 */
	static boolean isInsideView(float x, float y, View view) {
		// getGlobalVisibleRect fills the rect in screen coordinates, which is why callers pass raw
		// event coordinates rather than view-local ones.
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		return rect.contains((int) x, (int) y);
	}

	/**
	 * 构造方法
	 */
	public TabButton(Context context) {
		super(context);
		this.context = context;
		this.selected = false;

		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		labelParams.gravity = Gravity.CENTER;
		this.style = new ItemData(this.context);
		this.label = new Button(this.context);
		// Removing the Button's default background lets the tab's own background show through
		// behind the text.
		this.label.setBackgroundDrawable(null);
		this.addView(this.label, labelParams);
		FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Added after the label, so badges draw above it; MATCH_PARENT lets addBadge pin a dot to
		// the top-right corner of the whole tab.
		badgeContainer = new RelativeLayout(this.context);
		this.addView(badgeContainer, badgeParams);
		actionHandler = new ActionCallbacks();
		actionHandler.addActionCallback(new ActionCallbacks.ActionCallback(){
			@Override
			public final void onAction() {
				// Each click clears the red-dot badge before any navigation happens.
				hideBadge();
				// The callback name is read when the click happens, not when the button is built,
				// so a later loadStyle changes which script runs.
				String onClickCallback=style.onClickCallback;
				if(onClickCallback!=null){
					((AppcloudActivity)context).appLayout.browserView.pageLoadTracker.runWhenReady(new LoadTracker.Task(){
						@Override
						public final void run(){
							((AppcloudActivity)context).appLayout.browserView.runScript("javascript:"+onClickCallback+"()");
						}
					});
				}
				String target = TabButton.this.style.href;
				String windowName = TabButton.this.style.target;
				((AppcloudActivity)TabButton.this.context).schemaProcessor.dispatch(target,windowName);
			}
		});
	}

	private float downX;
	private float downY;

	/**
	 * The listener is told first, with the style's viewId, and only then does the action chain run
	 * its navigation and script.
	 */
	public final void fireClick() {
		if (this.listener != null)
			this.listener.onItemSelected(this.style.viewId);
		this.actionHandler.perform();
	}

	/**
	 * 触摸处理：按下高亮，抬起时触发点击
	 */
	{
		// An instance initializer runs before the constructor body, so the listener is in place as
		// soon as the view exists.
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				final int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					downX = event.getRawX();
					downY = event.getRawY();
					// A selected tab only takes the pressed look when it is locked; otherwise
					// pressed stays false and the release below fires no click, so tapping the
					// current tab again does nothing.
					if (!isTabSelected()) {
						applyPressed(true);
					} else if(isLocked()){
						applyPressed(true);
					}
				} else if (action == MotionEvent.ACTION_UP) {
					// On release the click fires whenever the press began, without checking where
					// the finger lifted.
					if (pressed) {
						// Resets the background to the identity color matrix so the highlight is
						// removed before the click handler runs.
						getBackground().setColorFilter(new ColorMatrixColorFilter(normalFilter));
						setBackgroundDrawable(getBackground());
						fireClick();
					}
					applyPressed(false);
				} else if (action == MotionEvent.ACTION_CANCEL) {
					float currentX = event.getRawX();
					float currentY = event.getRawY();
					if (pressed) {
						getBackground().setColorFilter(new ColorMatrixColorFilter(normalFilter));
						setBackgroundDrawable(getBackground());
						// On cancel the click still fires when the finger moved less than the
						// touch slop and is still inside the view; for example, a 3 px drift fires
						// and a 40 px drag does not, assuming the slop is larger than 3 px.
						double moveDis = Math.sqrt(Math.pow(currentX - downX, 2) + Math.pow(currentY - downY, 2));
						if ((float) moveDis < ViewConfiguration.getTouchSlop())
							if (isInsideView(event.getRawX(), event.getRawY(), view))
								fireClick();
					}
					// Always cleared last, so an interrupted gesture never leaves the tab
					// highlighted.
					applyPressed(false);
				}
				return true;
			}
		});
	}

	/**
	 * 解析样式 JSON 并写入当前样式
	 * 
	 * @param styleNode
	 * @return 当前样式
	 */
	public final ItemData loadStyle(final JSONObject styleNode) {
		// Parsing writes into the existing style object, and each key falls back to its current
		// value, so a partial node changes only the keys it contains.
		ItemData toSet = this.style;
		if (styleNode != null) {
			// log: 样式解析开始时间
			long beginParseStyleTime = System.currentTimeMillis();
			toSet.singleton = JsonUtil.getInt(styleNode, "singleton", toSet.singleton);
			toSet.identifier = JsonUtil.getInt(styleNode, "identifier", toSet.identifier);
			toSet.type = JsonUtil.getInt(styleNode, "type", toSet.type);
			toSet.context = JsonUtil.getInt(styleNode, "context", toSet.context);
			toSet.viewId = JsonUtil.getInt(styleNode, "viewId", toSet.viewId);

			// A negative identifier is derived: type when type is at least 0, otherwise context;
			// for example identifier -1, type -1, context 3 gives identifier 3.
			if (toSet.identifier < 0) {
				if (toSet.type >= 0) {
					toSet.identifier = toSet.type;
				} else {
					toSet.identifier = toSet.context;
				}
			}
			toSet.href = JsonUtil.getString(styleNode, "href", toSet.href);
			toSet.onLeaveCallback = JsonUtil.getString(styleNode, "onLeaveCallback", toSet.onLeaveCallback);
			toSet.target = JsonUtil.getString(styleNode, "target", toSet.target);
			toSet.defaultTarget = JsonUtil.getString(styleNode, "default_target", toSet.defaultTarget);
			toSet.onClickCallback = JsonUtil.getString(styleNode, "onClickCallback", toSet.onClickCallback);
			toSet.ruleHref = JsonUtil.getString(styleNode, "ruleHref", toSet.ruleHref);
			toSet.buttonType = JsonUtil.getInt(styleNode, "buttonType", toSet.buttonType); 
			if (styleNode.has("bgColor")) {
				// Read only when the key is present, so an absent key keeps the previous color.
				toSet.bgColor = AppConfig.parseHexColor(JsonUtil.getString(styleNode, "bgColor", null)); 
			}
			toSet.bgImg = JsonUtil.getString(styleNode, "bgImg", toSet.bgImg);
			toSet.text = JsonUtil.getString(styleNode, "text", toSet.text);
			if (toSet.text != null)
				toSet.text = toSet.text.trim();
			// Only buttons of type 0 with new text report analytics; AppConfig.extraInfo holds the
			// last page name and must not be null for the equals call.
			if (toSet.buttonType == 0 && !AppConfig.extraInfo.equals(toSet.text) && toSet.text != null) { 
				// An empty last name means no page is open yet; for example "" then "Home" starts
				// Home, and a later "Me" ends Home and starts Me.
				if (AppConfig.extraInfo.equals("")) {
					MobclickAgent.onPageStart(toSet.text);
				} else {
					MobclickAgent.onPageEnd(AppConfig.extraInfo);
					MobclickAgent.onPageStart(toSet.text);
				}
				AppConfig.extraInfo = toSet.text;
			}
			if (styleNode.has("textColor")) {
				toSet.textColor = AppConfig.parseHexColor(JsonUtil.getString(styleNode, "textColor", null));
			}
			if (styleNode.has("textActiveColor")) {
				toSet.textActiveColor = AppConfig.parseHexColor(JsonUtil.getString(styleNode, "textActiveColor", null));
			}
			// An active color equal to 0xffffffff takes the normal text color instead.
			if (toSet.textActiveColor == 0xffffffff)
				toSet.textActiveColor = toSet.textColor;
			toSet.textAlign = JsonUtil.getInt(styleNode, "textAlign", toSet.textAlign);
			toSet.layout = JsonUtil.getInt(styleNode, "layout", toSet.layout);

			toSet.visible = JsonUtil.getBoolean(styleNode, "visible", toSet.visible);
			toSet.icon = JsonUtil.getString(styleNode, "icon", toSet.icon);
			toSet.toggleIcon = JsonUtil.getString(styleNode, "toggleIcon", toSet.toggleIcon);
			// The fallback here is the toggle icon, so a node without clickIcon makes the pressed
			// icon match the selected one.
			toSet.clickIcon = JsonUtil.getString(styleNode, "clickIcon", toSet.toggleIcon);
			toSet.foreColor = JsonUtil.getBoolean(styleNode, "foreColor", toSet.foreColor);
			toSet.foreImg = JsonUtil.getString(styleNode, "foreImg", toSet.bgImg);
			// A foreground image shorter than four characters after trimming is replaced by the
			// background image.
			if (toSet.foreImg == null || toSet.foreImg.trim().length() < 4)
				toSet.foreImg = toSet.bgImg;
			toSet.maxEms = JsonUtil.getInt(styleNode, "maxEms", toSet.maxEms);

			// 主要属性已经全了，然后下面是padding margin之类的东西
			JSONArray values = null;

			if (styleNode.has("padding")) {
				values = styleNode.optJSONArray("padding");
				int[] arr = JsonUtil.toIntArray(values);
				if (arr != null) {
					// The four entries are read in top, right, bottom, left order and converted
					// from dp to pixels, so the array needs at least four numbers.
					toSet.padding = new ItemData.Spacing();
					toSet.padding.top = ScreenUtils.dpToPx(arr[0]);
					toSet.padding.right = ScreenUtils.dpToPx(arr[1]);
					toSet.padding.bottom = ScreenUtils.dpToPx(arr[2]);
					toSet.padding.left = ScreenUtils.dpToPx(arr[3]);
				}
			}
			if (styleNode.has("margin")) {
				values = styleNode.optJSONArray("margin");
				int[] arr = JsonUtil.toIntArray(values);
				if (arr != null) {
					toSet.margin = new ItemData.Spacing();
					toSet.margin.top = ScreenUtils.dpToPx(arr[0]);
					toSet.margin.right = ScreenUtils.dpToPx(arr[1]);
					toSet.margin.bottom = ScreenUtils.dpToPx(arr[2]);
					toSet.margin.left = ScreenUtils.dpToPx(arr[3]);
				}
			}
			if (styleNode.has("textShadow")) {
				values = JsonUtil.getJSONArray(styleNode, "textShadow", null);
				if (values != null) {
					// The array holds color, dx, dy and radius at indexes 0 to 3.
					toSet.textShadow = toSet.new TextShadow();
					toSet.textShadow.radius = JsonUtil.getFloatAt(values, 3);
					toSet.textShadow.dx = JsonUtil.getFloatAt(values, 1);
					toSet.textShadow.dy = JsonUtil.getFloatAt(values, 2);
					toSet.textShadow.color = AppConfig.parseHexColor(JsonUtil.getFirstString(values));
				}
			}

			if (styleNode.has("boxShadow")) {
				values = JsonUtil.getJSONArray(styleNode, "boxShadow", null);
				if (values != null) {
					toSet.boxShadow = new ItemData.BoxShadow();
					toSet.boxShadow.radius = JsonUtil.getFloatAt(values, 3);
					toSet.boxShadow.dx = JsonUtil.getFloatAt(values, 1);
					toSet.boxShadow.dy = JsonUtil.getFloatAt(values, 2);
					toSet.boxShadow.color = AppConfig.parseHexColor(JsonUtil.getFirstString(values));
				}
			}

			// These two keys default to 0 rather than the previous value, so a node without them
			// clears any icon size set earlier.
			toSet.iconHeight = ScreenUtils.dpToPx(JsonUtil.getInt(styleNode, "iconHeight", 0));
			toSet.iconWidth = ScreenUtils.dpToPx(JsonUtil.getInt(styleNode, "iconWidth", 0));
			if (styleNode.has("font")) {
				values = JsonUtil.getJSONArray(styleNode, "font", null);
				if (values != null) {
					toSet.font = new ItemData.Font();
					toSet.font.family = JsonUtil.getFirstString(values);
					// The font array is family, size and typeface style, with size 12 and style 0
					// when those entries are missing.
					toSet.font.size = JsonUtil.getIntAt(values, 1, 12);
					toSet.font.style = JsonUtil.getIntAt(values, 2, 0);
				}
			}
			if (styleNode.has("border")) {
				values = JsonUtil.getJSONArray(styleNode, "border", null);
				if (values != null) {
					toSet.border = new ItemData.Border();
					toSet.border.width = ScreenUtils.dpToPx(JsonUtil.getIntAt(values, 0, 0));
					// The border array is width and radius in dp (defaults 0 and 12) and then an
					// object whose color list is stored in Spacing order: top, right, bottom,
					// left.
					toSet.border.radius = ScreenUtils.dpToPx(JsonUtil.getIntAt(values, 1, 12));
					JSONObject borderColor = values.optJSONObject(2);
					int[] arr = borderColor == null ? null : JsonUtil.toIntArray(borderColor.optJSONArray("color"));
					if (arr != null) {
						toSet.border.color = new ItemData.Spacing();
						toSet.border.color.top = arr[0];
						toSet.border.color.right = arr[1];
						toSet.border.color.bottom = arr[2];
						toSet.border.color.left = arr[3];
					}
				}
			}
			if(styleNode.has("minHeight")){
				// Only a present key overwrites minHeight; applyStyle applies it only when it is
				// above 0.
				toSet.minHeight = ScreenUtils.dpToPx(JsonUtil.getInt(styleNode, "minHeight", -1));
			}
			// log: 样式解析结束时间
			Log.i("TabButtonStyle", "use time : " + (System.currentTimeMillis() - beginParseStyleTime));
		}
		return toSet;
	}

	/**
	 * ApplyStyle
	 */
	public final void applyStyle() {
		Bitmap bitmap = null, bitmapForegroundImg = null;
		
		// Both entries start equal to AppConfig.stateCode1; the async-load checks below compare
		// them with that value again.
		int statusCodes[] = new int[] { AppConfig.stateCode1, AppConfig.stateCode1 };
		this.setBackgroundColor(Color.TRANSPARENT);
		{
			Drawable drawable = null;
			// Background images apply only when buttonType is not 0, and a path starting with the
			// local scheme is loaded directly from the bundled resource once the scheme prefix is
			// removed.
			if (this.style.buttonType != 0 && this.style.bgImg != null && this.style.bgImg.startsWith(AppConfig.localScheme) && !this.selected) {
				drawable = DrawableLoader.loadDrawable(this.context, this.style.bgImg.substring(AppConfig.localScheme.length()));
				this.setBackgroundDrawable(drawable);
			} else {
				if (this.style.buttonType != 0 && this.style.bgImg != null && this.style.bgImg.length() > 0) {
					// A cached remote background is shown only in the unselected state; the
					// selected state uses foreImg below.
					bitmap = ImageCache.getInstance(context).get(style.bgImg);
					if (!this.selected)
						this.setBackgroundBitmap(bitmap);

				}
				if (this.style.buttonType != 0 && this.style.bgImg != null && this.style.bgImg.startsWith(AppConfig.localScheme)) {
					if (this.selected) {
						drawable = DrawableLoader.loadDrawable(this.context, this.style.bgImg.substring(AppConfig.localScheme.length()));
						this.setBackgroundDrawable(drawable);
					}
				} else {
					if (this.style.buttonType != 0 && this.style.foreImg != null && this.style.foreImg.length() > 0) {
						bitmapForegroundImg = ImageCache.getInstance(context).get(style.foreImg);
						if (this.selected) {
							this.setBackgroundBitmap(bitmapForegroundImg);
						}
					}
					// The highlight matrix adds 75 to the red, green and blue channels of whatever
					// background is current, brightening it while pressed.
					if (this.pressed){
						this.getBackground().setColorFilter(new ColorMatrixColorFilter(highlightFilter));
						this.setBackgroundDrawable(this.getBackground());
					}
					// A missing cached bitmap starts a download; BackgroundCallback applies the
					// result only if the tab is still unselected when it arrives.
					if ((this.style.buttonType != 0 && bitmap == null) || statusCodes[0] != AppConfig.stateCode1) {
						new AsyncImageLoader(context, null, true, 0, 0, false, new BackgroundCallback(this))
								.execute(new String[] { this.style.bgImg });
					}

					if ((this.style.buttonType != 0 && bitmapForegroundImg == null) || statusCodes[1] != AppConfig.stateCode1) {
						new AsyncImageLoader(context, null, true, 0, 0, false, new SelectedBackgroundCallback(this))
								.execute(new String[] { this.style.foreImg });
					}
				}
			}

		}
		Bitmap bitmapOfIcon = null, bitmapOfIconToggled = null, bitmapOfIconClicked=null;
		// Three icon states exist: icon when neither pressed nor selected, toggleIcon when
		// selected, and clickIcon when pressed but not selected. A local normal icon skips the
		// toggle and pressed lookups.
		if (UrlUtils.isNotEmpty(this.style.icon) && this.style.icon.startsWith(AppConfig.localScheme)) {
			Drawable drawable = DrawableLoader.loadDrawable(this.context, this.style.icon.substring(AppConfig.localScheme.length()));
			if (drawable != null && !pressed && !selected)
				this.setIconDrawable(drawable);
		} else {
			if (UrlUtils.isNotEmpty(this.style.icon)) {
				bitmapOfIcon = ImageCache.getInstance(context).get(style.icon);
				if (!selected && !pressed && bitmapOfIcon != null)
					this.setIconBitmap(bitmapOfIcon);
			}

			if (UrlUtils.isNotEmpty(this.style.toggleIcon) && this.style.toggleIcon.startsWith(AppConfig.localScheme)) {
				Drawable drawable = DrawableLoader.loadDrawable(this.context, this.style.toggleIcon.substring(AppConfig.localScheme.length()));
				if (drawable != null && selected)
					this.setIconDrawable(drawable);
			} else {
				if (UrlUtils.isNotEmpty(this.style.toggleIcon)) {
					bitmapOfIconToggled = ImageCache.getInstance(context).get(style.toggleIcon);
					if (selected && bitmapOfIconToggled != null)
						this.setIconBitmap(bitmapOfIconToggled);
				}
				if (UrlUtils.isNotEmpty(this.style.clickIcon) && this.style.clickIcon.startsWith(AppConfig.localScheme)) {
					Drawable drawable = DrawableLoader.loadDrawable(this.context, this.style.clickIcon.substring(AppConfig.localScheme.length()));
					if (drawable != null && pressed && !selected)
						this.setIconDrawable(drawable);
				} else {
					if (UrlUtils.isNotEmpty(this.style.clickIcon)) {
						bitmapOfIconClicked = ImageCache.getInstance(context).get(style.clickIcon);
						if (!selected && pressed  && bitmapOfIconClicked != null)
							this.setIconBitmap(bitmapOfIconClicked);
					}
					// Each icon missing from the cache is fetched, and its callback checks the
					// state again on arrival so that a late result cannot replace the icon for a
					// state that has since changed.
					if (bitmapOfIcon == null)
						new AsyncImageLoader(context, null, bitmapOfIcon == null, 0, 0, false, new IconCallback(this))
								.execute(new String[] { this.style.icon });
					if (bitmapOfIconToggled == null)
						new AsyncImageLoader(context, null, bitmapOfIconToggled == null, 0, 0, false, new SelectedIconCallback(this))
								.execute(new String[] { this.style.toggleIcon });
					
					if (bitmapOfIconClicked == null)
						new AsyncImageLoader(context, null, bitmapOfIconToggled == null, 0, 0, false, new PressedIconCallback(this))
								.execute(new String[] { this.style.clickIcon });
				}
			}
		}

		this.label.setEllipsize(TextUtils.TruncateAt.END);
		// Selected text uses textActiveColor and all other states use textColor; applySelected
		// sets the label's selected state that picks between them.
		this.label.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { this.style.textActiveColor, this.style.textColor }));
		if (this.style.textShadow != null)
			this.label.setShadowLayer(this.style.textShadow.radius, this.style.textShadow.dx, this.style.textShadow.dy, this.style.textShadow.color);
		if (this.style.font != null) {
			this.label.setTextSize(this.style.font.size);
			this.label.setTypeface(Typeface.create(this.style.font.family, this.style.font.style));
		}
		this.label.setSingleLine();
		// The limit is one em more than maxEms, matching the width that getContentWidth reserves.
		this.label.setMaxEms(this.style.maxEms + 1);
		if (this.style.text != null)
			this.label.setText(this.style.text);
		
		this.label.setCompoundDrawablePadding(this.style.drawablePadding);
		this.label.setPadding(0, 0, 0, 0);//the first internal padding is zero
		this.label.setGravity(Gravity.CENTER); 
		

		if(this.style.minHeight>0){
			this.label.setMinHeight(this.style.minHeight);
		}
		// Buttons with identifier 1 or buttonType 2 are placed by RelativeLayout rules, so their
		// parent must be a RelativeLayout. Layout 1 is left, 2 is right, 3 is centered, and 4 and
		// 5 follow the left and right anchors.
		if (this.style.identifier == 1 || this.style.buttonType == 2) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			switch (this.style.layout) {
			case 1:
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case 2:
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case 3:
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				break;
			case 4:
				if (-1 != this.leftAnchorId) {
					params.addRule(RelativeLayout.RIGHT_OF, this.leftAnchorId);
				}
				break;
			case 5:
				if (-1 != this.rightAnchorId) {
					params.addRule(RelativeLayout.RIGHT_OF, this.rightAnchorId);
				} 
				break;
			}
			if (this.style.margin != null) {
				params.setMargins(this.style.margin.left, this.style.margin.top, this.style.margin.right, this.style.margin.bottom);
			}
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			this.setLayoutParams(params);
		}
		// Setting the id to viewId lets sibling buttons use this one as a RIGHT_OF anchor.
		this.setId(this.style.viewId);
		this.setVisibility(this.style.visible ? View.VISIBLE : View.GONE);
		if (this.style.padding != null)
			this.setPadding(this.style.padding.left, this.style.padding.top, this.style.padding.right, this.style.padding.bottom);
	}

	/**
	 * The width is one wide glyph's width times maxEms plus one, plus horizontal padding, and plus
	 * iconHeight when the icon sits beside the text (textAlign not 1 or 3). For example, glyph
	 * width 14 and maxEms 3 give 56 plus padding. font and padding must not be null.
	 */
	public final int getContentWidth() {
		if(this.style.textAlign==1||this.style.textAlign==3){
			return ScreenUtils.getTextWidth("汗", this.style.font.size)*(this.style.maxEms+1)+ this.style.padding.left + this.style.padding.right;
		}
		return ScreenUtils.getTextWidth("汗", this.style.font.size)*(this.style.maxEms+1)+ this.style.iconHeight +this.style.padding.left + this.style.padding.right;
	}
	/**
	 * With the icon stacked (textAlign 1 or 3), iconHeight 48, text height 20 and padding 8+8 give
	 * 84; otherwise only half the text height counts, giving 74.
	 */
	private int getContentHeight() {
		if(this.style.textAlign==1||this.style.textAlign==3){
			return this.style.iconHeight + ScreenUtils.getTextHeight(this.style.font.size) + this.style.padding.top + this.style.padding.bottom;
		}
		return this.style.padding.top + this.style.padding.bottom + this.style.iconHeight + ScreenUtils.getTextHeight(this.style.font.size)/2;
	}
	public final void setBackgroundBitmap(Bitmap bitmapBackground) {
		// The color is set only when bgColor is not -2 on a non-zero buttonType, or when foreColor
		// is true.
		if ((-2 != this.style.bgColor && this.style.buttonType != 0) || this.style.foreColor)
			this.setBackgroundColor(this.style.bgColor);
		Bitmap bitmapCached = null;
		// Buttons whose identifier equals AppConfig.typeCode5 center-crop the image to the content
		// box; all others scale it to minHeight, or to the content height when minHeight is below
		// 1, keeping the aspect ratio.
		if (this.style.identifier == AppConfig.typeCode5) {
			int contentHeight = this.getContentHeight();
			bitmapCached = ScreenUtils.centerCrop(bitmapBackground, this.getContentWidth(), contentHeight);
			this.setBackgroundDrawable(new BitmapDrawable(this.context.getResources(), bitmapCached));
		} else {
			int minHeight = this.style.minHeight;
			if(minHeight<1){
				minHeight = this.getContentHeight();
			}
			bitmapCached = ScreenUtils.scaleKeepAspect(bitmapBackground, 0, minHeight);
			this.setBackgroundDrawable(new BitmapDrawable(this.context.getResources(), bitmapCached));
		}
	}

	public final void setIconBitmap(Bitmap bitmap) {
		 
		// The icon is scaled to iconWidth and iconHeight from the style while keeping its aspect
		// ratio; anti-aliasing smooths the result.
		bitmap = ScreenUtils.scaleKeepAspect(bitmap,this.style.iconWidth, this.style.iconHeight);
		BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
		drawable.setAntiAlias(true);
		this.setIconDrawable(drawable);
	}

	private void setIconDrawable(Drawable drawable) {
		if (drawable != null) {
			FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) this.label.getLayoutParams();
			// Starts from the drawable's natural size; the cases below only shift these bounds or
			// choose which side of the label the icon takes.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			switch (this.style.textAlign) {
			case 1:
				// With textAlign 1 the icon goes below the text, and with no text it is raised by
				// half a text line.
				if (this.style.text == null) {
					int space = (int) (ScreenUtils.getTextHeight(this.style.font.size)*0.5);
					drawable.setBounds(0, 0 - space, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()- space);
				}

				this.label.setCompoundDrawables(null, null, null, drawable);
				break;
			case 3:
				// With textAlign 3 the icon goes on top and is pushed down by half of the spare
				// height. For example, minHeight 120, text height 20, icon height 40, padding
				// 10+10 and drawablePadding 8 leave 32, so the offset is 16; a negative remainder
				// gives no offset.
				int iconWidthSpace = this.style.minHeight - ScreenUtils.getTextHeight(this.style.font.size)
							- ((this.style.text != null)?drawable.getIntrinsicHeight():0) - this.style.padding.top - this.style.padding.bottom
							- this.style.drawablePadding;
				int iconHeightSpace = iconWidthSpace>0?iconWidthSpace/2:0;
				drawable.setBounds(new Rect(0, iconHeightSpace, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight()+iconHeightSpace));
				this.label.setCompoundDrawables(null, drawable, null, null);
				break;
			case 2:
			case 5:
				this.label.setCompoundDrawables(null, null, drawable, null);
				labelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				break;
			case 4:
				// Ends with the icon at the start of the label; with no text it is shifted right
				// by half a glyph width.
				this.label.setCompoundDrawables(null, null, drawable, null);
				labelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				if (this.style.text == null) {
					int space = (int) (ScreenUtils.getTextWidth("汗", this.style.font.size) * 0.5);
					drawable.setBounds(space, 0, space + drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				this.label.setCompoundDrawables(drawable, null, null, null);
				break;
			}
		}
	}

	public final void setLeftAnchorId(int anchorId) {
		this.leftAnchorId = anchorId;
	}

	public final boolean isTabSelected() {
		return this.selected;
	}

	/**
	 * A 4x5 color matrix: the fifth column adds 75 to red, green and blue, and alpha is left
	 * unchanged.
	 */
	final float[] highlightFilter = new float[] { 1, 0, 0, 0, 75, 0, 1, 0, 0, 75, 0, 0, 1, 0, 75, 0, 0, 0, 1, 0 };

	/**
	 * An identity color matrix, which leaves every color channel unchanged.
	 */
	final float[] normalFilter = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };
	public final void applySelected(boolean active) {
		// Restyling only on a real change avoids reloading images and restarting downloads on
		// repeated calls.
		if (this.selected != active) {
			this.selected = active;
			this.label.setSelected(active);
			this.applyStyle();
		}
	}

	public final void applyPressed(boolean pressed) {
		if (this.pressed != pressed) {
			this.pressed = pressed;
			this.label.setPressed(pressed);
			this.applyStyle();
		}
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * 选中状态下仍然响应按下
	 */
	public final void lock() {
		// Once locked, a selected tab still shows the press and fires its click again; nothing
		// here unlocks it.
		this.locked = true;
	}

	/**
	 * 设置文字，首次设置时重新应用样式
	 * 
	 * @param text
	 */
	public final void setText(final String text) {
		// Text that was null before is set and then applyStyle runs again, so icon offsets that
		// depend on whether text exists are recomputed.
		boolean needApplyStyle = this.style.text == null;
		this.style.text = text;
		this.label.setText(this.style.text);
		if (needApplyStyle)
			this.applyStyle();
	}

	public final ItemData getStyle() {
		return this.style;
	}

	/**
	 * 添加点击监控
	 * 
	 * @param listener
	 *            监听器
	 */
	public final void setListener(final OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * 在右上角添加徽章
	 * 
	 * @param v
	 */
	public final void addBadge(final View v) {
		// Each badge is an 8dp square inset 8dp from the top and right edges of the tab.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(8));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = ScreenUtils.dpToPx(8);
		params.topMargin = ScreenUtils.dpToPx(8);
		badgeContainer.addView(v, params);
	}

	/**
	 * 移除徽章
	 * 
	 * @param v
	 */
	public final void removeBadge(final View v) {
		badgeContainer.removeView(v);
	}

	private ImageView badgeView;

	/**
	 * 展示红点提示
	 */
	public final void showBadge() {
		// Posted to the view's message queue, so it can be called from any thread, and show and
		// hide calls run in the order they were made; only one dot is ever created.
		this.post(new Runnable() {
			@Override
			public void run() {
				if (badgeView == null) {
					badgeView = new ImageView(context);
					badgeView.setImageResource(R.drawable.shape_red_circle);
					badgeView.setScaleType(ImageView.ScaleType.CENTER);
					addBadge(badgeView);
				}
			}

		});
	}

	public final void hideBadge() {
		this.post(new Runnable() {
			@Override
			public void run() {
				// Clearing the reference lets a later showBadge create a new dot.
				if (badgeView != null) {
					removeBadge(badgeView);
					badgeView = null;
				}
			}

		});
	}

	/**
	 * Loaded results are dropped when they are null or when the tab has become selected while the
	 * download ran.
	 */
	static final class BackgroundCallback implements AsyncCallbacks.ResultCallback {
		final TabButton button;

		BackgroundCallback(TabButton button) {
			this.button = button;
		}

		@Override
		public final void onResult(Object result, Object requestKey) {
			Bitmap bitmap = (Bitmap) result;
			if ((bitmap != null)
					&& (!button.isTabSelected())) {
				button.setBackgroundBitmap(bitmap);
			}
		}
	}

	/**
	 * Applies the foreground image as the background only if the tab is still selected when it
	 * arrives.
	 */
	static final class SelectedBackgroundCallback implements AsyncCallbacks.ResultCallback {
		final TabButton button;

		SelectedBackgroundCallback(TabButton button) {
			this.button = button;
		}

		@Override
		public final void onResult(Object result, Object requestKey) {
			Bitmap bitmap = (Bitmap) result;
			if ((bitmap != null) && (button.isTabSelected())) {
				button.setBackgroundBitmap(bitmap);
			}
		}
	}

	static final class IconCallback implements AsyncCallbacks.ResultCallback {
		final TabButton button;

		IconCallback(TabButton button) {
			this.button = button;
		}

		@Override
		public final void onResult(Object result, Object requestKey) {
			Bitmap bitmap = (Bitmap) result;
			if ((bitmap != null)
					&& (!button.isTabSelected())) {
				button.setIconBitmap(bitmap);
			}
		}
	}

	static final class SelectedIconCallback implements AsyncCallbacks.ResultCallback {
		final TabButton button;

		SelectedIconCallback(TabButton button) {
			this.button = button;
		}

		@Override
		public final void onResult(Object result, Object requestKey) {
			Bitmap bitmap = (Bitmap) result;
			if ((bitmap != null) && (button.isTabSelected())) {
				button.setIconBitmap(bitmap);
			}
		}
	}

	/**
	 * This callback checks only the pressed flag, so the pressed icon can also be applied while
	 * the tab is selected.
	 */
	static final class PressedIconCallback implements AsyncCallbacks.ResultCallback {
		final TabButton button;

		PressedIconCallback(TabButton button) {
			this.button = button;
		}

		@Override
		public final void onResult(Object result, Object requestKey) {
			Bitmap bitmap = (Bitmap) result;
			if ((bitmap != null) && (button.pressed))
				button.setIconBitmap(bitmap);
		}
	}
}
