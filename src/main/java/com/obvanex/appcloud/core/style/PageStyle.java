/*
 * Plain holder of gallery settings with public mutable fields. Only scaleType (FIT_CENTER) and
 * visible (true) start non-default; the rest start at 0, false or null, and the constructor
 * ignores its Context.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

import org.json.JSONArray;

/**
 * 图片画廊(宫格、整图翻页、封面流)的样式，字段名即布局JSON中gallery的键，由GalleryManager写入
 */
public final class PageStyle {
	public int singleton;
	public int column;
	/**
	 * 1 宫格, 2 整图翻页, 3 封面流
	 */
	public int style;
	public int selection;
	public int layout;
	public int imageWidth;
	public int imageHeight;
	public int autoPlayPeriod;
	public String identifier;
	/**
	 * Held as the scale type's name string, not as an enum value.
	 */
	public String scaleType = "FIT_CENTER";
	public String onSelectedJsFunName;
	public boolean visible = true;
	public boolean visibleNav;
	public boolean enableMultiTouch;
	public boolean singPic;
	public JSONArray content;

	public PageStyle(Context context) {
	}
}
