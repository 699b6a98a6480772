/*
 * Main activity that listens for connectivity broadcasts while it is alive and drives the shared
 * webview cache timer. onCreate registers the receiver and starts the timer, and onDestroy undoes
 * both, so the two methods must be changed together.
 */
package com.obvanex.appcloud.app_imusicapp6091;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.activity.AppcloudMainActivity;
import com.obvanex.appcloud.activity.NetworkStateReceiver;
import com.obvanex.appcloud.core.layout.cache.WebviewCacheNotifier;

public class AppMain extends AppcloudMainActivity {
	private  NetworkStateReceiver networkReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		networkReceiver = new NetworkStateReceiver();
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// A receiver registered here must be unregistered in onDestroy, or the activity's receiver
		// outlives it.
		registerReceiver(networkReceiver, networkFilter); /*监听网络变化的广播*/
		
		/*启动缓存机制定时器*/
		WebviewCacheNotifier.getInstance().startTimer(NetworkUtils.getTimeout()); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(networkReceiver != null) {
			/*解除注册广播接收器*/
			unregisterReceiver(networkReceiver);  
			// Cleared so that a later pass cannot unregister the same receiver twice, which
			// Android rejects with an exception.
			networkReceiver = null;
		}
		

		WebviewCacheNotifier.getInstance().stopTimer();
		
	}

}
