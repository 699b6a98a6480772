/*
 * Plain mutable holder of panel style values whose defaults mean not set: bgColor -2 and
 * animationStyle -1. Layout starts at one row of five columns, visible and enabled, and the
 * constructor ignores its Context.
 */
package com.obvanex.appcloud.core.style;

import android.content.Context;

/**
 * 布局面板(标题栏、底部导航、弹出菜单等)的样式，由BaseLayout.applyConfig写入
 */
public final class StyleInfo {
	public String singleton;
	public String identifier;
	public String type;
	public String bgImg;
	public String layout;
	public String align;
	/**
	 * -2 表示未设置
	 */
	public int bgColor = -2;
	public int height;
	public int row = 1;
	public int column = 5;
	/**
	 * -1 表示使用系统默认动画
	 */
	public int animationStyle = -1;
	public boolean visible = true;
	public boolean enable = true;

	public StyleInfo(Context context) {
	}
}
