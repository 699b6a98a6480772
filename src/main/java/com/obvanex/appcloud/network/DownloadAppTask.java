/*
 * Downloads an APK over HTTP on a background thread and mirrors its progress in a status-bar
 * notification identified by notificationId. When external storage is mounted at construction, the
 * file is written as a ".tmp" file in the cache "temp" directory and renamed once complete;
 * otherwise it goes to app-private storage. download returns 0 on success, -2 on HTTP 504 and -1
 * on every other failure. onPostExecute turns these codes into a failure notice or a retry button.
 * The static startTimes map, keyed by messageId, supplies both the file name and the notification
 * timestamp, so callers must fill it before execute.
 */
package com.obvanex.appcloud.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.obvanex.appcloud.activity.DownloadAppReceiver;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载应用任务
 * */
public final class DownloadAppTask extends AsyncTask {
	/**
	 * State 0 means no bytes have been written yet, 1 means bytes are being written, and 2 means
	 * 100% has been shown. onProgressUpdate picks the notification layout from this value.
	 */
	private int state = 0;
	private Context context;
	private int notificationId;
	private String url;
	private NotificationManager notificationManager;
	private String messageId;
	private String title;
	/**
	 * Shared across all tasks. An absent messageId makes the file name "null.apk" and makes
	 * onProgressUpdate show the failure layout.
	 */
	public static HashMap<String,Long> startTimes = new HashMap<String,Long>();
	private boolean externalStorage = true;
	private String fileName;
	private String tempDir;
	/**
	 * Counts read chunks since the last published update.
	 */
	int progressCount = 0;
	

	private Integer download(String... args) {
		this.url = null;

		if (args == null)
			return -1;

		this.url = args[0];
		if (this.url == null)
			return -1;

		Log.i("AsyncDownloadApp", "msgId : url " + this.url);

		// The name comes from the start time stored for this messageId, for example 1700000000000
		// gives "1700000000000.apk".
		fileName = startTimes.get(messageId) + ".apk";
		if (externalStorage) {
			File f = new File(tempDir);
			if (!f.exists() || !f.isDirectory()) {
				// mkdir creates only the last path segment. If that fails, the download is
				// abandoned with -1.
				if (!f.mkdir())
					return -1;
			}
		}
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		// 设置PROXY
		final String proxyHost = NetworkUtils.getProxyHost();
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost,
					NetworkUtils.getProxyPort());
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		httpClient.setParams(params);
		// HttpGet parses the string as a URI and rejects raw spaces. The encoded URL is also kept
		// in this.url for the retry intent.
		this.url = this.url.replaceAll(" ", "%20");
		HttpGet httpGet = new HttpGet(this.url);

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			final HttpResponse httpResp = httpClient.execute(httpGet);

