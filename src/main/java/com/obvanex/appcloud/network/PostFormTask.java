/*
 * Sends a form POST on a background thread. The name-value pairs are URL-encoded as UTF-8, posted
 * to the URL given in params[0] through NetRequest.post, and the response body is returned as a
 * String. An empty string comes back when there is no response entity or any exception occurs, so
 * callers cannot tell a failure from an empty body.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;

/**
 * 网络异步任务，在网络线程中模拟表单POST方式向服务器发送请求
 */

public class PostFormTask extends AsyncCallbacks
{
	public Context context;
	public PostFormTask(final Context context, final List<NameValuePair> nvps, ResultCallback callback)
	{
		// Passes a null request key to the protected constructor.
		this(context, null, nvps, callback);
	}

	protected PostFormTask(final Context context, final Object requestKey, final List<NameValuePair> nvps, ResultCallback callback)
	{
		super(context, requestKey,callback);
		this.nvps = nvps;
		this.context = context;
	}

	public List<NameValuePair> nvps;

	/* (non-Javadoc)
	 * @see com.obvanex.appcloud.network.AsyncCallbacks#doInBackground(java.lang.String[])
	 */
	@Override
	protected final Object doInBackground(final String... params)
	{
		String ret= "";

		try {
			final UrlEncodedFormEntity uee = new UrlEncodedFormEntity(nvps,"utf-8");
			// The URL is the first execute argument, and nvps must be set beforehand, since it is
			// encoded here.
			final HttpEntity responseEntity = NetRequest.post(params[0], uee);
			if (responseEntity != null)
			{
				ret = EntityUtils.toString(responseEntity);
				Log.i("temp","states  ok");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
