/*
 * A generic window that builds, in onCreate, its layout, link handler, JS interface manager and
 * node processor. It then registers a receiver for the close-all broadcast and one for audio
 * control, and calls startPage, which subclasses override. Lifecycle callbacks are forwarded to
 * the browser view's dispatchers. onActivityResult passes results to ApiManager and, for request
 * code 1, runs the stored JavaScript callback with the returned data. onDestroy marks the window
 * destroyed and unregisters both receivers.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.obvanex.appcloud.core.appui.clazz.ApiManager;
import com.obvanex.appcloud.core.event.ActivityLifecycle;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.multimedia.AudioControlReceiver;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.NodeProcessor;
import com.obvanex.appcloud.util.SchemaProcessor;
import com.obvanex.appcloud.util.SystemInfo;

/**
 * 通用窗口：持有布局、链接处理、JS接口与节点处理，window:/browser: 链接和 page.open 打开的新窗口也是它
 */
public class AppcloudActivity extends FragmentActivity {

	public AppLayoutView appLayout;
	public SchemaProcessor schemaProcessor;
	public ApiManager apiManager;
	public NodeProcessor nodeProcessor;
	public volatile boolean destroyed = false;

	private BroadcastReceiver closeAllReceiver;
	private AudioControlReceiver audioControlReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single static slot, so each newly created window replaces the previous one there.
		AppConfig.activity = this;
		// 屏幕参数与userAgent，须在创建布局之前
		SystemInfo.buildUserAgent(this);

		// 按构造顺序创建：布局 -> 链接处理 -> JS接口 -> 节点处理
		appLayout = new AppLayoutView(this);
		// The layout is attached before the other helpers are created, so they can reach its views
		// from their constructors.
		setContentView(appLayout);
		schemaProcessor = new SchemaProcessor(this);
		apiManager = new ApiManager(this);
		nodeProcessor = new NodeProcessor(this);

		// 关闭所有窗口的广播
		closeAllReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Pages are told about the exit before finish() starts tearing the window down.
				appLayout.browserView.activityLifecycle.dispatchExit(AppcloudActivity.this);
				finish();
			}
		};
		// The action has the package name appended, so a close-all from another package with the
		// same prefix does not match.
		registerReceiver(closeAllReceiver, new IntentFilter(AppConfig.actionCloseAll + getPackageName()));

		// 音乐控制广播
		audioControlReceiver = new AudioControlReceiver(this);
		IntentFilter audioFilter = new IntentFilter();
		audioFilter.addAction(AppConfig.actionVideoCreate);
		audioFilter.addAction(AppConfig.actionVideoClosed);
		audioFilter.addAction(AppConfig.actionWhisperPlay);
		audioFilter.addAction(AppConfig.actionWhisperStop);
		audioFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		audioFilter.addAction(AudioPlayer.ACTION_PLAYSTATE);
		registerReceiver(audioControlReceiver, audioFilter);

		// Runs last, after every helper exists, because subclasses override it to drive their own
		// start-up.
		startPage();
	}

	/**
	 * 打开intent中home_url指定的页面（新窗口）
	 */
	protected void startPage() {
		Intent intent = getIntent();
		String url = intent.getStringExtra(AppConfig.homeUrlKey);
		// A window started without home_url shows nothing here.
		if (url == null) {
			return;
		}
		// Single-picture mode is set on the gallery before the page loads, so the page sees the
		// flag and index; the index defaults to 0.
		if (intent.getBooleanExtra(AppConfig.singlePicKey, false)) {
			apiManager.gallery.setViewSinglePicFlag(true);
			apiManager.gallery.setViewPicIndex(intent.getIntExtra(AppConfig.picIndexKey, 0));
		}
		appLayout.browserView.loadInNewPage(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The browser view's dispatchers tell the loaded pages about resume and pause.
		appLayout.browserView.resumeDispatcher.dispatch(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		appLayout.browserView.pauseDispatcher.dispatch(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// volatile so handlers on other threads see it and can skip work for a destroyed window.
		destroyed = true;
		appLayout.browserView.activityLifecycle.dispatchDestroy(this);
		// Matches the two registerReceiver calls in onCreate.
		unregisterReceiver(closeAllReceiver);
		unregisterReceiver(audioControlReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the API manager first, whatever the request code.
		apiManager.dispatchActivityResult(requestCode, resultCode, data);
		// page.open 带回调打开的窗口返回后执行回调
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			// The callback id is read from the shared ActivityLifecycle singleton. For example id
			// "cb1" with returned data "{a:1}" dispatches the javascript scheme followed by
			// "cb1({a:1})"; a missing extra is concatenated as "cb1(null)".
			String callbackId = ActivityLifecycle.getInstance().callbackId;
			schemaProcessor.dispatch(AppConfig.javascriptScheme + callbackId + "("
					+ data.getStringExtra(AppConfig.returnDataKey) + ")", "");
		}
	}

	/**
	 * 返回键交由webview处理（事件可能为null）
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Always consumed, so Back never falls through to the default finish; the web view
			// decides what going back does.
			apiManager.webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void returnToWindow() {
		apiManager.webview.goBackToWindow();
	}

	/**
	 * 设置返回给打开者的值
	 */
	public void setReturnValue(String js) {
		// The opener receives this as RESULT_OK with the string under returnDataKey once this
		// window finishes.
		setResult(RESULT_OK, new Intent().putExtra(AppConfig.returnDataKey, js));
	}
}
