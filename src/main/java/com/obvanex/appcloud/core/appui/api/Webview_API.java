/*
 * Maps JS commands onto the page container: loading URLs, pull-to-refresh settings, paging,
 * history and back navigation. Back handling falls through in order: the container's own back
 * handling, then an open popup, then web history, then a two-press exit on the main activity or
 * finishing any other activity. Work on the web view is posted to the UI thread, and a refresh can
 * queue a callback that hands the page's returned script to the schema processor.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.core.popup.TipToast;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.event.JsBridge;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.WebContainerLayout;

public class Webview_API extends BaseApi {

	public static final String INTERFACE_NAME = "webview";
	public static final String TAG = "Webview_API";
	private WebContainerLayout mBrowserDiv;
	/**
	 * Time of the last exit-tip toast; starting at 0 means the first back press always shows the
	 * tip.
	 */
	private long exitTime = 0;

	public Webview_API(final AppcloudActivity activity) {
		super(activity);
		mBrowserDiv = mLayout.browserView;
	}
	
	/**
	 * @param url	方法参数
	 * @Function:	加载指定URL的网页
	 */
	public void set(final String url){
		
		// Posted to the UI thread, so set returns before the page starts loading.
		mActivity.runOnUiThread(new Runnable() {
		public void run(){
			mBrowserDiv.showUrl(url);
		}
	});
	
	
	}
	
	public void disablePullToRefresh(){
	
		try{
			
			// Any exception from the container is swallowed here and in the three setters below,
			// so these calls never fail outward.
			mBrowserDiv.finishRefresh();
		
		}catch(Exception e){}
		
	}

	public void setPullToRefreshMode(int mode){
	 	try{
	 		mBrowserDiv.setMode(mode);
	 	}catch(Exception e){
	 		
	 	}
	}
	
	
	
	//停止刷新
	public void onRefreshComplete(){
		
		Log.i(TAG, "onRefreshComplete");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				mBrowserDiv.completeLoad();
			}
		});
	}

	public void enableScroll(boolean flag){
		try{
			mBrowserDiv.setScrollBarsEnabled(flag);
		}catch(Exception e){}
	}
	
	public void setDisableScrollingWhileRefreshing(boolean enable){
		
		try{
			mBrowserDiv.setPullEnabled(enable);
		}catch (Exception e) {
		}

	}
	



	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getInheritInterface(WebView webView) {
		return null;
	}

	public JsApi getNewInterface(WebView webView) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	
	public void goBackToWindow(){
		
		if (!mBrowserDiv.handleBack()) {
			if (mActivity instanceof AppMain) {
				// Two-press exit: a press at t=10000 shows the tip and stores 10000, and a press
				// at t=11500 is 1500 ms later, within 2000, so the close-all broadcast is sent.
				if (System.currentTimeMillis() - exitTime > 2000) {
					new TipToast(mActivity).showFor(
							mActivity.getString(R.string.exit_tip), 2000);
					exitTime = System.currentTimeMillis();
				} else {
					// The action name is suffixed with the package name, so the broadcast is
					// specific to this app's package.
					final Intent intent = new Intent(AppConfig.actionCloseAll + mActivity.getPackageName());
					mActivity.sendBroadcast(intent); // 发送广播
				}
			}else {
				finishActivity();
			}
		}
		
	
	}
	
	/**
	 * @Function:返回效果
	 */
	public void goBack() {
		if (!mBrowserDiv.handleBack()) {

			// With a popup open, the two-press exit logic in goBackToWindow runs instead of web
			// history navigation.
			if (mActivity.apiManager.popupWindow.popupWindow.isShowing()) {
				goBackToWindow();
			} else {
				
				PullToRefreshWebView currentView =mBrowserDiv.currentView;
				// History navigation needs a current view, back history and a network connection;
				// otherwise the exit or finish path is taken.
				if(currentView != null && currentView.getRefreshableView().canGoBack()  && NetworkUtils.isNetworkConnected(mActivity)){
					currentView.getRefreshableView().goBack();
					// Queues the refresh callback so the page's returned script is dispatched
					// after going back.
					runRefreshCallback();
				}else if (mActivity instanceof AppMain) {
					if (System.currentTimeMillis() - exitTime > 2000) {
						new TipToast(mActivity).showFor(mActivity.getString(R.string.exit_tip), 2000);
						exitTime = System.currentTimeMillis();
					} else {
						exitApp();
					}
				} else {
					finishActivity();
				}
			}
		}
	}

	public void finishActivity() {
		mActivity.finish();
		// Must follow finish so the slide-right animation applies to this transition.
		mActivity.overridePendingTransition(R.anim.push_right_in , R.anim.push_right_out);
	}
	
	public void exitApp() {
		final Intent intent = new Intent(AppConfig.actionCloseAll + mActivity.getPackageName());
		mActivity.sendBroadcast(intent); // 发送广播
	}

	/**
	 * Assumes the container has a current view whose refreshable view is an AppcloudWebview; the
	 * same holds for pageUp and clearHistory.
	 */
	public void pageDown(final boolean bottom) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				((AppcloudWebview) mBrowserDiv.currentView.getRefreshableView()).pageDown(bottom);
			}
		});
	}

	public void pageUp(final boolean top) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				((AppcloudWebview) mBrowserDiv.currentView.getRefreshableView()).pageUp(top);
			}
		});
	}

	public void clearHistory() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				((AppcloudWebview) mBrowserDiv.currentView.getRefreshableView()).clearHistory();
			}
		});

	}

	@Override
	public void onDestroy(AppcloudActivity activity) {
		mBrowserDiv.destroyWebView();
		super.onDestroy(activity);
	}

	
	public void refresh() {
		mBrowserDiv.refreshView();
	}
	
	public void refreshAll() {
		refresh();
		
		// Called after refresh so the callback is queued for the reloaded page.
		runRefreshCallback();
	}
	
	private void runRefreshCallback() {
		// When the load queue yields a script result, it goes to the schema processor, then any
		// listener gets the current URL with the fixed name "sname".
		mBrowserDiv.loadQueue.requestResult(new JsBridge.ResultCallback() {
			
			@Override
			public void onResult(String js) {
				mActivity.schemaProcessor.dispatch(js,null);
				if (mBrowserDiv.listener != null) {
					mBrowserDiv.listener.accept(mBrowserDiv.currentUrl, "sname");
				}
			}
		});
	}
	
	public void setEnableScrollToFinish(final boolean enable) {
		mActivity.runOnUiThread(new Runnable() {
			public void run(){
				mBrowserDiv.setWebOption(enable);
			}
		});
	}

}
