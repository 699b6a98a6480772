package com.obvanex.appcloud.core.layout;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.RefreshWebClient;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.pulltorefreshbase.PullToRefreshBase;

/**
 * 可下拉刷新、上拉加载更多的页面（小页面WebView）
 */
public final class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	/** 页面选项 */
	public static final class Config {
		public boolean zoomEnabled;
	}

	private final Config config = new Config();
	private String pendingUrl;

	/**
	 * @param context
	 *            当前Activity实例
	 * @param mode
	 *            1 下拉刷新，2 上拉加载更多，3 两者
	 * @param pendingUrl
	 *            下次刷新时加载的url
	 */
	public PullToRefreshWebView(Context context, int mode, String pendingUrl) {
		super(context);
		setMode(mode);
		this.pendingUrl = pendingUrl;
		// 未设置监听时，拉动即刷新本页面
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(int refreshViewState) {
				startRefresh();
			}
		});
	}

	@Override
	protected WebView createRefreshableView(Context context) {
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
		return refreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		float contentHeight = refreshableView.getContentHeight() * refreshableView.getScale();
		return refreshableView.getScrollY() >= (int) contentHeight - refreshableView.getHeight();
	}

	public final Config getConfig() {
		return config;
	}

	public final void setPendingUrl(String url) {
		pendingUrl = url;
	}

	/**
	 * 显示刷新提示
	 */
	public final void prepareRefresh() {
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
			pendingUrl = null;
			refreshableView.loadUrl(url);
		} else {
			refreshableView.reload();
		}
	}
}
