/*
 * Application subclass created before any activity. It publishes itself as the static context,
 * installs the crash handler and configures the shared image loader. The instance must be set
 * first, because the crash path calls getContext().
 */
package com.obvanex.appcloud.app_imusicapp6091;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WacoApplication extends Application{
	private static WacoApplication instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		/*程序全局上下文*/
		instance = this;
		
		/*获取异常捕获的单例实例，并初始化，注册给定线程的处理程序，用于捕获程序可能产生的异常*/
		CrashHandler.getInstance().init(this);
		
		/*以下代码为图片加载器参数配置*/
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	    .threadPriority(Thread.NORM_PRIORITY - 2)
	    .threadPoolSize(3)
	    .denyCacheImageMultipleSizesInMemory()
	    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	    .diskCacheSize(50 * 1024 * 1024)
	    .tasksProcessingOrder(QueueProcessingType.LIFO)
	    .writeDebugLogs()
	    .build()
	    ;
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return instance;
	}
	
}
