package com.obvanex.appcloud.core.callback;

/**
 * 按钮被选中时的回调，index 为按钮的 viewId
 */
public interface OnItemSelectedListener {
	void onItemSelected(int index);
}
