/*
 * Shows a download progress screen for a file whose URL, name and size arrive as intent extras.
 * onCreate starts a MessageProgressTask with the handler and logs a "down_" event for the file.
 * The task then reports back through the handler: what 0 carries a percent in arg1, and what 1
 * with an Integer 0 in obj marks success.
 */
package com.obvanex.appcloud.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.MessageProgressTask;
import com.obvanex.appcloud.util.Statistics;

public class DownloadDialog extends Activity {

	private TextView fileSizeText;
	private TextView progressText;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn_newversion_loading);
		fileSizeText = (TextView) findViewById(R.id.tv_filesize);
		progressText = (TextView) findViewById(R.id.tv_progress);
		LinearLayout progressBarLayout = (LinearLayout) findViewById(R.id.seekbar_layout);
		progressBar = (ProgressBar) progressBarLayout.findViewById(R.id.progress_bar);
		progressBar.setProgress(0);
		
		String downLoadUrl = getIntent().getStringExtra("url");
		String fileName = getIntent().getStringExtra("fileName");
		String fileSize = getIntent().getStringExtra("fileSize");
		fileSizeText.setText("安装包大小" + fileSize);
		progressText.setText("0%");
		// The handler is a field initializer, so it exists before onCreate passes it to the task.
		MessageProgressTask task = new MessageProgressTask(this, fileName, handler);
		task.execute(new String[]{downLoadUrl});
		Statistics.logEvent(this, null, 2, "down_"+fileName);
	}
	
	/**
	 * Runs on the thread that created the activity, so it can update the text and bar directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 更新进度条
				int progress = msg.arg1;
				progressText.setText(String.valueOf(progress) + "%");
				progressBar.setProgress(progress);
				break;
			case 1: // 下载成功时进度设为100%
				// Only a result code of 0 moves the display to 100%; other codes leave the last
				// percent shown.
				if (((Integer) msg.obj).intValue() == 0) {
					progressText.setText("100%");
					progressBar.setProgress(100);
				}
				break;
			default:
				break;
			}
		};
		
	};
	
}
