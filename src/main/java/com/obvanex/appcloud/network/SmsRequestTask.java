/*
 * Adds no behaviour of its own: the constructor passes context, code, form pairs and callback
 * unchanged to PostFormTask.
 */
package com.obvanex.appcloud.network;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 网络异步任务，以表单POST方式请求发送短信验证码，完成后把验证码交回回调(回调的第二个参数)
 */
public final class SmsRequestTask extends PostFormTask
{
	public SmsRequestTask(final Context context, final String code, final List<NameValuePair> nvps, ResultCallback callback)
	{
		super(context, code, nvps, callback);
	}
}
