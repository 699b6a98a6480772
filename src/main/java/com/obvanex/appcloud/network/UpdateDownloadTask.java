/*
 * Downloads a file, which the code then opens as an Android package, while a status-bar
 * notification shows progress. The constructor picks external storage if it is mounted, and
 * onPreExecute posts a 0% notification. downloadFile runs on the worker thread with the URL and an
 * optional user agent, and each buffer publishes a percentage that showProgress turns into
 * notification updates. showResult then either removes the notification and shows a toast on -1,
 * or posts a completion notification and starts the installer. All notifications share id 1, so
 * each one replaces the last.
 */
package com.obvanex.appcloud.network;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.popup.TipToast;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.CacheDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateDownloadTask extends AsyncTask {
    private String cacheDir = "";
    private Context context;
    private String fileName;
    private NotificationManager notificationManager;
    private int notificationId;
    /**
     * Decided once in the constructor; downloadFile, showResult and both install intents read it
     * to locate the same file.
     */
    private boolean useExternalStorage = true;

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadFile((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        Integer[] progress = (Integer[]) values;
        super.onProgressUpdate(progress);
        // After cancellation a progress update removes the notification instead of redrawing it.
        if (isCancelled()) {
            cancelNotification(this.notificationId);
        } else {
            showProgress(this.notificationId, progress[0].intValue());
        }
    }

    public UpdateDownloadTask(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        this.notificationManager = (NotificationManager) this.context.getSystemService("notification");
        this.notificationId = 1;
        if (!Environment.getExternalStorageState().equals("mounted")) {
            this.useExternalStorage = false;
        }
        this.cacheDir = CacheDirs.getCacheDir(this.context, "download");
    }

    private Integer downloadFile(String... args) {
        // Expects the URL at index 0 and, optionally, a user agent at index 1; a null array or
        // null URL returns -1 before any request.
        if (args == null) {
            return -1;
        }
        String url = args[0];
        String userAgent = args.length >= 2 ? args[1] : null;
        if (url == null) {
            return -1;
        }
        if (this.useExternalStorage) {
            File dir = new File(this.cacheDir);
            // mkdir creates only the last path level, so a missing parent directory makes the
            // download fail with -1; internal storage skips this because openFileOutput writes
            // into the files directory.
            if ((!dir.exists() || !dir.isDirectory()) && !dir.mkdir()) {
                return -1;
            }
        }
        if (this.fileName == null || this.fileName.trim().length() == 0) {
            String name = url.substring(url.lastIndexOf("/") + 1);
            if (name == null || name.trim().length() <= 0) {
                name = AppConfig.md5Hex(url);
            } else {
                name = name.replace('\\', ' ');
                name = name.replace('/', ' ');
                name = name.replace(':', ' ');
                name = name.replace('*', ' ');
                name = name.replace('?', ' ');
                name = name.replace('<', ' ');
                name = name.replace('>', ' ');
                name = name.replace('|', ' ');
            }
            this.fileName = name;
        }
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpParams params = defaultHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        // The proxy from NetworkUtils, when set, becomes the default route for this client.
        String proxyHost = NetworkUtils.getProxyHost();
        if (proxyHost != null) {
            params.setParameter("http.route.default-proxy", new HttpHost(proxyHost, NetworkUtils.getProxyPort()));
        }
        defaultHttpClient.setParams(params);
        HttpGet httpGet = new HttpGet(url);
        if (userAgent != null) {
            httpGet.setHeader("User-Agent", userAgent);
        }
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            HttpResponse response = defaultHttpClient.execute(httpGet);
            // Only a 200 writes a file; a 302 is logged and aborted, and it and every other status
            // return -1.
            if (response.getStatusLine().getStatusCode() == 200) {
                inputStream = response.getEntity().getContent();
                long contentLength = response.getEntity().getContentLength();
                byte[] buffer = new byte[3072];
                int total = 0;
                if (this.useExternalStorage) {
                    // On external storage the body goes to a ".tmp" file renamed after the last
                    // byte, so the final name appears only for a complete download; internal
                    // storage writes straight to the final name.
                    fileOutputStream = new FileOutputStream(this.cacheDir + "/" + this.fileName + ".tmp");
                } else {
                    // the installer reads the package by its file address: readable, not writable, by others
                    fileOutputStream = this.context.openFileOutput(this.fileName, Context.MODE_WORLD_READABLE);
                }
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    total += read;
                    // Percent is total × 100 ÷ content length, e.g. 1536 of 3072 bytes gives 50;
                    // it is published after every buffer.
                    publishProgress(new Integer[]{(int) ((((float) total) * 100.0f) / ((float) contentLength))});
                }
                inputStream.close();
                fileOutputStream.close();
                // Aborting after the body has been consumed releases the connection.
                httpGet.abort();
                if (this.useExternalStorage) {
                    new File(this.cacheDir + "/" + this.fileName + ".tmp").renameTo(new File(this.cacheDir + "/" + this.fileName));
                }
                return 0;
            } else if (response.getStatusLine().getStatusCode() == 302) {
                Log.i("DownloadTask", "SC_MOVED_TEMPORARILY");
                httpGet.abort();
            }
            return -1;
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception closeError) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception closeError) {
                }
            }
            httpGet.abort();
            return -1;
        }
    }

    /**
     * Runs on the UI thread from onPostExecute; -1 clears the progress notification and shows a
     * failure toast for 2000 ms.
     */
    protected void showResult(Integer result) {
        super.onPostExecute(result);
        if (-1 == result.intValue()) {
            cancelNotification(this.notificationId);
            new TipToast(this.context).showFor(this.context.getString(R.string.download_fail), 2000);
            return;
        }
        Notification notification = new Notification(android.R.drawable.stat_sys_download_done, null, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        String text = String.valueOf(this.fileName) + "下载完成";
        Intent intent = new Intent("android.intent.action.VIEW");
        // The URI points where downloadFile wrote the file, and the package MIME type makes this
        // VIEW intent open the installer when the notification is tapped.
        intent.setDataAndType(this.useExternalStorage ? Uri.fromFile(new File(this.cacheDir, this.fileName)) : Uri.fromFile(new File(this.context.getFilesDir(), this.fileName)), "application/vnd.android.package-archive");
        notification.setLatestEventInfo(this.context.getApplicationContext(), null, text, PendingIntent.getActivity(this.context, 0, intent, 0));
        this.notificationManager.notify(this.notificationId, notification);
        Intent installIntent = new Intent("android.intent.action.VIEW");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(this.useExternalStorage ? Uri.fromFile(new File(this.cacheDir, this.fileName)) : Uri.fromFile(new File(this.context.getFilesDir(), this.fileName)), "application/vnd.android.package-archive");
        // The cast after this call needs the context given to the constructor to be an Activity.
        this.context.startActivity(installIntent);
        ((Activity) this.context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Notification notification = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Context applicationContext = this.context.getApplicationContext();
        String text = String.valueOf(this.fileName) + "下载进度:0%";
        Intent intent = new Intent();
        try {
            // A failure while filling in the notification is printed, and the notification is
            // still posted.
            notification.setLatestEventInfo(applicationContext, null, text, PendingIntent.getActivity(this.context, 0, intent, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.notificationManager.notify(this.notificationId, notification);
    }

    public void showProgress(int id, int percent) {
        Context applicationContext = this.context.getApplicationContext();
        Notification notification = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Only percentages divisible by 5 are posted, e.g. 0, 5, … 100; for other values the
        // notification built above is discarded.
        if (percent % 5 == 0) {
            String text = String.valueOf(this.fileName) + "下载进度:" + percent + "%";
            Intent intent = new Intent();
            notification.setLatestEventInfo(applicationContext, null, text, PendingIntent.getActivity(this.context, 0, intent, 0));
            this.notificationManager.notify(id, notification);
        }
    }

    private void cancelNotification(int id) {
        if (this.notificationManager != null) {
            this.notificationManager.cancel(id);
        }
    }
}
