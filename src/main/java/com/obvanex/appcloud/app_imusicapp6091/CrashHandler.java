/*
 * Replaces the process-wide uncaught exception handler and keeps the previous one as a fallback.
 * On a crash, handleException decides whether to handle it. If it does, a helper thread shows a
 * toast, gathers package and Build fields into the shared infos properties and writes them with
 * the stack trace to a private file. Meanwhile the crashing thread waits, schedules the main
 * activity to relaunch through AlarmManager and kills the process. init must run with a context
 * before any crash, because collecting and saving both read that context.
 */
package com.obvanex.appcloud.app_imusicapp6091;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.util.Properties;

public final class CrashHandler implements UncaughtExceptionHandler {
	/**
	 * The handler that was installed before init, used only when handleException declines the
	 * crash.
	 */
	private UncaughtExceptionHandler defaultHandler;
	/*CrashHandler实例*/
	private static CrashHandler instance;
	Context context;
	/*用来存储设备信息和异常信息*/
	private Properties infos = new Properties();

	/* 获取CrashHandler实例 ,单例模式*/
	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();

		return instance;
	}

	private CrashHandler() {
	}

	/** 初始化*/
	public void init(Context context) {
		this.context = context;
		/*获取系统默认的UncaughtException处理器*/
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		/*设置该CrashHandler为程序的默认处理器*/
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	public void uncaughtException(Thread thread, final Throwable ex) {

		// False only when the throwable has no localized message; a null throwable counts as
		// handled.
		boolean canHandle = handleException(ex);
		
		/*如果用户没有处理则让系统默认的异常处理器来处理*/
		if (!canHandle && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// Gives the toast thread about three seconds to show its message and write the
				// report before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "Error : ", e);
			}
			System.out.println("uncaughtException");
			/*退出程序*/
			Intent intent = new Intent(WacoApplication.getContext(), AppMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent restartIntent = PendingIntent.getActivity(
					WacoApplication.getContext(), 0, intent, 0); // 重启应用程序
			AlarmManager mgr = (AlarmManager) WacoApplication.getContext()
					.getSystemService(Context.ALARM_SERVICE);
			// Schedules the relaunch one second ahead on the wall clock; the process dies right
			// after, so this alarm is what restarts the app.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
					restartIntent);
			android.os.Process.killProcess(android.os.Process.myPid());

			System.exit(0); // 结束程序
		}
	}

	/**自定义错误处理,收集设备信息并保存错误报告*/
	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			Log.w("CrashHandler", "handleException --- ex==null");
			return true;
		}
		final String msg = ex.getLocalizedMessage();
		// With no message, the crash goes to the previous handler, or to the restart path if there
		// is none.
		if (msg == null) {
			return false;
		}
		/*使用Toast提示用户*/
		new Thread() {
			@Override
			public void run() {
				// A Toast needs a Looper on this background thread; loop() then blocks this thread
				// until the process is killed.
				Looper.prepare();
				Toast.makeText(WacoApplication.getContext(), "应用出现错误,将为您重启.",
						Toast.LENGTH_SHORT).show();
				/*收集设备信息*/
				collectDeviceInfo(context);
				/*保存错误报告文件*/
				saveCrashInfo(ex);
				Looper.loop();
			};

		}.start();
		return true;
	}

	/* 保存错误信息到文件中*/
	private String saveCrashInfo(Throwable ex) {

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Appends the trace of each nested cause in turn after the top-level trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String result = writer.toString();
		Log.e("exception", result);
		printWriter.close();
		infos.put("EXEPTION", ex.getLocalizedMessage());
		infos.put("STACK_TRACE", result);
		String fileName=null;
		try {
			Time now = new Time("GMT+8");
			now.setToNow();
			// Month is zero-based, hence the +1: month index 2 on day 5 gives year*10000 + 305.
			// For time, 9:05:07 gives 90507, with no leading zero on the hour.
			int date = now.year * 10000 + (now.month + 1) * 100 + now.monthDay;
			int time = now.hour * 10000 + now.minute * 100 + now.second;
			fileName = "crash-" + date + "-" + time + ".cr";
			FileOutputStream trace = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			infos.store(trace, "");
			trace.flush();
			trace.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing report file...", e);
			// A null name tells the caller that no report was written; handleException ignores the
			// return value.
			fileName = null;
		}
		return fileName;
	}

	/** 收集设备信息*/
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is stored as "not set" so the properties never hold a null
				// value.
				String versionName = pi.versionName == null ? "not set"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "Error while collect package info", e);
		}
		// Reads every declared static field of Build by reflection and stores its string form
		// under the field name; a field that fails is logged and skipped.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null) + "");
			} catch (Exception e) {
				Log.e("CrashHandler", "Error while collect crash info", e);
			}
		}
	}
}
