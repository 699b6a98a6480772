/*
 * The main window replaces the plain page load with a start-up sequence. startPage runs inside
 * super.onCreate, so the splash and the local version check begin before Statistics.init, the push
 * alarm update and the notification report. The checker posts to startHandler: message 1 starts
 * the online version check and message 0 loads the global layout node. Later intents from
 * notifications are routed through the link handler instead of restarting the window.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AssetConfig;
import com.obvanex.appcloud.util.Statistics;
import com.obvanex.appcloud.util.VersionChecker;

/**
 * 主窗口：启动画面 -> 本地数据/版本 -> 检查更新 -> 全局布局 -> 首页
 */
public abstract class AppcloudMainActivity extends AppcloudActivity {

	// 1：本地数据就绪，检查更新；0：检查更新结束，加载全局布局与首页
	private final Handler startHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroy are dropped, so no loading starts on a dead
			// window.
			if (destroyed) {
				return;
			}
			if (msg.what == 1) {
				// The same handler is passed on, so the update check can post back to it.
				apiManager.util.checkVersion(this);
			} else if (msg.what == 0) {
				// 通知打开的首页
				String url = getIntent().getStringExtra(AppConfig.homeUrlKey);
				if (url != null) {
					// A home_url from the launch intent is set as the custom start address before
					// the global node loads.
					AssetConfig.getInstance(AppcloudMainActivity.this).setCustomUrl(url);
				}
				nodeProcessor.loadGlobalNode();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Statistics.init(this);
		// These run after super.onCreate, which has already started the splash and version check.
		PushService.updateAlarm(this);
		reportNotification(getIntent());
	}

	@Override
	protected void startPage() {
		// Overrides the base behavior, so a home_url here is not opened in a new page; the handler
		// uses it later as the custom address.
		apiManager.splash.initStartAnim();
		new VersionChecker().check(this, startHandler);
	}

	/**
	 * 点击通知、下载通知时带 home_url / target 回到主窗口
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		reportNotification(intent);
		String url = intent.getStringExtra(AppConfig.homeUrlKey);
		if (url != null) {
			String target = intent.getStringExtra("target");
			// With no target extra the link opens in the current view, using the self target.
			schemaProcessor.dispatch(url, target == null ? AppConfig.selfTarget : target);
		}
	}

	private void reportNotification(Intent intent) {
		String notifyId = intent.getStringExtra("notify_id");
		if (notifyId != null) {
			// Only intents that carry notify_id are reported as read.
			PushService.reportMessageRead(this, notifyId, R.string.msgRefernum);
		}
	}
}
