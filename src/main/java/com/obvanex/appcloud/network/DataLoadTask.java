/*
 * Fetches a JSON document from a plain http URL on a worker thread and hands it, with a result
 * code, to a DataLoadListener on the UI thread. The request is conditional. The version string
 * that ResVersionCache holds for the URL is sent as If-Modified-Since. A 200 reply stores the new
 * Last-Modified value, is unpacked if gzip-encoded, must parse as a JSON object, and is written to
 * UiAttributeCache under the MD5 hex of the URL. Apart from early returns on cancellation or a
 * non-http URL, any outcome other than a fresh 200, a 304 included, loads the cached copy and
 * reports 417.
 */
package com.obvanex.appcloud.network;

import android.os.AsyncTask;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.HttpClientFactory;
import com.obvanex.appcloud.util.ResVersionCache;
import com.obvanex.appcloud.util.SystemInfo;
import com.obvanex.appcloud.util.UiAttributeCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataLoadTask extends AsyncTask<String, Integer, Integer> {
    private AppcloudActivity activity;
    /**
     * Result code meaning nothing was loaded; loadData starts from it, and onPostExecute
     * substitutes it when the task is flagged as cancelled.
     */
    public static int unchangedCode = -1;
    DataLoadListener dataLoadListener;
    private String lastModified;
    private final String logTag = "DataLoad";
    private KeyValueHolder result;
    /**
     * Volatile because onCancelled sets it on the UI thread while loadData polls it on the worker
     * thread between steps.
     */
    private volatile boolean cancelled = false;
    private String url;

    public interface DataLoadListener {
        void onLoaded(KeyValueHolder keyValueHolder, int code);
    }

    public DataLoadTask(AppcloudActivity appcloudActivity, DataLoadListener listener) {
        this.activity = appcloudActivity;
        this.dataLoadListener = listener;
        this.result = new KeyValueHolder();
    }

    @Override
    protected final void onPostExecute(Integer code) {
        super.onPostExecute(code);
        // When the flag is set the listener still gets the current holder, but with unchangedCode
        // instead of the computed code.
        if (this.cancelled) {
            code = Integer.valueOf(unchangedCode);
        }
        this.dataLoadListener.onLoaded(this.result, code.intValue());
    }

    @Override
    protected final void onCancelled() {
        this.cancelled = true;
        super.onCancelled();
    }

    /**
     * Only the first URL is used. It returns 200 with fresh data in result, 417 with the cached
     * copy, or 417 with an empty holder for a non-http URL. It returns early, skipping the cache
     * fallback, whenever the cancelled flag is seen.
     */
    private Integer loadData(String... urls) {
        this.url = urls[0];
        // Spaces are stripped before the version lookup, so the version cache, the request and the
        // data cache key all see the same URL.
        this.url = this.url.replace(" ", "");
        this.lastModified = ResVersionCache.getInstance().getVersion(this.url);
        if (this.url == null || this.url.length() == 0 || !this.url.startsWith("http://")) {
            return 417;
        }
        HttpClient httpClient = HttpClientFactory.getHttpClient();
        httpClient.getParams().setParameter("http.protocol.expect-continue", false);
        int code = unchangedCode;
        if (this.cancelled) {
            return code;
        }
        try {
            HttpGet httpGet = new HttpGet(this.url);
            httpGet.setHeader("If-Modified-Since", this.lastModified);
            httpGet.setHeader("Accept-Encoding", "gzip");
            httpGet.setHeader("User-Agent", SystemInfo.getUserAgentInfo());
            HttpResponse response = httpClient.execute(httpGet);
            StringBuilder sb = new StringBuilder();
            if (this.cancelled) {
                return code;
            }
            int statusCode = response.getStatusLine().getStatusCode();
            Log.i("DataLoad", "load code :" + statusCode);
            if (statusCode == 304) {
                Log.i("DataLoad", "code:304. lastTime_since:" + this.lastModified + " url:" + this.url);
            } else if (statusCode == 200) {
                Log.i("DataLoad", "load 200. lastTime_since:" + this.lastModified + " url:" + this.url);
                try {
                    // Takes the first Last-Modified header; when the reply has none, the index
                    // throws, the exception is swallowed and the stored version is left as it was.
                    ResVersionCache.getInstance().putVersion(this.url, response.getHeaders("Last-Modified")[0].getValue());
                } catch (Exception e) {
                }
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                String contentEncoding = null;
                try {
                    if (entity.getContentEncoding() != null) {
                        contentEncoding = entity.getContentEncoding().getValue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any encoding value containing gzip, e.g. "x-gzip", makes the stream be inflated
                // before it is decoded as UTF-8.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    content = new GZIPInputStream(content);
                }
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content, "utf-8"));
                char[] buffer = new char[1024];
                while (true) {
                    int read = bufferedReader.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    sb.append(buffer, 0, read);
                }
                try {
                    // Parsed only to validate; a body that is not a JSON object throws, is
                    // reported as 417 and is then replaced by the cached copy below.
                    new JSONObject(sb.toString());
                    if (sb.toString().length() != 0) {
                        this.result.setValue(sb.toString());
                        this.result.setKey(AppConfig.md5Hex(this.url));
                        // The fresh body is cached before the cancellation check, so a task
                        // cancelled at this point still leaves the new copy in the cache.
                        UiAttributeCache.getInstance(this.activity).writeUiAttribute(this.result);
                        statusCode = 200;
                    } else {
                        statusCode = code;
                    }
                    if (this.cancelled) {
                        return statusCode;
                    }
                    code = statusCode;
                } catch (JSONException e) {
                    Log.i("DataLoad", "load error(JSONException):" + e.getMessage() + " url:" + this.url);
                    code = 417;
                }
            } else {
                Log.i("DataLoad", "load error:url:" + this.url);
                code = 417;
            }
        } catch (ClientProtocolException e) {
            Log.i("DataLoad", "load error(ClientProtocolException):" + e.getMessage() + " url:" + this.url);
            code = 417;
        } catch (IOException e) {
            Log.i("DataLoad", "load error(IOException):" + e.getMessage() + " url:" + this.url);
            code = 417;
        }
        // Example: a 304 leaves code at -1, so this branch loads the cached copy and the listener
        // sees 417 rather than 304.
        if (code != 200) {
            // fall back to the cached copy
            this.result = UiAttributeCache.getInstance(this.activity).readUiAttribute(this.url);
            code = 417;
        }
        return code;
    }

    @Override
    protected final Integer doInBackground(String... urls) {
        return loadData(urls);
    }

    @Override
    protected final void onProgressUpdate(Integer[] values) {
        super.onProgressUpdate(values);
    }
}
