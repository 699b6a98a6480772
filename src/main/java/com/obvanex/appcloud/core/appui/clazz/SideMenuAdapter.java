/*
 * Turns a JSON array of button configurations into TabButton views and serves those same views to
 * a list. setItems rebuilds the whole list and notifies observers. getView returns the stored
 * button for a position and ignores convertView, so each row always shows the same view instance.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 侧边栏菜单的按钮列表
 */
public final class SideMenuAdapter extends BaseAdapter {

	/** 当前侧边栏的菜单按钮 */
	public List<TabButton> menuItems = new ArrayList<TabButton>();

	private AppcloudActivity activity;

	public SideMenuAdapter(AppcloudActivity activity) {
		this.activity = activity;
	}

	/**
	 * 按按钮配置生成菜单按钮
	 */
	public final void setItems(JSONArray items) {
		// Cleared first, so each call replaces the menu instead of adding to it; a null array
		// leaves it empty.
		menuItems.clear();
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = JsonUtil.getJSONObjectAt(items, i);
				// Entries that are not JSON objects are skipped, so positions can be fewer than
				// items.length().
				if (item == null) {
					continue;
				}
				TabButton button = new TabButton(activity);
				// The style is loaded from the config before it is applied to the button.
				button.loadStyle(item);
				button.applyStyle();
				menuItems.add(button);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the prebuilt button instead of inflating or reusing convertView.
		return menuItems.get(position);
	}
}
