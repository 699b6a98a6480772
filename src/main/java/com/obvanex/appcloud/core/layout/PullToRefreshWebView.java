/*
 * PullToRefreshBase whose content is an AppcloudWebview with JavaScript on, network images
 * blocked, RefreshWebClient and HistoryNavigator attached, and the activity's JS interfaces
 * registered. The default listener handles pull-down through startRefresh, which loads a queued
 * URL or reloads the page. Pull-up runs viewmore in the page and ends the refresh at once.
 * setPendingUrl takes either a JSON style object applied immediately or a URL kept for the next
 * startRefresh. HistoryNavigator ends a pull-down refresh when loading completes.
 */
package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.RefreshWebClient;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONObject;

/**
 * 可下拉刷新、上拉加载更多的页面（小页面WebView）
 */
public final class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	/** 页面选项 */
	public static final class Config {
		public boolean zoomEnabled;
	}

	/**
	 * Read by every startRefresh, so zoom changes take effect on the next refresh.
	 */
	private final Config config = new Config();
	/**
	 * Consumed by the next startRefresh; null means reload the current page.
	 */
	private String pendingUrl;

	/**
	 * @param context
	 *            当前Activity实例
	 * @param mode
	 *            1 下拉刷新，2 上拉加载更多，3 两者
	 * @param pendingUrl
	 *            布局的webview配置，或下次刷新时加载的url（见setPendingUrl）
	 */
	public PullToRefreshWebView(Context context, int mode, String pendingUrl) {
		super(context);
		setMode(mode);
		setPendingUrl(pendingUrl);
		// 未设置监听时，下拉即刷新本页面，上拉请页面加载更多
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(int refreshViewState) {
				// Pull-up does not reload. It ends the refresh right away instead of waiting for
				// HistoryNavigator.
				if (getCurrentMode() == MODE_PULL_UP_TO_REFRESH) {
					refreshableView.loadUrl("javascript:viewmore('')");
					onRefreshComplete();
					return;
				}
				startRefresh();
			}
		});
	}

	@Override
	protected WebView createRefreshableView(Context context) {
		// Context must be an AppcloudActivity or the cast throws. This runs inside the base
		// constructor, before this class's field initialisers.
		AppcloudActivity activity = (AppcloudActivity) context;
		AppcloudWebview webView = new AppcloudWebview(context, null);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBlockNetworkImage(true);
		webView.setWebViewClient(new RefreshWebClient(activity, settings, this));
		webView.setWebChromeClient(new HistoryNavigator(this));
		activity.apiManager.registerJsInterfaces(webView);
		return webView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		// Only a web view scrolled exactly to the top allows a pull-down.
		return refreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		// Content height times scale gives px. Example: 1000 at scale 2 is 2000; with a view
		// height of 800, pull-up is allowed once scrollY is at least 1200.
		float contentHeight = refreshableView.getContentHeight() * refreshableView.getScale();
		return refreshableView.getScrollY() >= (int) contentHeight - refreshableView.getHeight();
	}

	public final Config getConfig() {
		return config;
	}

	/**
	 * 布局的webview配置（LayoutStyle经webview.set传入，如{"visible":true,"bgColor":"0xffffffff"}）立即应用到页面，
	 * 其它内容作为下次刷新时加载的url
	 */
	public final void setPendingUrl(String url) {
		// When parseObject returns null, the value becomes the queued URL. Otherwise the object
		// only sets visibility and background and leaves any earlier queued URL in place.
		JSONObject config = JsonUtil.parseObject(url);
		if (config == null) {
			pendingUrl = url;
			return;
		}
		setVisibility(JsonUtil.getBoolean(config, "visible", true) ? VISIBLE : GONE);
		int bgColor = AppConfig.parseHexColor(JsonUtil.getString(config, "bgColor", null));
		// A parse result of -2 leaves the background unchanged.
		if (bgColor != -2) {
			refreshableView.setBackgroundColor(bgColor);
		}
	}

	/**
	 * 显示刷新提示
	 */
	public final void prepareRefresh() {
		// Only reveals the header in REFRESHING state; nothing is loaded here.
		setRefreshing(true);
	}

	/**
	 * 重新加载页面；有待加载的url时加载它
	 */
	public final void startRefresh() {
		WebSettings settings = refreshableView.getSettings();
		settings.setSupportZoom(config.zoomEnabled);
		settings.setBuiltInZoomControls(config.zoomEnabled);
		if (pendingUrl != null) {
			String url = pendingUrl;
			// Cleared before loading so the URL is used once and later refreshes reload.
			pendingUrl = null;
			refreshableView.loadUrl(url);
		} else {
			refreshableView.reload();
		}
	}
}
