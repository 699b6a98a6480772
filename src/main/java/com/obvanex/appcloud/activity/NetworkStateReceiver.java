/*
 * Reacts to connectivity broadcasts by recording the current network type in NetworkUtils and
 * setting the interval used both by the web-view cache timer and by the network timeout.
 */
package com.obvanex.appcloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obvanex.appcloud.core.layout.cache.WebviewCacheNotifier;
import com.obvanex.appcloud.network.NetworkUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Log.i("NetworkStateReceiver", "接收到网络变化广播 : " + action);
		
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			ConnectivityManager connManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // Wi-Fi maps to "wifi" and mobile to whatever getMobileNetworkType returns; any other
            // type leaves type null, which falls to the default interval.
            if(networkInfo != null && networkInfo.isAvailable()){
            	String type = null;
            	if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
            		type = "wifi";
            	}
            	else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
            		type = NetworkUtils.getMobileNetworkType(context);
            	}
            	NetworkUtils.setNetworkTypeName(type);
            	// Every branch overwrites the starting 900: wifi, 3G and unmatched types get 15 *
            	// 60 = 900, 4G gets 600, and 2G and "unkown" get 1800.
            	int timer = 900;
            	if("wifi".equals(type) || "3G".equals(type)){
            		timer = 15 * 60;
            	}else if("4G".equals(type)){
            		timer = 10 * 60;
            	}else if("2G".equals(type) || "unkown".equals(type)){
            		timer = 30 * 60;
            	}else{
            		timer = 15 * 60;
            	}
            	WebviewCacheNotifier.getInstance().startTimer(timer);
            	NetworkUtils.setTimeout(timer);
            	// 网络连接
            } 
            else
            {
            	// With no usable network the type becomes "no" and the cache timer stops.
            	NetworkUtils.setNetworkTypeName("no");
            	WebviewCacheNotifier.getInstance().stopTimer();
            }
        }
	}
}
