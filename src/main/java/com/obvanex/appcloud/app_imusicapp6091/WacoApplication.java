package com.obvanex.appcloud.app_imusicapp6091;

import android.app.Application;
import android.content.Context;

import com.b.a.a.a.b.c;
import com.b.a.b.a.g;
import com.b.a.b.d_2;
import com.b.a.b.e_2;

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
		e_2 config = new e_2.a_2(this)
	    .a()
	    .b()
	    .c()
	    .a(new c())
	    .d()
	    .a(g.LIFO)
	    .e()
	    .f()
	    ;
		d_2.a().a(config);
	}

	public static Context getContext() {
		return instance;
	}
	
}
