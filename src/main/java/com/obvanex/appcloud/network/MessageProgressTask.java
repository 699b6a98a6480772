/*
 * Forwards UpdateDownloadTask progress and results to a Handler. Each progress step is sent as
 * message 0 with the percent in arg1, and the final result as message 1 with the Integer in obj.
 * The handler must be non-null. onPostExecute sends the task's result through showResult, so the
 * superclass still handles it before the message is sent.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * @ClassName: MessageProgressTask
 * @Description: 把下载进度和结果通过Handler转发出去
 */
@SuppressWarnings("unchecked")
public final class MessageProgressTask extends UpdateDownloadTask
{
	@SuppressWarnings("rawtypes")
	private Handler handler;

	@SuppressWarnings("rawtypes")
	public MessageProgressTask(Context context, String fileName, Handler handler)
	{
		super(context, fileName);
		this.handler= handler;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void showProgress(final int id, final int percent)
	{
		super.showProgress(id, percent);

		final Message message= handler.obtainMessage(0, percent, 0);
		handler.sendMessage(message);
	}

	@Override
	protected final void showResult(final Integer result)
	{
		super.showResult(result);

		final Message message= handler.obtainMessage(1, result);
		handler.sendMessage(message);
	}

	@Override
	protected final void onPostExecute(final Object result)
	{
		this.showResult((Integer) result);
	}
}
