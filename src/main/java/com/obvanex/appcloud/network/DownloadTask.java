/*
 * Runs one download per AsyncTask. doInBackground takes the item's URL from fileName, asks for the
 * remaining bytes with a Range header when a partial file exists, and writeStream writes the body
 * into the local file at the current size offset. Each state change goes through publishProgress,
 * which on the main thread sets the item state and sends message what 0 with the task type in
 * arg1. Completion reaches the callback from onPostExecute, or from onCancelled after state 1 is
 * set. The item's fileSize counts bytes on disk and expectedSize the total.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.PlayableItem;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载管理中的下载任务：把项目下载到 item.getFilePath(ctx)，支持断点续传(Range)，
 * 状态 0.下载完成 1.暂停 2.下载中 3.下载失败，通过handler发出 (what 0, arg1 为类型, obj 为项目)
 */
public final class DownloadTask extends AsyncTask<Void, Integer, Void> {
    private HttpClient httpClient = HttpClientFactory.getHttpClient();
    private PlayableItem item;
    private Context context;
    private Handler handler;
    private int type;
    private OnCompleteCallback callback;
    /**
     * volatile because it is set on the caller's thread and polled by the background write loop.
     */
    private volatile boolean cancelled = false;

    public interface OnCompleteCallback {
        void onComplete(DownloadTask task);
    }

    public DownloadTask(PlayableItem playableItem, Context context, Handler handler, int type, OnCompleteCallback callback) {
        this.item = playableItem;
        this.context = context;
        this.handler = handler;
        this.type = type;
        this.callback = callback;
    }

    public final PlayableItem getItem() {
        return this.item;
    }

    /**
     * 取消下载，已下载的部分保留，项目状态为暂停
     */
    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // cancel(false) does not interrupt the read; the write loop sees the flag between chunks
        // and stops, keeping what was written.
        if (cancelled) {
            cancel(false);
        }
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // Without a URL the task reports failure (3) and sends no request.
        if (this.item.getFileName() == null || this.item.getFileName().length() == 0) {
            publishProgress(3);
            return null;
        }
        if (this.item.getLocalPath() == null) {
            // The local path becomes the URL's suffix, e.g. ".mp3"; findSuffix may make a network
            // call, which is fine on this background thread.
            this.item.setLocalPath(findSuffix(this.item.getFileName()));
        }
        publishProgress(2);
        HttpGet httpGet = new HttpGet(this.item.getFileName());
        if (this.item.getExpectedSize() > 0 && this.item.getFileSize() > 0) {
            // Example: 1000 bytes on disk of 5000 expected sends "bytes=1000-4999".
            httpGet.setHeader("Range", "bytes=" + this.item.getFileSize() + "-" + (this.item.getExpectedSize() - 1));
        }
        try {
            HttpResponse response = this.httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // 206 Partial Content is the normal reply to a Range request.
            if (statusCode != 200 && statusCode != 206) {
                Log.i("DownloadTask", "request failed code: " + statusCode);
                httpGet.abort();
                publishProgress(3);
                return null;
            }
            if (statusCode == 200) {
                // 服务器返回整个文件，从头开始写
                this.item.setFileSize(0);
                // getContentLength is -1 when the length is unknown; writeStream then takes the
                // total from the bytes written.
                this.item.setExpectedSize(response.getEntity().getContentLength());
            } else if (this.item.getExpectedSize() <= 0) {
                // On a 206 a known total is kept; the body length is used only when none is known.
                this.item.setExpectedSize(response.getEntity().getContentLength());
            }
            writeStream(response.getEntity().getContent());
            // abort releases the connection once the body has been read or the write loop stopped.
            httpGet.abort();
        } catch (IOException e) {
            Log.i("DownloadTask", "download IOException: " + e.getMessage());
            httpGet.abort();
            publishProgress(3);
        }
        return null;
    }

    private void writeStream(InputStream inputStream) throws IOException {
        // "rws" writes content and metadata through to storage on every write.
        RandomAccessFile file = new RandomAccessFile(this.item.getFilePath(this.context), "rws");
        try {
            // Resumed bytes follow the existing ones; after a 200 fileSize is 0, so writing
            // restarts at the beginning.
            file.seek(this.item.getFileSize());
            byte[] buffer = new byte[10240];
            long unreported = 0;
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // The check comes after the read, so a chunk read during cancellation is neither
                // written nor counted.
                if (this.cancelled) {
                    return;
                }
                file.write(buffer, 0, read);
                this.item.setFileSize(this.item.getFileSize() + read);
                unreported += read;
                // Progress is reported after more than 1 MB or at least 10% of the total; at
                // 5,000,000 bytes that is every 49 chunks of 10240. Math.max avoids division by
                // zero, and with an unknown total every chunk is reported.
                if (unreported > 1048576 || 100 * unreported / Math.max(this.item.getExpectedSize(), 1) >= 10) {
                    publishProgress(2);
                    unreported = 0;
                }
            }
            // With no known length the total becomes the bytes written, so the check below reports
            // completion.
            if (this.item.getExpectedSize() <= 0) {
                this.item.setExpectedSize(this.item.getFileSize());
            }
            // Complete (0) only when the sizes match exactly; a stream that ended early reports
            // failure (3).
            publishProgress(this.item.getFileSize() == this.item.getExpectedSize() ? 0 : 3);
        } finally {
            inputStream.close();
            file.close();
        }
    }

    /**
     * 文件后缀：取url最后一段的后缀，没有时取跳转后地址的后缀
     */
    private static String findSuffix(String url) {
        try {
            // The segment keeps its leading slash; a URL with no slash throws here and yields "".
            String lastSegment = url.substring(url.lastIndexOf("/"));
            if (!lastSegment.contains(".")) {
                lastSegment = AppConfig.resolveRedirectUrl(url);
                lastSegment = lastSegment.substring(lastSegment.lastIndexOf("/"));
            }
            if (lastSegment.contains(".")) {
                // Taken from the first dot, so "/a.tar.gz" gives ".tar.gz" and "/a.mp3?x=1" gives
                // ".mp3?x=1".
                return lastSegment.substring(lastSegment.indexOf('.'));
            }
        } catch (Exception e) {
            // Any failure, including the redirect lookup, yields an empty suffix.
            Log.i("DownloadTask", "get resource suffix exception :" + e.getMessage());
        }
        return "";
    }

    @Override
    protected final void onProgressUpdate(Integer... values) {
        // Runs on the main thread, so the state is updated before the handler's receivers read the
        // item carried in obj.
        this.item.setState(values[0].intValue());
        this.handler.sendMessage(this.handler.obtainMessage(0, this.type, 0, this.item));
    }

    @Override
    protected final void onPostExecute(Void result) {
        this.callback.onComplete(this);
    }

    @Override
    protected final void onCancelled() {
        // Cancellation is reported as paused (1), with the downloaded part and its fileSize kept
        // for resuming.
        this.item.setState(1);
        this.handler.sendMessage(this.handler.obtainMessage(0, this.type, 0, this.item));
        this.callback.onComplete(this);
    }
}
