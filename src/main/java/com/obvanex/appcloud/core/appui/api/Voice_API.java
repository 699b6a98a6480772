/*
 * Exposes audio playback calls to web scripts under "voice" by delegating to VoiceService. The
 * constructor both starts and binds that service. Each playback call does nothing, or returns
 * false, -1 or "", until onServiceConnected has set mVoiceService. The two-argument play stores a
 * script in whisperJS and registers a broadcast receiver. When the stop action arrives, the
 * receiver dispatches that script and unregisters itself. onDestroy unbinds, and only when the
 * activity is AppMain does it also stop the service.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.multimedia.VoiceService;

public class Voice_API extends BaseApi {
	private final String TAG = "Voice_API";
	private final String INTERFACE_NAME = "voice";
	private VoiceService mVoiceService;
	
	public Voice_API(AppcloudActivity activity) {
		super(activity);
		Intent intent = new Intent(activity,VoiceService.class);
		activity.startService(intent);
		// The service is both started and bound, so unbinding alone does not destroy it.
		activity.bindService(intent, mVoiceConnection,Context.BIND_AUTO_CREATE);
		
		
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	//Service连接器
	private ServiceConnection mVoiceConnection = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference turns later calls into no-ops until a new connection arrives.
			mVoiceService = null;
			mActivity.unbindService(mVoiceConnection);
			Log.i("VoiceService","unbind in " +  mActivity);
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the service hands back its own LocalBinder.
			mVoiceService = ((VoiceService.LocalBinder)binder).getService();
			Log.i("VoiceService","onbind in " +  mActivity);
		}
	};
	//使用一个Service后解绑定，但Service并不会因此销毁，只有START和BIND都不存在的时候才真正的销毁Service

	
	/**
	 * 取得输入流并播放
	 * @param uriData
	 */
	public  void play(String uriData){
			if(mVoiceService !=null)
				mVoiceService.play(uriData);
	}
	
	/**
	 * Script dispatched when the stop broadcast arrives. Each play call with a callback overwrites
	 * the earlier one.
	 */
	private String whisperJS = null;
	
	/**
	 * 取得输入流并播放
	 * @param uriData
	 * @param callback
	 */
	public  void play(String uriData,String callback){
		// 创建接收器
		if (mVoiceService!=null) {
			whisperJS = callback;
			RegisterWhisperReceiver();
			mVoiceService.play(uriData);
		}
	}
	
	WhisperReceiver whisperReceiver;
	/**
	 * Only one receiver is registered at a time. A later call while one is registered changes only
	 * whisperJS.
	 */
	public void RegisterWhisperReceiver(){
		// 创建接收器
		if(whisperReceiver==null){
			whisperReceiver = new WhisperReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(AppConfig.actionWhisperPlay);
			filter.addAction(AppConfig.actionWhisperStop);
			mActivity.registerReceiver(whisperReceiver, filter);
			
		}
	}
	
	/**
	 * 恢复播放
	 */
	public  void play(){
		if(mVoiceService !=null)
			mVoiceService.resume();
	}
	
	/**
	 * 暂停播放
	 */
	public  void pause(){
		if(mVoiceService !=null)
			mVoiceService.pause();
	}
	
	/**
	 * 停止播放<br>
	 * 	停止后将无法在进行暂停和恢复播放操作。
	 */
	public  void stop(){
		if(mVoiceService !=null)
			mVoiceService.stop();
	}

	/**
	 * 当前音频是否正在播放中
	 * @return
	 */
	public  boolean isPlaying(){
		return mVoiceService==null?false:mVoiceService.isPlaying();
	}
	
	 /**
	  * 获取剩余时间
	  * @return
	  */
	 public  int getRemainTime(){
		 // Returns -1 when no service is connected.
		 return mVoiceService==null?-1:mVoiceService.getRemainingTime();
	 }
	 /**
	  * 获取播放地址
	  * @return
	  */
	 public  String getPlayingUrl(){
		 // Returns "" when no service is connected.
		 return mVoiceService==null?"":mVoiceService.getCurrentUrl();
	 }
	 
	 @Override
	 public void onDestroy(AppcloudActivity activity) {
	 	super.onDestroy(activity);
		Log.d(TAG, "exit system stop music 2");
		// Unbinds only when a connection was made.
		if (mVoiceService!=null) {
			mActivity.unbindService(mVoiceConnection);
			// Only AppMain stops the service. Other activities leave it running after they unbind.
			if (mActivity instanceof AppMain) {
				Intent intent = new Intent(mActivity,VoiceService.class);
				mActivity.stopService(intent);
			}
		}
	 }

	 
	 /**
	  * 收到停止广播后执行回调脚本并注销接收器
	  */
	 final class WhisperReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The play action is registered but ignored here. Only stop runs the script.
				if (action.equalsIgnoreCase(AppConfig.actionWhisperStop)) {
					mActivity.schemaProcessor.dispatch(whisperJS, null);
					// Unregistered and set to null so that the next play with a callback registers
					// a fresh receiver.
					mActivity.unregisterReceiver(whisperReceiver);
					whisperReceiver = null;
				}
			}
	 }
}
