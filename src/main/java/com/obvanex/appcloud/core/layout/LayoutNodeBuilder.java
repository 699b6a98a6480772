/*
 * Builds layout descriptions for three built-in layout names as JSON strings, each packed with its
 * layout name into a KeyValueHolder. isBuiltInLayout and buildLayoutNode test the same three names
 * without case, so a new built-in layout must be added to both. A JSONException while filling a
 * node is caught, and the value is still set from whatever was filled in up to that point.
 */
package com.obvanex.appcloud.core.layout;

import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.LayoutStyle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造布局专用的layoutNode
 */
public final class LayoutNodeBuilder {

	/**
	 * Calls equalsIgnoreCase on layoutName, so a null name throws NullPointerException.
	 */
	public static boolean isBuiltInLayout(String layoutName) {
		if (layoutName.equalsIgnoreCase("default_layout")
				|| layoutName.equalsIgnoreCase("only_webview_layout")
				|| layoutName.equalsIgnoreCase("downloader_layout")) {
			return true;
		}
		return false;
	}

	/**
	 * An unrecognised name returns a holder whose key is set but whose value this method never
	 * sets.
	 */
	public static KeyValueHolder buildLayoutNode(final String layoutName) {
		KeyValueHolder kvh = new KeyValueHolder();
		kvh.setKey(layoutName);

		if (layoutName.equalsIgnoreCase("default_layout")) {
			// 默认布局：顶部工具栏包含两个按钮
			Log.i("LocalNodeWrapper", "wrap default layout");
			JSONObject defaultLayoutNode = new JSONObject();
			JSONObject toolbarNode = new JSONObject();
			JSONObject topNode = new JSONObject();
			JSONArray contentArray = new JSONArray();
			JSONObject titleNode = new JSONObject();
			JSONObject homeNode = new JSONObject();

			try {
				// Each toolbar item gets fixed numeric fields. The title item comes first in the
				// array and the home item second.
				titleNode.put("viewId", 3);
				titleNode.put("layout", 3);
				titleNode.put("buttonType", 0);
				titleNode.put("context", 0);
				homeNode.put("viewId", 1);
				homeNode.put("layout", 1);
				homeNode.put("buttonType", 2);
				homeNode.put("context", 0);

				contentArray.put(titleNode);
				contentArray.put(homeNode);
				// The default layout's top toolbar has type 0, while the downloader layout's has
				// type 1.
				topNode.put("type", 0);
				topNode.put("content", contentArray);
				toolbarNode.put("top", topNode);
				defaultLayoutNode.put(LayoutStyle.toolbarKey, toolbarNode);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("LocalNodeWrapper", "insert default node exception:" + e.getMessage());
			}
			kvh.setValue(defaultLayoutNode.toString());
		} else if (layoutName.equalsIgnoreCase("only_webview_layout")) {
			Log.i("LocalNodeWrapper", "wrap webview layout");
			JSONObject webviewLayoutNode = new JSONObject();
			JSONObject defaultWebviewNode = new JSONObject();
			try {
				defaultWebviewNode.put("visible", true);
				// The colour is stored as a string, not a number.
				defaultWebviewNode.put("bgColor", "0xffffffff");
				webviewLayoutNode.put(LayoutStyle.webviewKey, defaultWebviewNode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			kvh.setValue(webviewLayoutNode.toString());
		} else if (layoutName.equalsIgnoreCase("downloader_layout")) {
			Log.i("LocalNodeWrapper", "wrap download_mgr layout");

			JSONObject downloadMgrLayoutNode = new JSONObject();
			JSONObject titleNode = new JSONObject();
			JSONObject deleteNode = new JSONObject();
			JSONObject homeNode = new JSONObject();
			JSONArray contentArray = new JSONArray();
			JSONObject topNode = new JSONObject();
			JSONObject toolbarNode = new JSONObject();

			try {
				titleNode.put("viewId", 3);
				titleNode.put("layout", 3);
				titleNode.put("buttonType", 0);
				titleNode.put("context", 0);
				titleNode.put("text", "\u4e0b\u8f7d\u7ba1\u7406");

				deleteNode.put("viewId", 2);
				deleteNode.put("layout", 2);
				deleteNode.put("context", 0);
				// The delete item's action and icon are both formed by prefixing AppConfig's
				// internal and local schemes, so they follow whatever those schemes hold.
				deleteNode.put("href", AppConfig.internalScheme + "downloader.delete()");
				deleteNode.put("icon", AppConfig.localScheme + "delete");

				homeNode.put("viewId", 1);
				homeNode.put("layout", 1);
				homeNode.put("buttonType", 2);
				homeNode.put("context", 0);

				// Items are listed title, home, delete, which is not the order of their viewId
				// values.
				contentArray.put(titleNode);
				contentArray.put(homeNode);
				contentArray.put(deleteNode);
				topNode.put("type", 1);
				topNode.put("content", contentArray);
				toolbarNode.put("top", topNode);
				downloadMgrLayoutNode.put(LayoutStyle.toolbarKey, toolbarNode);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("LocalNodeWrapper", "insert default node exception:" + e.getMessage());
			}
			kvh.setValue(downloadMgrLayoutNode.toString());
			// The toolbar JSON is parsed back from the string so an empty downloader node and a
			// webview node with visible false can be added. If that step fails, the value keeps
			// the toolbar-only JSON set just above.
			JSONObject localNode = null;
			try {
				localNode = new JSONObject(kvh.getValue());
				localNode.put(LayoutStyle.downloaderViewKey, new JSONObject());
				JSONObject defaultWebviewNode = new JSONObject();
				defaultWebviewNode.put("visible", false);
				localNode.put(LayoutStyle.webviewKey, defaultWebviewNode);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.i("LocalNodeWrapper", "insert default node exception:" + e.getMessage());
			}
			if (localNode != null) {
				kvh.setValue(localNode.toString());
			}
		}
		return kvh;
	}

}