			if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) // 如果状态码为200,就是正常返回
			{
				is = httpResp.getEntity().getContent();
				final long contentLength = httpResp.getEntity().getContentLength();

				final byte[] data = new byte[3072];
				int offset = 0;
				int readBytes;

				if (externalStorage) {
					// Writing to a ".tmp" name keeps a partial file from being found under the
					// final name until the rename below.
					fos = new FileOutputStream(tempDir + "/" + fileName + ".tmp");
					
				} else {
					// 安装程序按文件地址读取安装包，只给它读的权限
					fos = context.openFileOutput(fileName,
							Context.MODE_WORLD_READABLE);
				}
				while ((readBytes = is.read(data)) > 0) {
					state = 1;
					fos.write(data, 0, readBytes);
					offset += readBytes;
					final float p = offset * 100.0f / contentLength;
					
					progressCount++;
					// Updates are published every 501 reads. With chunks of up to 3072 bytes, that
					// is about 1.5 MB between updates, plus one update whenever the integer
					// percent reaches 100.
					if (progressCount > 500) {
						this.publishProgress(new Integer[]{(int)p});
						progressCount = 0;
					} else if ((int)p == 100){
						this.publishProgress(new Integer[]{(int)p});
					}
				}
				// Guarantees a final 100 update, which moves state to 2 and produces the install
				// notification.
				this.publishProgress(new Integer[]{100});
				is.close();
				fos.close();
				httpGet.abort();
				
				if (externalStorage) {
					File tmpFile = new File(tempDir + "/" + fileName + ".tmp");
					File file = new File(tempDir + "/" + fileName);
					tmpFile.renameTo(file);
				}
				return 0;
			} else if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
					|| httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_GATEWAY //网关无响应
					||httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST)//错误请求
					{
				Log.i("DownloadTask", "SC_MOVED_TEMPORARILY");
				httpGet.abort();
				return -1;
			} else if (httpResp.getStatusLine().getStatusCode() == 504) //网关超时
				return -2;
		} catch (Exception x) // 网络异常
		{
			// Both streams are closed quietly so that a failing close cannot mask the -1 result.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			httpGet.abort();
			return -1;
		}
		return -1;

	}

	@SuppressWarnings("unchecked")
	@Override
	protected final Integer doInBackground(final Object[] params) {
		// The argument array must itself be a String[], as when a String[] is passed to execute.
		// Separate String varargs would arrive as an Object[] and fail this cast.
		return this.download((String[]) params);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void onProgressUpdate(final Object[] values) {
		super.onProgressUpdate((Integer[]) values);
		// A cancelled task removes its notification instead of updating it.
		if (this.isCancelled()) {
			if (notificationManager != null)
				notificationManager.cancel(this.notificationId);
			return;
		}
		final int p = ((Integer[]) values)[0];
		Notification notification;
		RemoteViews contentView;
		Context appContext = this.context
				.getApplicationContext();
		
		if (!startTimes.containsKey(this.messageId)) {
			notification = new Notification(
					R.drawable.notification, this.fileName,
					System.currentTimeMillis());
			contentView = new RemoteViews(appContext.getPackageName(),
					R.layout.download_app_notification_layout);
			contentView.setTextViewText(R.id.download_app_name,
					title);
			
			contentView.setViewVisibility(R.id.download_app_btn, RelativeLayout.VISIBLE);
			contentView.setViewVisibility(R.id.download_app_btn2, RelativeLayout.GONE);
			contentView.setTextViewText(R.id.download_app_btn,
					"下载失败");
			Intent intent = new Intent();
			notification.contentView = contentView;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(this.notificationId, notification);
		} else {
			notification = new Notification(
					R.drawable.notification, this.fileName,
					startTimes.get(this.messageId));
			contentView = new RemoteViews(appContext.getPackageName(),
					R.layout.download_app_notification_layout);
			contentView.setTextViewText(R.id.download_app_name,
					title);
			contentView.setTextViewText(R.id.download_app_progres,
					p + "%");
			contentView.setProgressBar(R.id.download_app_pb, 100,
					p, false);
			// Any update reaching 100 moves the task to its finished state, whatever state it had
			// before.
			if (p == 100) {
				state = 2;
			}
			Intent appIntent;
			switch (state) {
			case 1:
				contentView.setTextViewText(R.id.download_app_btn,
						"下载中");
				contentView.setViewVisibility(R.id.download_app_content, RelativeLayout.GONE);
				contentView.setViewVisibility(R.id.download_app_progress_layout, RelativeLayout.VISIBLE);
				break;
			case 2:
				contentView.setViewVisibility(R.id.download_app_btn, RelativeLayout.GONE);
				contentView.setViewVisibility(R.id.download_app_btn2, RelativeLayout.VISIBLE);
				appIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri;
				// The URI must point to where download wrote the file. openFileOutput places
				// private files under getFilesDir.
				if (externalStorage)
					uri = Uri.fromFile(new File(tempDir, this.fileName));
				else
					uri = Uri.fromFile(new File(context
							.getFilesDir(), this.fileName));
				// An ACTION_VIEW intent with the package-archive MIME type opens the system
				// installer when the notification is tapped.
				appIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				final PendingIntent contentIntent = PendingIntent
						.getActivity(context, this.notificationId, appIntent,
								0);
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, "下载完成", "安装",
						contentIntent);
				break;
			default:
				break;
			}
			notification.contentView = contentView;
			notificationManager.notify(this.notificationId, notification);
		}

	}

	@Override
	protected final void onPostExecute(final Object result) {
		Integer res = (Integer) result;
		super.onPostExecute(res);

		// Result -1 shows a dismissible failure notice. Result 0 needs no change, since progress
		// updates have already shown completion.
		if (-1 == res) {
			Notification notification;
			RemoteViews contentView;
			Context appContext = this.context
					.getApplicationContext();
			
			if (!startTimes.containsKey(this.messageId)) {
				notification = new Notification(
						R.drawable.notification, this.fileName,
						System.currentTimeMillis());
			} else {
				notification = new Notification(
						R.drawable.notification, this.fileName,
						startTimes.get(this.messageId));
			}
			contentView = new RemoteViews(appContext.getPackageName(),
					R.layout.download_app_notification_layout);
			contentView.setTextViewText(R.id.download_app_name,
					title);	
			contentView.setViewVisibility(R.id.download_app_btn, RelativeLayout.VISIBLE);
			contentView.setViewVisibility(R.id.download_app_btn2, RelativeLayout.GONE);
			contentView.setTextViewText(R.id.download_app_btn,
					"下载失败");
			Intent intent = new Intent();
			notification.contentView = contentView;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(this.notificationId, notification);
		} else if (-2 == res){
			Notification notification;
			RemoteViews contentView;
			Context appContext = this.context
					.getApplicationContext();
			
			if (!startTimes.containsKey(this.messageId)) {
				notification = new Notification(
						R.drawable.notification, this.fileName,
						System.currentTimeMillis());
			} else {
				notification = new Notification(
						R.drawable.notification, this.fileName,
						startTimes.get(this.messageId));
			}
			contentView = new RemoteViews(appContext.getPackageName(),
					R.layout.download_app_notification_layout);	
			contentView.setViewVisibility(R.id.download_app_btn, RelativeLayout.VISIBLE);
			contentView.setViewVisibility(R.id.download_app_btn2, RelativeLayout.GONE);
			contentView.setTextViewText(R.id.download_app_btn,
					"重新下载");
		
			// The retry button broadcasts to DownloadAppReceiver with the URL, message id,
			// notification id and title, so the download can be restarted.
			Intent intent = new Intent(this.context, DownloadAppReceiver.class);
                       
			intent.putExtra(AppConfig.homeUrlKey, this.url);
			intent.putExtra("notify_id", ""+this.messageId);
			intent.putExtra("id", this.notificationId);
			intent.putExtra("title", this.title);
			intent.setAction(AppConfig.downloadAppAction);
			intent.setAction(AppConfig.installAppAction);
			PendingIntent contentIntent = PendingIntent.getBroadcast(
					this.context, this.notificationId, intent,
					0);
			contentView.setOnClickPendingIntent(R.id.download_app_btn, contentIntent);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context).setContent(contentView).setOngoing(true);
			
			notification.contentView = contentView;
			
			// Records status 2 for this notification id in the receiver's shared map before the
			// retry notification is posted.
			DownloadAppReceiver.downloadStatusMap.put(String.valueOf(this.notificationId), 2);
			notificationManager.notify(this.notificationId, notification);
			
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	public DownloadAppTask(Context context, int id, String msgId, String title) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notificationId = id;
		// Storage location is chosen once, at construction, and is not checked again during the
		// download.
		externalStorage = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		this.messageId = msgId;
		this.title = title;
		tempDir = CacheDirs.getCacheDir(this.context, "temp");
		Log.i("AsyncDownloadApp", " msgId : " + msgId + " " + title);
	}
	
	

}
