/*
 * Records uncaught exceptions: it writes the stack trace of the exception and each of its causes
 * to a timestamped file under external storage, shows a short toast with the exception message,
 * then passes the exception to the default handler that was in place when this object was
 * constructed. Construct it before installing it, so the captured delegate is the earlier handler.
 */
package com.fenberen.imuapp.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String CRASH_REPORTER_EXTENSION = ".cr";
	public static final String TAG = "CrashHandler";
    /**
     * Evaluated once when the class loads; the directory may not exist yet, so saveCrashInfoToFile
     * creates it on demand.
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/iMusicFiles/crash/";
	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	/** 程序的Context对象 */
	private Context mContext;

	public CrashHandler(Context context) {
		this.mContext = context;
		// 获取系统默认的UncaughtException处理类
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		handleException(ex);
		// Delegation comes after the report is written, so the file exists before the previous
		// handler takes over.
		mDefaultHandler.uncaughtException(thread, ex);
	}
	private boolean handleException(Throwable ex) {
		if(ex != null){
			final String msg = ex.getLocalizedMessage();
			saveCrashInfoToFile(ex);
			// A Toast needs a Looper on the thread that shows it, so a new thread prepares one,
			// shows the message and then runs its loop.
			new Thread(){
				public void run() {
					Looper.prepare();
					Toast.makeText(mContext, "程序出错啦："+msg, Toast.LENGTH_SHORT).show();
					Looper.loop();
				};
			}.start();
		}
		return true;
	}
	
	 /**
     * 保存错误信息到文件中
     * 
     */

    private String saveCrashInfoToFile(Throwable ex) {

        StringWriter sw = new StringWriter();

        PrintWriter pw = new PrintWriter(sw);

        ex.printStackTrace(pw);

        LogUtil.e(this.getClass().getName(), "", ex);
        Throwable cause = ex.getCause();
        while (cause != null) {

            cause.printStackTrace(pw);

            cause = cause.getCause();

        }
        pw.close();
        String result = sw.toString();

        String calendar = "";

        try {
            Time t = new Time("GMT+8");
            t.setToNow();               // 取当前系统时间
            // Month from android.text.format.Time is zero-based and the time part is not
            // zero-padded, so 09:05:07 becomes 90507 after the dash.
            calendar = t.year * 10000 + t.month * 100 + t.monthDay + "-" + (t.hour * 10000 + t.minute * 100 + t.second);
            String fileName = "crash-" + calendar + CRASH_REPORTER_EXTENSION;

            File dir = new File(FILE_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File fileRoot = new File(FILE_PATH, fileName);
            FileOutputStream trace = new FileOutputStream(fileRoot);
            trace.write(result.getBytes());
            trace.flush();
            trace.close();
            return fileName;
        } catch (Exception e) {
            LogUtil.e(TAG, "an error occured while writing report file...", e);
        }
        return null;

    }
}
