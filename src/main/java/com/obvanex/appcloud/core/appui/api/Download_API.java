/*
 * Bridges script calls for the "downloader" interface to a bound DownloadMgrService and an
 * on-screen DownloadPanel. The constructor starts and binds the service, and download, showView
 * and delete do nothing until onServiceConnected stores the service reference. showView builds the
 * panel once and gives its handler to the service. onDestroy clears that handler, releases the
 * panel and unbinds, and it stops the service only when the activity is AppMain. deleteCache
 * clears several cache stores and then shows a toast.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.beans.PlayableItem;
import com.obvanex.appcloud.core.appui.clazz.DownloadPanel;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;

import org.json.JSONObject;

public class Download_API extends BaseApi {

	public static final String INTERFACE_NAME = "downloader";
	public static final String TAG = "Download_API";
	/**
	 * This is non-null only between showView and onDestroy. It stops showView from building a
	 * second panel.
	 */
	private DownloadPanel mDownloaderView;
	/**
	 * Set from the binder on connection and cleared on disconnection. While it is null, calls that
	 * need the service return silently.
	 */
	private DownloadMgrService mDownloadMgrService;
	private ServiceConnection mServiceConnection;

	public Download_API(AppcloudActivity activity) {
		super(activity);
		this.mDownloaderView = null;
		this.mDownloadMgrService = null;
		this.mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name,
					IBinder binder) {
				Download_API.this.mDownloadMgrService = ((DownloadMgrService.DownloadBinder) binder).getService();
				Log.i(TAG, "onServiceConnected");
			}

			public void onServiceDisconnected(ComponentName name) {
				Download_API.this.mActivity.unbindService(Download_API.this.mServiceConnection);
				Download_API.this.mDownloadMgrService = null;
				Log.i(TAG, "onServiceDisconnected");
			}
		};
		// The service is started as well as bound. With BIND_AUTO_CREATE the bind also creates it
		// if needed, and startService keeps it running past this binding until onDestroy calls
		// stopService.
		Intent startSrv = new Intent(activity, DownloadMgrService.class);
		activity.startService(startSrv);
		activity.bindService(startSrv, this.mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void onDestroy(AppcloudActivity activity) {
		super.onDestroy(activity);
		// Teardown runs only while the service is connected. The service's UI handler is cleared
		// before the panel is released, so the service no longer holds the panel's handler.
		if (this.mDownloadMgrService != null) {
			if (mDownloaderView != null) {
				this.mDownloadMgrService.setUiHandler(null);
				this.mDownloaderView.onRelease();
				mDownloaderView = null;
			}
			mActivity.unbindService(mServiceConnection);
			// Only AppMain stops the service and calls cleanUp. Other activities just unbind and
			// leave the started service running.
			if (mActivity instanceof AppMain) {
				Intent intent = new Intent(this.mActivity, DownloadMgrService.class);
				this.mActivity.stopService(intent);
				DownloadMgrService.cleanUp();
			}
		}
	}

	/**
	 * The request is dropped silently while the service is not connected. Otherwise addDownload is
	 * posted to the UI thread.
	 */
	public void download(PlayableItem item, boolean batchMode, int type) {
		if (this.mDownloadMgrService != null) {
			this.mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mDownloadMgrService.addDownload(item, batchMode, type);
				}
				
			});
		}
	}

	/**
	 * The JSON is ignored, so any attribute call simply shows the panel.
	 */
	public void setAttribute(JSONObject o) {
		this.showView();
	}

	public void showView()
	{
		// Returns early when the service is not bound yet or a panel already exists, so repeated
		// calls show only one panel.
		if (this.mDownloadMgrService == null || this.mDownloaderView != null)
			return;

		this.mDownloaderView = new DownloadPanel(mActivity, mDownloadMgrService);

		// The panel's handler is handed to the service before onShow is posted to the UI thread.
		this.mDownloadMgrService.setUiHandler(this.mDownloaderView.getHandler());
		this.mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mDownloaderView.onShow();
			}
			
		});
	}

	public void delete() {

		// Toggles the panel's edit mode on the UI thread. It does nothing unless both the service
		// and the panel exist.
		if (this.mDownloadMgrService != null && this.mDownloaderView != null)
			this.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Download_API.this.mDownloaderView.onEditToggle();
				}
			});
	}

	/**
	 * Clears the app cache directory, the CacheDirs root, the browser's cache and cookies (on the
	 * UI thread), two WebView database files and the image loader's disk cache, then shows a
	 * centred toast.
	 */
	public void deleteCache() {
		File cacheDir = new File(mActivity.getCacheDir()
				.getAbsolutePath());
		if (cacheDir.exists()) {
			CacheDirs.deleteCacheFile(cacheDir.getPath());
		}
		File appCacheRoot = CacheDirs.getCacheRoot(mActivity);
		CacheDirs.deleteCacheFile(appCacheRoot.getAbsolutePath());
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Download_API.this.mBrowserDiv.clearCacheAndCookies();
			}
		});

		// deleteDatabase returns whether the file was removed. The result is only logged, so a
		// missing database does not stop the rest of the cleanup.
		Log.i(TAG, "clearCahce: " + mActivity
				.deleteDatabase("webview.db"));

		Log.i(TAG, "clearCahce: " + mActivity
				.deleteDatabase("webviewCache.db"));

		ImageLoader.getInstance().clearDiskCache();

		Toast tst = Toast.makeText(mActivity, R.string.clear_cache_finish,
				Toast.LENGTH_SHORT);
		tst.setGravity(Gravity.CENTER, 0, 0);
		tst.show();
	}
}
