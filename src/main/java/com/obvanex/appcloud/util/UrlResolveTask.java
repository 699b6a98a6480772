/*
 * Resolves a URL's redirect target off the main thread and reports it to a listener, where null
 * means offline or an input shorter than four trimmed characters.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.AsyncTask;

import com.obvanex.appcloud.network.NetworkUtils;

public final class UrlResolveTask extends AsyncTask {
	private UrlResolveListener listener;

	private Context context;
	
	private String resolvedUrl;

	@Override
	protected final Object doInBackground(Object[] params) {
		String[] tParams = (String[]) params;
		resolvedUrl = tParams[0];
		if (resolvedUrl == null || resolvedUrl.trim().length() < 4) {
			return null;
		}
		resolvedUrl = AppConfig.resolveRedirectUrl(tParams[0]);

		return resolvedUrl;
	}

	@Override
	protected final void onPostExecute(Object result) {
		deliverResult((String) result);
	}

    public UrlResolveTask(Context context, UrlResolveListener listener) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	protected final void onPreExecute() {
		// When offline the task cancels itself and reports null at once; a cancelled AsyncTask
		// skips onPostExecute, so the listener is not called twice.
		if (!NetworkUtils.isNetworkConnected(context)) {
			cancel(true);
			deliverResult(null);
		} else {
			super.onPreExecute();
		}
	}
	
	private void deliverResult(String result) {
		listener.onUrlResolved(result);
	}

	public static interface UrlResolveListener {
		void onUrlResolved(String url);
	}
}
