/*
 * Builds a new DefaultHttpClient on each call, with 15-second connect and read timeouts. It goes
 * through the proxy NetworkUtils reports when a host is returned.
 */
package com.obvanex.appcloud.util;

import com.obvanex.appcloud.network.NetworkUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 创建网络请求用的HttpClient，每次调用返回一个新的实例
 */
public final class HttpClientFactory {

	public static HttpClient getHttpClient() {
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		// 设置PROXY
		final String proxyHost = NetworkUtils.getProxyHost();
		// A null host means a direct connection.
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, NetworkUtils.getProxyPort());
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		httpClient.setParams(params);
		return httpClient;
	}
}
