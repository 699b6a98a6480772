/*
 * Decides whether cached tab pages need reloading by comparing times saved in SharedPreferences
 * with a timestamp map fetched from the server. init collects tabs by href and posts a Handler
 * message delayed three seconds, which runs checkUpdate. checkUpdate downloads the map into
 * timestamps and badges each tab whose saved time is older. needsRefresh and updateTimestamp then
 * read that map and save times, while startTimer repeats the check and stop cancels it.
 */
package com.obvanex.appcloud.core.layout.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.network.StreamToStringTask;
import com.obvanex.appcloud.util.AssetConfig;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.UrlUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 对需要缓存的Webview中的内容检查更新
 * 
 */
public final class WebviewCacheNotifier {

    /**
     * Only the first request in the process sends an empty If-Modified-Since header.
     */
    private static int requestCount=0;
    private static WebviewCacheNotifier instance = null;
    StreamToStringTask loader;
    HashMap<String, TabButton> cacheItems;
    private Context context;
    JSONObject timestamps;
    private static Timer timer;

    /**
     * 创建负责检查的实例，默认关闭状态。由init启动检查；
     */
    private WebviewCacheNotifier(){
    }
    
	public static WebviewCacheNotifier getInstance() {
		if(instance == null){
			instance = new WebviewCacheNotifier();
		}
		return instance;
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that first calls getInstance, and
	 * checkUpdate runs there even when the Timer thread posts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(cacheItems != null){
					checkUpdate();
				}
				break;
			}
		}
	};
	
	private void scheduleCheck() {
		// Removing the pending message first merges calls made within the three-second delay into
		// one check.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 1000*3L);
	}

	/**
	 * 初始化本对象。将要检测的Webview从tabs中提取
	 */
	public void init(Context context,List<TabButton> tabbuttons) {
		// tabbuttons must not be null, since size() is called before the null test below.
		if(tabbuttons.size()<=0){
			//没有按钮存在时，不执行初始化操作
			return;
		}
		this.context = context;
		if(tabbuttons != null){
			cacheItems = new HashMap<String, TabButton>();
			for (int i = 0; i < tabbuttons.size(); i++) {
				// Tabs sharing an href overwrite each other, so only the last one can be badged.
				String key = tabbuttons.get(i).getStyle().href;
				cacheItems.put(key, tabbuttons.get(i));
			}
		}
		scheduleCheck();
	}

	/**
	 * 检测更新，如果有需要更新的数据，置buttons的控件状态。<br/>
	 * 获取本地最近更新时间<br/>
	 * 获取服务器更新时间<br/>
	 * 比较，如果更新，修改对象中的标记<br/>
	 */
	private void checkUpdate() {
		// A non-null loader means a download is still running, so overlapping checks are dropped
		// until the callback clears it.
		if (cacheItems == null || cacheItems.size() <= 0 || loader!=null) {
			Log.i("WebviewCacheNotify", "checking return.");
			return;
		}
		loader = new StreamToStringTask(context, new AsyncCallbacks.ResultCallback() {
			@Override
			public void onResult(Object result, Object extra) {
				Log.i("WebviewCacheNotify", "check finish.");
				String res = (String) result;
				if (res != null) {
					// On a failed download, timestamps keeps the previous map, and badges are
					// judged against it.
					timestamps = JsonUtil.parseObject(res);
				}
				if (timestamps != null) {
					for (Map.Entry<String, TabButton> entry : cacheItems.entrySet()) {
						String key = cacheKey(entry.getKey());
						if (key.startsWith("more")) {
							continue;
						}
						TabButton tb = entry.getValue();
						String last = getTimestamp(key);
						String serverTime = timestamps.optString(key, "");
						// Times compare as text ignoring case, e.g. saved "1700" against server
						// "1800" is negative and shows the badge; a tab with no saved time gets
						// none.
						if (last.length() > 0 && serverTime != null
								&& last.compareToIgnoreCase(serverTime) < 0) {
							tb.showBadge();
						}
					}
				}
				loader = null;
			}
		});
		AssetConfig ap = AssetConfig.getInstance(context);
		// One request returns the map for every tab, looked up by cacheKey values.
		String url = (String) ap.getConfig().get("root_path") + "datalist?appid=" + ap.getAppId();
		if(requestCount==0){
			loader.addHeader("If-Modified-Since", "");
		}
		requestCount++;
        loader.execute(new String[]{url});
		Log.i("WebviewCacheNotify", "check start url=" + url);
	}

	public boolean needsRefresh(String key) {
		String keyTemp = cacheKey(key);
		if (keyTemp == null) {
			return true;
		}
		// Offline, a cached page is kept.
		if(!NetworkUtils.isNetworkConnected(context)){
			//没有网络
			return false;
		}
		boolean res = true;
		boolean check = false;
		synchronized (instance) {
			if (cacheItems != null && cacheItems.size() != 0
					&& cacheItems.containsKey(key)) {
				// A tracked tab absent from the map, or any tracked tab before the first check
				// finishes, is not refreshed.
				if (timestamps == null || !timestamps.has(keyTemp)) {
					res = false;
				} else {
					String last = getTimestamp(keyTemp);
					String serverTime = timestamps.optString(keyTemp, "");
					if(last.length()<=0){
						//无上次缓存时间时只保存服务器时间
						check = true;
						res = false;
					}else{
						// With a saved time, refresh only when it sorts before the server time;
						// saved "1800" against server "1700" keeps the cache.
						if(last.compareToIgnoreCase(serverTime)>=0){
							res = false;
						}
					}
				}
			}
			// A refresh stores the server time at once, so the next call for the key returns
			// false; an href not among the tabs keeps res true and saves whatever the map holds
			// for it, or an empty string.
			if((check||res) && timestamps!=null){
				saveTimestamp(keyTemp, timestamps.optString(keyTemp, ""));
			}
		}
		return res;
	}
	
	public void updateTimestamp(String key, String serverTime){
		String keyTemp = cacheKey(key);
		// Nothing is saved until a fetched map lists the key.
		if(timestamps == null || !timestamps.has(keyTemp)){
			return;
		}
		saveTimestamp(keyTemp, serverTime);
		Log.i("WebviewCacheNotify", "reload key : "+ keyTemp + "  time : " + serverTime);
	}
	
	final String getTimestamp(String key){

		// A missing key reads as an empty string, which callers treat as never cached.
		SharedPreferences pf = context.getSharedPreferences("webcache_timestamp", Context.MODE_PRIVATE);
		return pf.getString(key, "");
	}
	private void saveTimestamp(String key, String value) {

		SharedPreferences.Editor editor = context.getSharedPreferences("webcache_timestamp", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Key is the lowercased last '/' segment of the base URL plus the part of href past the base
	 * URL's length; e.g. base "a/B/Page.html" for href "a/B/Page.html?t=1" gives "page.html?t=1".
	 */
	static String cacheKey(String href) {
		if (href == null || href.length() == 0) {
			return "";
		}
		String baseUrl = UrlUtils.getBaseUrl(href);
		int baseUrlLength = baseUrl.length();
		int length = href.length();
		// The base URL must be no longer than href, or substring throws.
		String paramString = href.substring(baseUrlLength, length);

		String res = null;
		String url = baseUrl;
		if (url != null) {
			url = url.trim().toLowerCase();
			// 取地址的最后一段路径
			String[] split = url.split("/");
			if(url.length()>0&&split.length>0&&split[0]!=null){
				res = split[split.length-1];
			}
		}
		StringBuffer sb = new StringBuffer();
		if (res != null) {
			sb.append(res);
		}
		if (paramString != null) {
			sb.append(paramString);
		}
		return sb.toString();
	}

    /**
     * cacheItems and timestamps are kept, so needsRefresh still answers from the last fetched map.
     */
    public void stop(){
		if (loader != null) {
			loader.setCancelled(true);
			loader = null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		handler.removeMessages(0);
    }
    
    /**
     * The first tick comes after time seconds and then every time seconds; time must be positive
     * because Timer rejects a non-positive period.
     */
    public void startTimer(final int time){
    	if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Log.i("WebviewCacheNotify", "定时任务 ： startListener");
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.i("WebviewCacheNotify", "定时任务");
				scheduleCheck();
			}
		}, time * 1000, time * 1000);
	}
	
	 /**
	  * Unlike stop, this leaves a running download and any pending check message in place.
	  */
	 public static void stopTimer(){
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		Log.i("WebviewCacheNotify", "定时任务 ：stopListener");
	}
}
