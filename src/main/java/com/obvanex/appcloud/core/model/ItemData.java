/*
 * Mutable holder of a button's style and action values. The constructor ignores its Context, so
 * the field defaults apply: -1 for several ints, -2 for bgColor, white for textActiveColor and
 * true for visible. padding and font start as objects, while margin, textShadow, boxShadow and
 * border stay null until set, so readers must check them for null.
 */
package com.obvanex.appcloud.core.model;

import android.content.Context;

/**
 * 按钮(TabButton)的样式与动作数据，由TabButton.loadStyle从按钮JSON写入
 */
public final class ItemData {
	public int singleton;
	public int identifier = -1;
	public int type = -1;
	public int context = -1;
	public int viewId;
	public int buttonType;
	/**
	 * -2 表示未设置
	 */
	public int bgColor = -2;
	public int textColor;
	/**
	 * 0xffffffff 表示未设置，取textColor
	 */
	public int textActiveColor = 0xffffffff;
	public int textAlign;
	public int layout;
	public int maxEms;
	public int iconHeight;
	public int iconWidth;
	public int minHeight = -1;
	public int drawablePadding;

	public String href;
	public String onLeaveCallback;
	public String target;
	public String defaultTarget;
	public String onClickCallback;
	public String bgImg;
	public String text;
	public String icon;
	public String toggleIcon;
	public String clickIcon;
	public String foreImg;
	public String altHref;
	/**
	 * 离开该按钮(取消选中)时打开的地址
	 */
	public String ruleHref;
	public String extra;

	public boolean visible = true;
	public boolean foreColor;

	public Spacing padding = new Spacing();
	public Spacing margin;
	public TextShadow textShadow;
	public BoxShadow boxShadow;
	public Font font = new Font();
	public Border border;

	public ItemData(Context context) {
	}

	/**
	 * 上右下左四个方向的值
	 */
	public static class Spacing {
		public int top;
		public int right;
		public int bottom;
		public int left;
	}

	/**
	 * A non-static inner class, so creating one needs an ItemData instance, unlike the static
	 * sibling classes.
	 */
	public class TextShadow {
		public float radius;
		public float dx;
		public float dy;
		public int color;
	}

	public static class BoxShadow {
		public float radius;
		public float dx;
		public float dy;
		public int color;
	}

	public static class Font {
		public String family;
		/**
		 * Size used when none is set.
		 */
		public int size = 12;
		public int style;
	}

	public static class Border {
		public int width;
		public int radius;
		/**
		 * One colour per side, stored as ints in a Spacing.
		 */
		public Spacing color;
	}
}
