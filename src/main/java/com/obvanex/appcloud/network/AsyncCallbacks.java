/*
 * Base for one-shot GET requests. execute starts a private AsyncTask whose background step calls
 * doInBackground; that sends the URL with a User-Agent and any addHeader pairs, and passes a 200
 * body stream to decode, which subclasses override. onPostExecute marks the task finished and
 * hands the result and requestKey to the callback unless cancel ran first. A missing client, a
 * non-200 status, an IOException or a malformed URL all give a null result.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obvanex.appcloud.util.HttpClientFactory;
import com.obvanex.appcloud.util.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 网络异步任务的基类：在网络线程中GET请求url，由decode解析返回的流，
 * 完成后在主线程中把结果和请求标识(requestKey)交给回调
 */
public abstract class AsyncCallbacks
{
	/**
	 * 任务结果回调，result为解析结果(失败时为null)，requestKey为创建任务时传入的标识
	 */
	public interface ResultCallback
	{
		void onResult(Object result, Object requestKey);
	}

	/**
	 * 网络不可用时为null
	 */
	protected HttpClient httpClient;
	private final Context context;
	private final Object requestKey;
	private final ResultCallback callback;
	/**
	 * Insertion order is kept, and adding a name again replaces its value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String url;
	private Task task;
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;

	protected AsyncCallbacks(final Context context, final Object requestKey, final ResultCallback callback)
	{
		this.context = context;
		this.requestKey = requestKey;
		this.callback = callback;
		// The client is chosen once here, so an instance created while offline returns null for
		// every request even after the network returns.
		this.httpClient = NetworkUtils.isNetworkConnected(context) ? HttpClientFactory.getHttpClient() : null;
	}

	/**
	 * 开始任务，没有url时不执行
	 * @param urls
	 */
	public void execute(final String... urls)
	{
		if (urls == null || urls.length == 0)
			return;
		// A fresh AsyncTask per call, since each one can run only once; task holds the latest,
		// which is the one cancel reaches.
		this.task = new Task();
		this.task.execute(urls);
	}

	/**
	 * 网络线程中执行：GET请求params[0]，返回decode的结果
	 * @param params
	 * @return
	 */
	protected Object doInBackground(final String... params)
	{
		// The URL is recorded before the client check, so getUrl shows it even when no request is
		// sent.
		this.setUrl(params[0]);
		if (this.httpClient == null)
			return null;

		try
		{
			final HttpGet request= new HttpGet(this.getUrl());
			request.setHeader("User-Agent", SystemInfo.getUserAgentInfo());
			// setHeader replaces a header with the same name, so an added User-Agent overrides the
			// default.
			for (final Map.Entry<String, String> header : this.headers.entrySet())
				request.setHeader(header.getKey(), header.getValue());

			final HttpResponse httpResp= this.httpClient.execute(request);
			final int code= httpResp.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK)
			{
				Log.i("AsyncCallbacks", "request failed code: " + code + " url:" + this.getUrl());
				// abort releases the connection without reading the error body.
				request.abort();
				return null;
			}
			final InputStream is= httpResp.getEntity().getContent();
			final Object result= this.decode(is);
			is.close();
			return result;
		}
		catch (final IOException e)
		{
			Log.i("AsyncCallbacks", "request error: " + e.getMessage() + " url:" + this.getUrl());
		}
		catch (final IllegalArgumentException e)
		{
			// HttpGet throws IllegalArgumentException for a URL it cannot parse.
			Log.i("AsyncCallbacks", "bad url: " + this.getUrl());
		}
		return null;
	}

	/**
	 * 解析返回的流，由子类实现
	 * @param is
	 * @return
	 */
	protected Object decode(final InputStream is)
	{
		// The base implementation yields null, so an instance without an override always delivers
		// a null result.
		return null;
	}

	protected void cancel()
	{
		this.cancelled = true;
		// cancel(false) does not interrupt the running request; onCancelled then runs instead of
		// onPostExecute, so the callback is skipped.
		if (this.task != null)
			this.task.cancel(false);
	}

	public boolean isCancelled()
	{
		return this.cancelled;
	}

	public void setCancelled(final boolean cancelled)
	{
		// Passing false does nothing: cancellation cannot be undone.
		if (cancelled)
			this.cancel();
	}

	public boolean isFinished()
	{
		return this.finished;
	}

	public void addHeader(final String name, final String value)
	{
		this.headers.put(name, value);
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	public Context getContext()
	{
		return this.context;
	}

	public Object getRequestKey()
	{
		return this.requestKey;
	}

	private final class Task extends AsyncTask<String, Integer, Object>
	{
		@Override
		protected Object doInBackground(final String... params)
		{
			return AsyncCallbacks.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			// finished is set even when the callback is suppressed.
			AsyncCallbacks.this.finished = true;
			if (!AsyncCallbacks.this.isCancelled())
				AsyncCallbacks.this.callback.onResult(result, AsyncCallbacks.this.requestKey);
		}

		@Override
		protected void onCancelled()
		{
			// On this path the callback is never called.
			AsyncCallbacks.this.finished = true;
		}
	}
}
