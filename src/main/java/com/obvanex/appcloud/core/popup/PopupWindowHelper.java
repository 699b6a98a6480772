/*
 * Lazily builds one web view and one full-screen focusable PopupWindow and reuses them for every
 * show and showHtml. The web view gets InlineWebClient, the activity's JS interfaces and a
 * popupData bridge. setData stores a string that pages read through popupData.getData(), and
 * setReturn hands a value to the activity. release destroys the web view and drops both objects,
 * so the next show builds new ones.
 */
package com.obvanex.appcloud.core.popup;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.InlineWebClient;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.util.JsonUtil;

/**
 * 弹出页面层：在当前窗口之上显示一个网页或一段html，页面内的链接都在弹出层中打开
 */
public final class PopupWindowHelper {

	private final AppcloudActivity activity;
	private PopupWindow popupWindow;
	private AppcloudWebview webView;
	private final DataBridge dataBridge = new DataBridge();

	/**
	 * 弹出页面通过 popupData.getData() 读取 setData 保存的数据
	 */
	public static final class DataBridge {
		/**
		 * getData is called from page script through the JavaScript interface, which WebView
		 * invokes off the main thread. volatile makes the latest setData value visible there.
		 */
		private volatile String data;

		public String getData() {
			return data;
		}
	}

	public PopupWindowHelper(AppcloudActivity activity) {
		this.activity = activity;
	}

	/**
	 * @param content
	 *            页面地址，或 {"url":"..."}
	 */
	public void show(String content) {
		if (content == null) {
			return;
		}
		// Input is trimmed first, so content starting with spaces and then a brace is still read
		// as JSON. A JSON object with no url key yields null and shows nothing.
		String url = content.trim();
		if (url.startsWith("{")) {
			url = JsonUtil.getString(JsonUtil.parseObject(url), "url", null);
		}
		if (url == null) {
			return;
		}
		// getWebView must run before open, because open wraps the webView field in the
		// PopupWindow.
		getWebView().loadUrl(url);
		open();
	}

	public void showHtml(String html) {
		// Loads the html with a null base URL.
		getWebView().loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		open();
	}

	public void close() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 返回值交给打开当前窗口的页面（窗口关闭时执行其回调）
	 */
	public void setReturn(String value) {
		activity.setReturnValue(value);
	}

	public void setData(String data) {
		dataBridge.data = data;
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	public void release() {
		close();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		popupWindow = null;
	}

	private WebView getWebView() {
		if (webView == null) {
			webView = new AppcloudWebview(activity, null);
			webView.getSettings().setJavaScriptEnabled(true);
			// Transparent, so the window below shows through empty parts of the page.
			webView.setBackgroundColor(0);
			webView.setWebViewClient(new InlineWebClient(activity));
			activity.apiManager.registerJsInterfaces(webView);
			webView.addJavascriptInterface(dataBridge, "popupData");
		}
		return webView;
	}

	private void open() {
		if (popupWindow == null) {
			// The last argument makes the popup focusable so that it takes key events.
			popupWindow = new PopupWindow(webView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			// 有背景时返回键与点击外部可关闭弹出层
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
		// A popup already showing just displays the newly loaded content.
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}
}
