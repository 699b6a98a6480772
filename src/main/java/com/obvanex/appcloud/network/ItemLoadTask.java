/*
 * Downloads a PlayableItem's file to local storage, resuming from the bytes already written when
 * both the written and expected sizes are known. download works out the file suffix, sends a GET
 * with a Range header when resuming, and hands the body to writeStream, which writes it into a
 * RandomAccessFile at the item's current size. Each publishProgress call carries a state number
 * that onProgressUpdate sets on the item on the UI thread before sending the item to the handler.
 * The writing loop checks the paused and cancelled flags once per buffer.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvanex.appcloud.core.appui.beans.PlayableItem;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.HttpClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class ItemLoadTask extends AsyncTask {
    protected HttpClient httpClient = HttpClientFactory.getHttpClient();
    private PlayableItem item;
    private Context context;
    private Handler handler;
    private ItemLoadListener listener = null;
    private File targetFile;
    private boolean paused = false;
    private boolean cancelled = false;
    /**
     * Monitor that the writing loop waits on while paused is set; the loop goes on only after
     * something notifies this object.
     */
    private final Object pauseLock = new Object();

    @Override
    protected final Object doInBackground(Object[] params) {
        return download();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (this.listener != null) {
            ItemLoadListener itemLoadListener = this.listener;
        }
        this.httpClient = null;
        this.item = null;
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // The first value is the new state. It is overridden with 0 whenever the written size has
        // reached a positive expected size, so a complete file always reports 0. The message sent
        // has what 0 and carries the item itself.
        Integer[] states = (Integer[]) values;
        super.onProgressUpdate(states);
        this.item.setState(states[0].intValue());
        if (this.item.getFileSize() == this.item.getExpectedSize() && this.item.getExpectedSize() > 0) {
            this.item.setState(0);
        }
        Message message = this.handler.obtainMessage(0, this.item);
        this.handler.sendMessage(message);
    }

    @Override
    protected final void onPreExecute() {
        if (!NetworkUtils.isNetworkConnected(this.context)) {
        }
    }

    /**
     * The flag is set first so writeStream stops at its next buffer and closes both streams; state
     * 1 is published only while the task has not finished.
     */
    public final boolean cancelTask(boolean mayInterrupt) {
        this.cancelled = true;
        if (getStatus() != Status.FINISHED) {
            publishProgress(new Integer[]{1});
        }
        return cancel(mayInterrupt);
    }

    public interface ItemLoadListener {
    }

    public ItemLoadTask(PlayableItem playableItem, Context context, Handler handler, ItemLoadListener itemLoadListener) {
        this.context = context;
        this.item = playableItem;
        this.handler = handler;
        this.listener = itemLoadListener;
        publishProgress(new Integer[]{2});
    }

    private Void download() {
        String suffix;
        // A missing or empty file name fails at once with state 3 and no request.
        if (this.item.getFileName() == null || this.item.getFileName().length() == 0) {
            publishProgress(new Integer[]{3});
            return null;
        }
        if (this.item.getLocalPath() == null) {
            String foundSuffix = "";
            try {
                // The last segment keeps its leading slash; a URL without any slash makes
                // substring(-1) throw, which is caught and leaves the suffix empty.
                String lastSegment = this.item.getFileName().substring(this.item.getFileName().lastIndexOf("/"));
                if (!lastSegment.contains(".") || lastSegment.indexOf('.') == lastSegment.length()) {
                    // no suffix in the url itself, look at the redirected url instead
                    String redirectUrl = AppConfig.resolveRedirectUrl(this.item.getFileName());
                    String redirectSegment = redirectUrl.substring(redirectUrl.lastIndexOf("/"));
                    if (redirectSegment.contains(".") && redirectSegment.indexOf('.') != redirectSegment.length()) {
                        foundSuffix = redirectSegment.substring(redirectSegment.indexOf('.'));
                    }
                } else {
                    // The suffix runs from the first dot, e.g. ".../song.mp3" gives ".mp3" and
                    // ".../a.tar.gz" gives ".tar.gz".
                    foundSuffix = lastSegment.substring(lastSegment.indexOf('.'));
                }
            } catch (Exception e) {
                Log.i("AsyncItemLoad", "get resource suffix exception :" + e.getMessage());
            }
            if (foundSuffix == null) {
                suffix = "";
            } else {
                suffix = foundSuffix;
            }
            Log.i("AsyncItemLoad", "get suffix: " + suffix);
            // The suffix is what gets stored as the local path, and it is derived only while that
            // path is null, so later runs reuse it.
            this.item.setLocalPath(suffix);
        }
        this.targetFile = new File(this.item.getThumbPath(this.context));
        publishProgress(new Integer[]{2});
        HttpGet httpGet = new HttpGet(this.item.getFileName());
        // Resume example: 4000 of 10000 bytes written gives "bytes=4000-9999"; unless both sizes
        // are positive, the whole file is requested.
        if (this.item.getExpectedSize() > 0 && this.item.getFileSize() > 0) {
            httpGet.setHeader("Range", "bytes=" + this.item.getFileSize() + "-" + (this.item.getExpectedSize() - 1));
        }
        try {
            HttpResponse response = this.httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 and 206 go on to write; any other status publishes state 3.
            if (statusCode != 200 && statusCode != 206) {
                Log.i("AsyncItemLoad", "request failed code: " + statusCode);
                publishProgress(new Integer[]{3});
            } else {
                InputStream content = response.getEntity().getContent();
                if (statusCode == 200) {
                    // the server sent the whole file: it is written from the start
                    this.item.setFileSize(0);
                    this.item.setExpectedSize(response.getEntity().getContentLength());
                } else if (this.item.getExpectedSize() <= 0) {
                    this.item.setExpectedSize(response.getEntity().getContentLength());
                }
                publishProgress(new Integer[]{2});
                writeStream(content);
                // Aborting after the body has been consumed frees the connection held by the
                // client.
                httpGet.abort();
            }
        } catch (IOException e) {
            e.printStackTrace();
            publishProgress(new Integer[]{3});
            Log.i("AsyncItemLoad", "doInBackground IOException: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the file object when writing ended or failed after the file was opened, and null
     * when opening failed or the task was cancelled; failures publish state 3.
     */
    private Object writeStream(InputStream inputStream) {
        RandomAccessFile randomAccessFile;
        RandomAccessFile resultFile = null;
        try {
            // Mode "rws" makes each write reach storage synchronously, file metadata included.
            randomAccessFile = new RandomAccessFile(this.targetFile, "rws");
            try {
                // Seeking to the written size appends after the part already on disk; after a 200
                // reply the size was reset to 0, so the file is overwritten from the start.
                randomAccessFile.seek(this.item.getFileSize());
                byte[] buffer = new byte[10240];
                int count = 0;
                long unreported = 0;
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // block while the download is paused
                    if (this.paused) {
                        synchronized (pauseLock) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (this.cancelled) {
                        inputStream.close();
                        randomAccessFile.close();
                        return null;
                    }
                    randomAccessFile.write(buffer, 0, read);
                    this.item.setFileSize(this.item.getFileSize() + ((long) read));
                    long pending = unreported + ((long) read);
                    // Reports are throttled. The first 5 buffers always report. After that, a
                    // report goes out once pending bytes reach 10% of the expected size, exceed 1
                    // MiB, or complete the file. Example: with 5,000,000 expected bytes and full
                    // 10240-byte reads, 48 pending buffers give 9% and the 49th gives 10%, so it
                    // reports.
                    if (count < 5 || 100 * pending / this.item.getExpectedSize() >= 10 || this.item.getFileSize() == this.item.getExpectedSize() || pending > 1048576) {
                        publishProgress(new Integer[]{2});
                        pending = 0;
                    }
                    unreported = pending;
                    count++;
                }
                // When the size was never known, the bytes written become the expected size, so
                // the final state-0 report matches the file.
                if (this.item.getExpectedSize() <= 0) {
                    this.item.setExpectedSize(this.item.getFileSize());
                }
                this.item.setFileSize(this.item.getExpectedSize());
                publishProgress(new Integer[]{0});
                inputStream.close();
                randomAccessFile.close();
            } catch (FileNotFoundException e) {
                resultFile = randomAccessFile;
                e.printStackTrace();
                publishProgress(new Integer[]{3});
                Log.i("AsyncItemLoad", "FileNotFoundException in parse():" + e.getMessage());
                return resultFile;
            } catch (IOException e) {
                resultFile = randomAccessFile;
                e.printStackTrace();
                publishProgress(new Integer[]{3});
                Log.i("AsyncItemLoad", "IOException in parse():" + e.getMessage());
                return resultFile;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            publishProgress(new Integer[]{3});
            Log.i("AsyncItemLoad", "FileNotFoundException in parse():" + e.getMessage());
            return resultFile;
        } catch (IOException e) {
            e.printStackTrace();
            publishProgress(new Integer[]{3});
            Log.i("AsyncItemLoad", "IOException in parse():" + e.getMessage());
            return resultFile;
        }
        return randomAccessFile;
    }
}
